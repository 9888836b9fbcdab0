/*
 * Read-only, bordered, scrollable StyledText in the JFace text font, with lines styled by an
 * injected OutputLineStyler that is attached once injection finishes.
 */
package brilato.ase.gui.composite;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class OutputStyledText extends StyledText
{
	private static final int DEFAULT_STYLE = SWT.MULTI
								| SWT.READ_ONLY
								| SWT.BORDER
								| SWT.H_SCROLL
								| SWT.V_SCROLL;
	private Font font;
	@Inject
	private OutputLineStyler styler;
	
	public OutputStyledText(Composite parent)
	{
		super(parent, DEFAULT_STYLE);
	}
	
	@PostConstruct
	private void createControl(Display display) 
	{
		font = JFaceResources.getTextFont();
		setFont(font);
		// Field injection happens before this @PostConstruct method, so the styler is already set
		// here.
		addLineStyleListener(styler);
	}
	
	/**
	 * Releases the styler's colours, then the widget; the JFace text font is shared, so it is left
	 * to JFace.
	 */
	public void dispose()
	{
		styler.disposeColors();
		removeLineStyleListener(styler);
		super.dispose();
	}
}
