package brilato.ase;

/**
 * A global variable of the scripts, with the text of its value.
 */
public class Variable {

	private final String name;
	private final Object value;

	/**
	 * The value is kept as given, null included.
	 */
	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
