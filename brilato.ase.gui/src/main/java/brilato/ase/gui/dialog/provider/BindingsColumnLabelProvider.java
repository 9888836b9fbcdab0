/*
 * Labels a column whose elements are plain strings: a String element is shown as its own text, and
 * any other element gets a null label.
 */
package brilato.ase.gui.dialog.provider;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

@Creatable
public class BindingsColumnLabelProvider extends ColumnLabelProvider {

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @Override
  public String getText(Object element) {
    return element instanceof String ? (String) element : null;
  }

}
