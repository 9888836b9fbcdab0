package brilato.ase;

/**
 * A piece of JavaScript kept by the workbench: a snippet in a repository or a function in a module.
 */
public interface IScript {

	String getName();

	String getDescription();

	/**
	 * The JavaScript source that runs when the script is evaluated.
	 */
	String getCode();

	/**
	 * The name of the repository or module that holds the script.
	 */
	String getCategory();

	/**
	 * The file that stores the script; a preloaded script names a file that is not on disk.
	 */
	String getFile();
}
