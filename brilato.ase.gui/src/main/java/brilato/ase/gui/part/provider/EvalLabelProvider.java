/*
 * Labels each RunnableScript in a list of evaluations with its timestamp as clock time and an
 * evaluation icon. It also gives each one a large tooltip holding the script's code and its result
 * under localized headers. Icons and messages are injected, so the provider must be built by the
 * Eclipse 4 injector before any label is asked for. The tooltip is drawn by JFace rather than
 * natively, which is what lets the custom colours, monospace font and one-minute display time
 * apply.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.RunnableScript;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wb.swt.ResourceManager;

@Creatable
public class EvalLabelProvider extends ColumnLabelProvider {
	
	private static final String PLUGIN_ID = "brilato.ase.gui";
	/**
	 * Hours, minutes, seconds and milliseconds without a date, for example 14:03:07.250.
	 */
	private static final String HOUR_FORMAT = "HH:mm:ss.SSS";
	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	/**
	 * Sixty seconds in milliseconds, against five seconds in the other providers.
	 */
	private static final int TOOL_TIP_TIME_DISPLAYED = 60000;
	
	@Inject @Translation
	private Icons icons;
	
	@Inject @Translation
	private Messages messages;
	
	/**
	 * Created on the first tooltip request and reused for every later one.
	 */
	private Font toolTipFont;
	
	@Override
	public String getText(Object element) {
		if (element instanceof RunnableScript) {
			return date(((RunnableScript) element).getTimeStamp());
		}
		return null;
	}
	
	private String date(long time) {
		// The timestamp is read as epoch milliseconds and formatted in the default time zone.
		return new SimpleDateFormat(HOUR_FORMAT).format(new Date(time));
	}
	
	@Override
	public Image getImage(Object element) {
		if (element instanceof RunnableScript) {
			return ResourceManager.getPluginImage(PLUGIN_ID, icons.eval_instance);
		}
		return null;
	}
	
	@Override
	public String getToolTipText(Object element) {
		if (element instanceof RunnableScript) {
			return generateText((RunnableScript) element);
		}
		return null;
	}
	
	private String generateText(RunnableScript eval) {
		StringBuilder toolTipText = new StringBuilder();
		// Builds two sections, each opened by a three-line comment header such as "//", "// <code
		// heading>", "//". The script's code comes first, then after blank lines the result, or
		// the localized empty-output text when the result is null.
		toolTipText.append("//\n// ");
		toolTipText.append(messages.code);
		toolTipText.append("\n//\n\n");
		toolTipText.append(eval.getScript().getCode());
		toolTipText.append("\n\n\n//\n// ");
		toolTipText.append(messages.ase_output);
		toolTipText.append("\n//\n\n");
		toolTipText.append(eval.getResult() == null ? messages.empty_output : eval.getResult().toString());
		return toolTipText.toString();
	}
	
	@Override
	public boolean useNativeToolTip(Object object) {
        // False makes JFace draw its own tooltip, which is what gives effect to the colour and
        // font getters below.
        return false;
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
    
    @Override
    public Color getToolTipBackgroundColor(Object object) {
    	return ResourceManager.getColor(255, 244, 230);
    }
    
    @Override
    public Color getToolTipForegroundColor(Object object) {
    	return ResourceManager.getColor(60, 47, 47);
    }
    
    @Override
    public Font getToolTipFont(Object object) {
    	return getToolTipFont();
    }
    
    private Font getToolTipFont() {
    	// Loaded once and cached in the field, so later tooltips reuse the same Font.
    	if (toolTipFont == null) {
    		toolTipFont = ResourceManager.getFont("Monospace", 10, SWT.NORMAL);
    	}
    	return toolTipFont;
    }

}
