/*
 * Supplies a structured viewer's rows from a set of strings passed as the viewer input, returned
 * in natural sorted order.
 */
package brilato.ase.gui.dialog.provider;

import java.util.Set;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.IStructuredContentProvider;

@Creatable
public class BindingsContentProvider implements IStructuredContentProvider {

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @SuppressWarnings("unchecked")
  @Override
  public Object[] getElements(Object inputElement) {
    // Any input that is not a Set yields an empty array, so the viewer shows no rows; a set {"b",
    // "a"} becomes ["a", "b"].
    return inputElement instanceof Set ? ((Set<String>) inputElement).stream().sorted().toArray() : new Object[0];
  }

}
