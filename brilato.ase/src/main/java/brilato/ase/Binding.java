package brilato.ase;

import java.util.function.BiPredicate;

/**
 * A named value that scripts see as a global variable. valueToText gives the text shown for the
 * value, and sameValue tells whether a new value is the same as the bound one, in which case
 * binding it again changes nothing.
 */
public class Binding {

	private final String name;
	private final String description;
	private final Object value;
	/**
	 * Fully qualified because brilato.ase.Function hides java.util.function.Function in this
	 * package.
	 */
	private final java.util.function.Function<Object, String> valueToText;
	private final BiPredicate<Object, Object> sameValue;

	public Binding(String name, String description, Object value,
			java.util.function.Function<Object, String> valueToText, BiPredicate<Object, Object> sameValue) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.valueToText = valueToText;
		this.sameValue = sameValue;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Whether this binding's value is the same as the given one, as this binding's sameValue says.
	 */
	public boolean hasSameValue(Object other) {
		// The bound value is always the first argument to sameValue and the new one the second.
		return sameValue.test(value, other);
	}

	@Override
	public String toString() {
		// A null value shows as empty text, so valueToText is never called with null.
		return value == null ? "" : valueToText.apply(value);
	}
}
