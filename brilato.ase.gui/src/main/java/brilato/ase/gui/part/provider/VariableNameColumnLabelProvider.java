/*
 * Shows a Variable's name in a table column and returns no text for any other element.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Variable;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

@Creatable
public class VariableNameColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof Variable) {
			return ((Variable) element).getName();
		}
		return null;
	}
	
}
