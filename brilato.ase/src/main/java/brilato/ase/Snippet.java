package brilato.ase;

/**
 * A script kept in a repository; its category is the repository's name.
 */
public class Snippet extends Script {

	/**
	 * Leaves every field null, to be filled in through the setters.
	 */
	public Snippet() {
		this(null, null, null, null, null);
	}

	public Snippet(String file, String category, String name, String description, String code) {
		super(file, category, name, description, code);
	}

	@Override
	public Snippet copy() {
		return new Snippet(getFile(), getCategory(), getName(), getDescription(), getCode());
	}
}
