package brilato.ase;

/**
 * A script kept in a module; its category is the module's name. It runs on the module's input
 * and leaves its result in the module's output.
 */
public class Function extends Script {

	public Function(String file, String category, String name, String description, String code) {
		super(file, category, name, description, code);
	}

	@Override
	public Function copy() {
		// All fields are strings, so the copy shares nothing that can change.
		return new Function(getFile(), getCategory(), getName(), getDescription(), getCode());
	}
}
