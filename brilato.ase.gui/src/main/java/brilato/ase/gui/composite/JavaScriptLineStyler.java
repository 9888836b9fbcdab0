/*
 * Colours JavaScript line by line. For each line it is asked about, lineGetStyle first rescans all
 * the text before that line, collecting no styles, only to learn whether the line starts inside a
 * block comment. It then scans the line itself, turning each token into a style range at document
 * offsets. The StyledText set by bind is the only shared state: until it is set, every line is
 * scanned as if it starts outside a comment. The colours made in the constructor must be released
 * with disposeColors.
 */
package brilato.ase.gui.composite;

import brilato.ase.service.IASEService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Colours JavaScript: keywords, the names of the bindings the service holds when the styler is
 * made, string literals and comments. Block comments may span lines, so the styler bound to a text
 * reads the text before each line and redraws the whole text on every change.
 */
public class JavaScriptLineStyler implements LineStyleListener
{
	/**
	 * Checked only after an identifier has been read whole, so a keyword inside a longer name,
	 * such as for inside format, is not coloured.
	 */
	private static final Set<String> KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue",
			"debugger", "default", "delete", "do", "else", "export", "extends", "false", "finally", "for",
			"function", "if", "import", "in", "instanceof", "let", "new", "null", "of", "return", "super",
			"switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void", "while", "with",
			"yield");
	private final Color keywordColor;
	private final Color bindingColor;
	private final Color stringColor;
	private final Color commentColor;
	/**
	 * Copied at construction, so bindings added later are not coloured.
	 */
	private final Set<String> bindingNames;
	private StyledText text;
	/**
	 * Redraws every line, because an edit that opens or closes a block comment changes the styles
	 * of all the lines after it.
	 */
	private final ModifyListener redraw = event -> text.redraw();

	@Inject
	public JavaScriptLineStyler(Display display, IASEService aseService)
	{
		keywordColor = new Color(display, 127, 0, 85);
		bindingColor = new Color(display, 0, 100, 170);
		stringColor = new Color(display, 42, 0, 255);
		commentColor = new Color(display, 63, 127, 95);
		bindingNames = new HashSet<String>(aseService.getBindings().keySet());
	}

	public void bind(StyledText text)
	{
		this.text = text;
		text.addModifyListener(redraw);
	}

	/**
	 * Skips removing the listener from a disposed text, where SWT would throw; the reference is
	 * cleared either way.
	 */
	public void unbind()
	{
		if(text != null && !text.isDisposed())
		{
			text.removeModifyListener(redraw);
		}
		text = null;
	}

	public void disposeColors()
	{
		keywordColor.dispose();
		bindingColor.dispose();
		stringColor.dispose();
		commentColor.dispose();
	}

	@Override
	public void lineGetStyle(LineStyleEvent event)
	{
		// getText is inclusive at both ends, so getText(0, lineOffset - 1) covers everything
		// before the line, including its leading delimiter; the first line, at offset 0, needs no
		// scan.
		boolean inComment = text != null && event.lineOffset > 0
				&& scan(text.getText(0, event.lineOffset - 1), false, null, 0);
		List<StyleRange> styles = new ArrayList<StyleRange>();
		scan(event.lineText, inComment, styles, event.lineOffset);
		event.styles = styles.toArray(new StyleRange[0]);
	}

	/**
	 * Adds a style range for each token of the source to styles, when given, and tells whether the
	 * source ends inside a block comment.
	 */
	private boolean scan(String source, boolean inComment, List<StyleRange> styles, int offset)
	{
		int i = 0;
		while(i < source.length())
		{
			int start = i;
			char c = source.charAt(i);
			Color color = null;
			int fontStyle = SWT.NORMAL;
			if(inComment || source.startsWith("/*", i))
			{
				int end = source.indexOf("*/", inComment ? i : i + 2);
				// With no closing mark, the comment runs to the end of the source, and the
				// returned state is true.
				inComment = end < 0;
				i = inComment ? source.length() : end + 2;
				color = commentColor;
			}
			else if(source.startsWith("//", i))
			{
				int end = source.indexOf('\n', i);
				i = end < 0 ? source.length() : end;
				color = commentColor;
			}
			else if(c == '"' || c == '\'' || c == '`')
			{
				// Skips the opening quote; a backslash then skips the next character too, so an
				// escaped quote does not end the string. Strings also stop at a newline.
				i++;
				while(i < source.length() && source.charAt(i) != c && source.charAt(i) != '\n')
				{
					i += source.charAt(i) == '\\' ? 2 : 1;
				}
				// Steps past the closing quote; min keeps i in range when the string is
				// unterminated or an escape overshot. For example, 'a\ gives i = 4 at the end of
				// the loop, length 3, so i becomes 3.
				i = Math.min(i + 1, source.length());
				color = stringColor;
			}
			else if(Character.isJavaIdentifierStart(c))
			{
				while(i < source.length() && Character.isJavaIdentifierPart(source.charAt(i)))
				{
					i++;
				}
				String word = source.substring(start, i);
				boolean keyword = KEYWORDS.contains(word);
				// Keywords win over binding names; any other identifier gets no range.
				color = keyword ? keywordColor : bindingNames.contains(word) ? bindingColor : null;
				fontStyle = keyword ? SWT.BOLD : SWT.NORMAL;
			}
			else
			{
				// Every other character, digits and operators included, stays unstyled.
				i++;
			}
			// Prefix scans pass null styles, since they only want the final comment state.
			if(color != null && styles != null)
			{
				// offset turns positions within the line into document positions, as StyleRange
				// needs.
				styles.add(new StyleRange(offset + start, i - start, color, null, fontStyle));
			}
		}
		return inComment;
	}
}
