package brilato.ase;

/**
 * A named group of scripts: a repository of snippets or a module of functions.
 */
public interface ICategory {

	/**
	 * Scripts refer to their category by this name.
	 */
	String getName();

	String getDescription();

	/**
	 * The file that stores the category; a preloaded category names a file that is not on disk.
	 */
	String getFile();
}
