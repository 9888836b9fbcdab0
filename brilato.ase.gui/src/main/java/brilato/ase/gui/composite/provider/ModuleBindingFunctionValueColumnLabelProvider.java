package brilato.ase.gui.composite.provider;

import brilato.ase.RunnableScript;

import java.util.Map;
import java.util.Optional;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Shows the result of an entry of a module binding's results; a function that failed, or gave no
 * value, shows an empty cell.
 *
 */
@Creatable
public class ModuleBindingFunctionValueColumnLabelProvider extends ColumnLabelProvider {

    @Override
    @SuppressWarnings("unchecked")
    public String getText(Object element) {
        if (element instanceof Map.Entry) {
            Optional<RunnableScript> result = (Optional<RunnableScript>) ((Map.Entry<?, ?>) element).getValue();
            // A null from getResult also makes map return an empty Optional, so it shows as an
            // empty cell rather than "null".
            return result.map(RunnableScript::getResult).map(Object::toString).orElse("");
        }
        return null;
    }

    @Override
    public String getToolTipText(Object element) {
        // The tooltip repeats the cell text, so a value cut off by the column width can still be
        // read.
        return getText(element);
    }
}
