/*
 * Supplies the name column of a table of Binding rows. The cell text is the binding's name and the
 * tooltip is its description. The name is drawn in the normal list colour only when the binding
 * holds a value; otherwise it uses the greyer widget shadow colour. Tooltip offset and timing come
 * from the three constants.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Binding;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

@Creatable
public class BindingNameColumnLabelProvider extends ColumnLabelProvider {

	/**
	 * Offset in pixels on both axes from the pointer; the delay and display time below are in
	 * milliseconds.
	 */
	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	private static final int TOOL_TIP_TIME_DISPLAYED = 5000;
	
	@Inject
	private Display display;
	
	@Override
	public String getText(Object element) {
		if (element instanceof Binding) {
			return ((Binding) element).getName();
		}
		return null;
	}
	
	@Override
	public Color getForeground(Object element) {
		// Both a non-Binding element and a Binding whose value is null fall through to the shadow
		// colour.
		if (element instanceof Binding && ((Binding) element).getValue() != null) {
			return display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		}
		return display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	}
	
	@Override
	public String getToolTipText(Object element) {
		if (element instanceof Binding) {
			return ((Binding) element).getDescription();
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
