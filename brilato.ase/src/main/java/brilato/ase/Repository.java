/*
 * Adds only copy, which returns a new Repository with the same three fields.
 */
package brilato.ase;

/**
 * A named group of snippets.
 */
public class Repository extends Category {

	public Repository(String file, String name, String description) {
		super(file, name, description);
	}

	@Override
	public Repository copy() {
		return new Repository(getFile(), getName(), getDescription());
	}
}
