/*
 * Feeds a tree whose roots are the ICategory keys of an input map and whose children are the
 * objects listed under each key. getElements stores the map, and getChildren, getParent and
 * hasChildren then read it. Those three calls therefore depend on the viewer having set an input
 * first.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.ModuleBinding;

import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ITreeContentProvider;

@Creatable
public class ScriptsContentProvider implements ITreeContentProvider {
	
	/**
	 * The last map passed to getElements; it stays null until the first call.
	 */
	private Map<ICategory, List<Object>> inputElement;

	@Override
	@SuppressWarnings("unchecked")
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Map<?, ?>) {
			this.inputElement = (Map<ICategory, List<Object>>) inputElement;
			return this.inputElement.keySet().stream().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ICategory) {
			// Returns the category's list in its stored order.
			return inputElement.get(parentElement).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IScript || element instanceof ModuleBinding) {
			// The parent is found by comparing the script's category name, or the binding's module
			// name, with each category's name. The first match wins, and no match gives null.
			String parentName = element instanceof IScript ?
					((IScript) element).getCategory() : ((ModuleBinding) element).getModule();
			for (ICategory category : inputElement.keySet())
				if (parentName.equals(category.getName())) {
					return category;
				}
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof ICategory ? !inputElement.get(element).isEmpty() : false;
	}

}
