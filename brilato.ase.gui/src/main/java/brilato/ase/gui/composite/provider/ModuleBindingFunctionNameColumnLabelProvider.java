package brilato.ase.gui.composite.provider;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Shows the function name of an entry of a module binding's results.
 *
 */
@Creatable
public class ModuleBindingFunctionNameColumnLabelProvider extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        if (element instanceof Map.Entry) {
            // The key is cast to String, so an entry with a non-String key throws
            // ClassCastException.
            return (String) ((Map.Entry<?, ?>) element).getKey();
        }
        return null;
    }
}
