package brilato.ase.gui.dialog.provider;

import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Cell text for the parameter-name column; a key that is not a String fails the cast.
 */
@Creatable
public class InputParameterColumnLabelProvider extends ColumnLabelProvider {

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @Override
  public String getText(Object element) {
    // The parameter name of an input entry; anything else leaves the column blank.
    return element instanceof Map.Entry ? (String) ((Map.Entry<?, ?>) element).getKey() : null;
  }

}
