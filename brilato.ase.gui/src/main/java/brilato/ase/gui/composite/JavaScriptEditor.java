/*
 * Monospaced StyledText whose syntax styling comes from a JavaScriptLineStyler built from the
 * injected context and rebuilt on every ASE/BINDING event. While ASE/GROUP_UPDATES reports grouped
 * updates, rebuilds are only recorded in needRefresh. The first event that ends grouping then
 * performs the one pending rebuild.
 */
package brilato.ase.gui.composite;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class JavaScriptEditor extends StyledText
{
	private static final int DEFAULT_STYLE = SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
	private Font font;
	private JavaScriptLineStyler styler;
	private boolean aseGroupUpdate;
	private boolean needRefresh;
	@Inject
	private IEclipseContext context;
	
	public JavaScriptEditor(Composite parent)
	{
		super(parent, DEFAULT_STYLE);
	}
	
	public JavaScriptEditor(Composite parent, int additionalStyle)
	{	
		super(parent, DEFAULT_STYLE | additionalStyle);
	}
	
	@PostConstruct
	private void createControl(Display display) 
	{
		// The font is created here, so this widget owns it and dispose releases it.
		font = new Font(display, "Monospaced", 10, SWT.NORMAL);
		setFont(font);
		styler = null;
		needRefresh = true;
		aseGroupUpdate = false;
		// aseGroupUpdate is false at this point, so the styler is always bound here, which dispose
		// relies on.
		setStyler();
	}

	private void setStyler() 
	{
		// Postpones the rebuild while updates are grouped; otherwise rebuilds now and clears the
		// pending flag.
		if(aseGroupUpdate)
		{
			needRefresh = true;
		}
		else
		{
			bindStyler();
			needRefresh = false;
		}
	}

	private void bindStyler() 
	{
		// The previous styler is unbound and detached first, so only one listener styles the text
		// at a time.
		if(styler != null)
		{
			disposeStyler();
		}
		styler = ContextInjectionFactory.make(JavaScriptLineStyler.class, context);
		addLineStyleListener(styler);
		styler.bind(this);	
		// Redraw makes the new styles apply to lines already on screen.
		redraw();
	}
	
	private void disposeStyler()
	{
		styler.unbind();
		styler.disposeColors();
		removeLineStyleListener(styler);
	}
	
	/**
	 * Releases the font and the styler, then the widget itself.
	 */
	public void dispose()
	{
		font.dispose();
		disposeStyler();
		super.dispose();
	}
	
	@Inject @Optional
	private void subscribeTopicBindingsUpdated(@UIEventTopic("ASE/BINDING/*") Map<String, String> event) 
	{
		setStyler();
	}
	
	@Inject @Optional
	private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES") Map<String, String> event) 
	{
		// A missing "grouped" key parses as false, which ends grouping.
		aseGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
		if(!aseGroupUpdate && needRefresh)
		{
			setStyler();
		}
	}
}
