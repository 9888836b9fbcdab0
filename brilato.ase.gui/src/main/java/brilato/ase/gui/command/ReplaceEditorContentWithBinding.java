package brilato.ase.gui.command;

import brilato.ase.Binding;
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
 * text replacement with the global current active binding instance.
 */
public class ReplaceEditorContentWithBinding {

	/**
	 * The <code>ReplaceEditorContentWithBinding</code> command identifier.
	 */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_binding";

	private Logger logger;
	/**
	 * Null until the first enablement check; after that it holds the previous result so only
	 * changes get logged.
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
	 * instance with the global current active binding instance. In this context,
	 * it is called whenever the <code>ReplaceEditorContentWithBinding</code> menu
	 * item is selected.
	 */
	@Execute
	private void execute() {
		logger.info(messages.command_executed, ID);
		replaceEditorContentWithBinding();
	}

	private void replaceEditorContentWithBinding() {
		String name = getBindingName();
		if (name != null) {
			replaceEditorContent(name);
		}
	}

	private String getBindingName() {
		Binding binding = getBinding();
		// A null binding becomes a null name, which stops execution before the editor is touched.
		return binding != null ? binding.getName() : null;
	}

	private Binding getBinding() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_binding", null);
		// The cast assumes the get_binding handler returns a Binding or null; any other type
		// throws ClassCastException.
		return (Binding) handlerService.executeHandler(command);
	}

	private void replaceEditorContent(String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ReplaceEditorContent.FIELD_TEXT, text);
		// The text goes through the ReplaceEditorContent command by its parameter key rather than
		// touching the editor directly, so the parameter name must match
		// ReplaceEditorContent.FIELD_TEXT.
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with binding</i> commands
	 * are enabled. This enables and disables the commands based on presence or
	 * absence of global current active binding instance.
	 * 
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute() {
		// Enablement queries the binding handler on every check, so it reflects the current
		// binding each time the framework asks.
		boolean can = getBinding() != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs on the first check and then only when the result flips: true, true, false logs
		// twice, since true XOR true is false.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
