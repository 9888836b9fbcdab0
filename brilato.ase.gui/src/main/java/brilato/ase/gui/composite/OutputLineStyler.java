/*
 * Styles each line by its first characters alone: a line beginning with // gets one grey italic
 * range over its whole text, and any other line gets none. The colour made in the constructor is
 * freed by disposeColors.
 */
package brilato.ase.gui.composite;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colours the output: the comment lines that head each result are dimmed, the results keep the
 * text colour.
 */
@Creatable
public class OutputLineStyler implements LineStyleListener
{
	private static final String HEADER = "//";
	private final Color headerColor;

	@Inject
	public OutputLineStyler(Display display)
	{
		headerColor = new Color(display, 128, 128, 128);
	}

	public void disposeColors()
	{
		headerColor.dispose();
	}

	@Override
	public void lineGetStyle(LineStyleEvent event)
	{
		// A result line that itself starts with // is styled as a header too.
		event.styles = event.lineText.startsWith(HEADER)
				? new StyleRange[] { new StyleRange(event.lineOffset, event.lineText.length(), headerColor, null, SWT.ITALIC) }
				: new StyleRange[0];
	}
}
