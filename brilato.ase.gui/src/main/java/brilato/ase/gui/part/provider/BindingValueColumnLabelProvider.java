/*
 * Supplies the value column for the same Binding rows. The cell shows the Binding's own toString
 * text, while the tooltip shows only the bound value's text and is left out when that value is
 * null. Tooltip offset and timing match the name column's.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Binding;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Point;

@Creatable
public class BindingValueColumnLabelProvider extends ColumnLabelProvider {

	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	private static final int TOOL_TIP_TIME_DISPLAYED = 5000;
	
	@Override
	public String getText(Object element) {
		if (element instanceof Binding) {
			// Uses the Binding's toString rather than getValue, so the cell text depends on how
			// Binding formats itself.
			return element.toString();
		}
		return null;
	}
	
	@Override
	public String getToolTipText(Object element) {
		if (element instanceof Binding) {
			Object value = ((Binding) element).getValue();
			// An unbound entry returns null, which gives it no tooltip at all.
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}
	
	@Override
	public Point getToolTipShift(Object object) {
        return new Point(TOOL_TIP_PADDING, TOOL_TIP_PADDING);
    }
    
    @Override
    public int getToolTipDisplayDelayTime(Object object) {
        return TOOL_TIP_DELAY;
    }
    
    @Override
    public int getToolTipTimeDisplayed(Object object) {
        return TOOL_TIP_TIME_DISPLAYED;
    }

}
