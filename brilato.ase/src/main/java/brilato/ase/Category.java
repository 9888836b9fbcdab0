/*
 * Holds the file, name and description of a repository or module, readable through ICategory and
 * settable; copy lets each subclass return a new instance of its own type.
 */
package brilato.ase;

/**
 * The fields shared by repositories and modules.
 */
public abstract class Category implements ICategory {

	private String file;
	private String name;
	private String description;

	protected Category(String file, String name, String description) {
		this.file = file;
		this.name = name;
		this.description = description;
	}

	/**
	 * Subclasses narrow the return type, as Repository.copy returns a Repository.
	 */
	public abstract Category copy();

	@Override
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
