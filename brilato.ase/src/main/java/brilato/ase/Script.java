/*
 * Holds the five fields that IScript reads for snippets and functions, all settable, and copy
 * returns a new object of the subclass's type. The service keys stored scripts by name and finds
 * them by file, so a set name or file takes effect in its maps only after the script is saved
 * again.
 */
package brilato.ase;

/**
 * The fields shared by snippets and functions.
 */
public abstract class Script implements IScript {

	private String file;
	private String category;
	private String name;
	private String description;
	private String code;

	protected Script(String file, String category, String name, String description, String code) {
		this.file = file;
		this.category = category;
		this.name = name;
		this.description = description;
		this.code = code;
	}

	public abstract Script copy();

	@Override
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	@Override
	public String getCategory() {
		return category;
	}

	/**
	 * When a repository or module is renamed, ASEService.save calls this on each of its scripts
	 * and then saves each script again.
	 */
	public void setCategory(String category) {
		this.category = category;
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

	@Override
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
