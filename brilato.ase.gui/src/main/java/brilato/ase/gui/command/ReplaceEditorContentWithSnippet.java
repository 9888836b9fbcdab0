package brilato.ase.gui.command;

import brilato.ase.Snippet;
import brilato.ase.gui.l10n.Messages;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * This class represents a command that executes the <code>IASEEditor</code> set
 * text replacement with the selected <code>Snippet</code> instance.
 */
public class ReplaceEditorContentWithSnippet {

	/**
	 * The <code>ReplaceEditorContentWithSnippet</code> command identifier.
	 */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_snippet";

	private Logger logger;
	/**
	 * Null until the first enablement check; keeps the last result so only changes are logged.
	 */
	private Boolean lastCheckCanExecute;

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
	 * instance with the selected <code>Snippet</code> instance. In this context, it
	 * is called whenever the <code>ReplaceEditorContentWithSnippet</code> menu item
	 * is selected.
	 * 
	 * @param snippet
	 *            the selected <code>Snippet</code> instance.
	 */
	@Execute
	private void execute(Snippet snippet) {
		logger.info(messages.command_executed, ID);
		replaceEditorContent(snippet);
	}

	private void replaceEditorContent(Snippet snippet) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The snippet's code is passed as-is; a null code reaches ReplaceEditorContent unchanged.
		parameters.put(ReplaceEditorContent.FIELD_TEXT, snippet.getCode());
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with snippet</i> commands
	 * are enabled. This enables and disables the commands based on presence or
	 * absence of a <code>Snippet</code> instance.
	 * 
	 * @param snippet
	 *            the selected <code>snippet</code> instance.
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute(@Optional Snippet snippet) {
		boolean can = snippet != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs the first check and afterwards only transitions of the enabled state.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
