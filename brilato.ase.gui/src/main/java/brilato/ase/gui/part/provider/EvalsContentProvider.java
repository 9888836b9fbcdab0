/*
 * Turns a map of RunnableScript objects keyed by Long into the viewer's rows, largest key first;
 * any other input gives no rows.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.RunnableScript;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class EvalsContentProvider implements IStructuredContentProvider {
	
	@Override
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map) {
			// The comparator swaps its arguments to sort keys in descending order, so keys 3, 7
			// and 5 give the scripts for 7, 5 and 3; only the values reach the viewer.
			return ((Map<Long, RunnableScript>) inputElement).entrySet().stream()
					.sorted(Map.Entry.<Long, RunnableScript> comparingByKey((k1, k2) -> k2.compareTo(k1)))
					.map(Map.Entry::getValue)
					.toArray();
		}
		return new Object[0];
	}

}
