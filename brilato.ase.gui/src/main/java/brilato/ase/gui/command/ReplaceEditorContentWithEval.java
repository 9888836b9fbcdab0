package brilato.ase.gui.command;

import brilato.ase.RunnableScript;
import brilato.ase.gui.l10n.Messages;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * This class represents a command that executes the <code>IASEEditor</code> set
 * text replacement with the global current active eval instance.
 */
public class ReplaceEditorContentWithEval {

	/** The <code>ReplaceEditorContentWithEval</code> command identifier. */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_eval";

	private Logger logger;
	/**
	 * Null until the first enablement check, then the previous result, so repeated identical
	 * checks are not logged.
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
	 * instance with the global current active eval instance. In this context, it is
	 * called whenever the <code>ReplaceEditorContentWithEval</code> menu item is
	 * selected.
	 */
	@Execute
	private void execute() {
		logger.info(messages.command_executed, ID);
		replaceEditorContentWithEval();
	}

	private void replaceEditorContentWithEval() {
		String code = getEvalCode();
		if (code != null) {
			replaceEditorContent(code);
		}
	}

	private String getEvalCode() {
		RunnableScript eval = getEval();
		// Only the eval itself is null-checked; getScript() is assumed to return a non-null
		// script.
		return eval != null ? eval.getScript().getCode() : null;
	}

	private RunnableScript getEval() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_eval", null);
		// The cast assumes the get_eval handler yields a RunnableScript or null.
		return (RunnableScript) handlerService.executeHandler(command);
	}

	private void replaceEditorContent(String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ReplaceEditorContent.FIELD_TEXT, text);
		// Replacement is delegated to ReplaceEditorContent, keyed by its FIELD_TEXT parameter.
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with eval</i> commands are
	 * enabled. This enables and disables the commands based on presence or absence
	 * of global current active eval instance.
	 * 
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute() {
		// Enabled exactly while the get_eval handler returns a non-null instance.
		boolean can = getEval() != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// First check always logs; later checks log only on a change, since a XOR b is true only
		// when they differ.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
