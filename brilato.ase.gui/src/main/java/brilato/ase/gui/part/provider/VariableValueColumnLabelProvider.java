package brilato.ase.gui.part.provider;

import brilato.ase.Variable;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Shows only a variable's value; a variable without a value, or any other element, gets null text.
 */
@Creatable
public class VariableValueColumnLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		// A variable whose value is null would otherwise fail in toString, so it gets null text
		// like a non-variable.
		if (element instanceof Variable && ((Variable) element).getValue() != null) {
			return ((Variable) element).getValue().toString();
		}
		return null;
	}
	
}
