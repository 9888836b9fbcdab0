package brilato.ase.gui.dialog.provider;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Stateless, so injection can create it on demand for any table whose input is a map of parameter
 * name to type.
 */
@Creatable
public class InputContentProvider implements IStructuredContentProvider {

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @SuppressWarnings("unchecked")
  @Override
  public Object[] getElements(Object inputElement) {
    // The entries of a module's input map, parameter name to type, sorted by parameter name; any
    // other input gives an empty table.
    return inputElement instanceof Map ? ((Map<String, String>) inputElement).entrySet().stream()
        .sorted(Map.Entry.comparingByKey()).toArray() : new Object[0];
  }

}
