/*
 * Turns a viewer input into rows: the values of a map, sorted by the variables' own names rather
 * than by the map keys. Any input that is not a map, null included, gives an empty table.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Variable;

import java.util.Comparator;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Lists the variables of a map keyed by name, sorted by name.
 */
@Creatable
public class VariablesContentProvider implements IStructuredContentProvider {

	@Override
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map) {
			return ((Map<String, Variable>) inputElement).values().stream()
					.sorted(Comparator.comparing(Variable::getName))
					.toArray();
		}
		return new Object[0];
	}

}
