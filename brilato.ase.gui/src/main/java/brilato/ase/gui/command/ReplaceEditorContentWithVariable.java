package brilato.ase.gui.command;

import brilato.ase.Variable;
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
 * text replacement with the global current active variable instance.
 */
public class ReplaceEditorContentWithVariable {

	/**
	 * The <code>ReplaceEditorContentWithVariable</code> command identifier.
	 */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_variable";

	private Logger logger;
	/**
	 * Null until the first enablement check, then the previous result, so only changes are logged.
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
	 * instance with the global current active variable instance. In this context,
	 * it is called whenever the <code>ReplaceEditorContentWithVariable</code> menu
	 * item is selected.
	 */
	@Execute
	private void execute() {
		logger.info(messages.command_executed, ID);
		replaceEditorContentWithVariable();
	}

	private void replaceEditorContentWithVariable() {
		String name = getVariableName();
		if (name != null) {
			replaceEditorContent(name);
		}
	}

	private String getVariableName() {
		Variable variable = getVariable();
		// A null variable becomes a null name, which skips the replacement.
		return variable != null ? variable.getName() : null;
	}

	private Variable getVariable() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_variable", null);
		// The cast assumes the get_variable handler yields a Variable or null.
		return (Variable) handlerService.executeHandler(command);
	}

	private void replaceEditorContent(String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ReplaceEditorContent.FIELD_TEXT, text);
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with variable</i> commands
	 * are enabled. This enables and disables the commands based on presence or
	 * absence of global current active variable instance.
	 * 
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute() {
		// Enabled exactly while the get_variable handler returns a non-null variable.
		boolean can = getVariable() != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs the first result, then only on a flip between true and false.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
