/*
 * Turns a viewer input into rows: the values of a map, sorted by the bindings' own names rather
 * than by the map keys. Any input that is not a map gives an empty table.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Binding;

import java.util.Comparator;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Lists the bindings of a map keyed by name, sorted by name.
 */
@Creatable
public class BindingsContentProvider implements IStructuredContentProvider {

	@Override
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map) {
			return ((Map<String, Binding>) inputElement).values().stream()
					.sorted(Comparator.comparing(Binding::getName))
					.toArray();
		}
		return new Object[0];
	}

}
