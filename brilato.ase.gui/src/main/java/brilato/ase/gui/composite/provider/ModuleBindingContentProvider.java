/*
 * Feeds a JFace viewer with the entries of a name-to-result map, sorted by key; any other input
 * produces no elements.
 */
package brilato.ase.gui.composite.provider;

import brilato.ase.RunnableScript;

import java.util.Map;
import java.util.Optional;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Retrieve results of executing a module binding, ordered by the function names.
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
@Creatable
public class ModuleBindingContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof Map) {
            // Elements are Map.Entry objects, so keys b and a come out as [a, b] with their
            // Optional values attached.
            return ((Map<String, Optional<RunnableScript>>) inputElement).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .toArray();
        }
        return new Object[0];
    }
}
