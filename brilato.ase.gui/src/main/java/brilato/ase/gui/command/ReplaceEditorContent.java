package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.IASEEditor;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * This class represents a command that executes the <code>IASEEditor</code> set
 * text replacement.
 */
public class ReplaceEditorContent {

	/** The <code>ReplaceEditorContent</code> command identifier. */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content";

	/** The parameter id of the text for the command. */
	public static final String FIELD_TEXT = "text";

	/**
	 * Assigned by instantiateLogger through method injection, which runs after field injection, so
	 * it is set before execute is called.
	 */
	private Logger logger;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private ECommandService commandService;

	@Inject
	@Translation
	private Messages messages;

	/**
	 * Injects logger using provided <code>ILoggerProvider</code>.
	 * 
	 * @param loggerProvider
	 *            the logger provider.
	 */
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(getClass());
	}

	/**
	 * Executes the replacement of the text of {@link IASEEditor} current active
	 * instance with <code>text</code> parameter.
	 * 
	 * @param text
	 *            the text to replace.
	 */
	@Execute
	private void execute(@Named(FIELD_TEXT) String text) {
		logger.info(messages.command_executed, ID);
		replaceEditorText(text);
	}

	private void replaceEditorText(String text) {
		// When no editor handler answers or it returns null, the command does nothing and logs no
		// further message.
		IASEEditor editor = getEditor();
		if (editor != null) {
			// Clearing first makes paste act as a full replacement rather than an insertion at the
			// caret.
			editor.clearEditor();
			editor.paste(text);
		}
	}

	private IASEEditor getEditor() {
		// The editor is obtained by running another command's handler, so this depends on that
		// handler being active in the current context.
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_editor", null);
		return (IASEEditor) handlerService.executeHandler(command);
	}
}
