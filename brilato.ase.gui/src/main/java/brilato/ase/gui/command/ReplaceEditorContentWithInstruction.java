package brilato.ase.gui.command;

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
 * text replacement with the generated instruction by
 * {@link PasteInstruction#generateInstruction(Object)}.
 */
public class ReplaceEditorContentWithInstruction {

	/**
	 * The <code>ReplaceEditorContentWithInstruction</code> command identifier.
	 */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_instruction";

	private Logger logger;
	/**
	 * Null until the first enablement check; holds the last result so only changes are logged.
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
	 * instance with the generated instruction by
	 * {@link PasteInstruction#generateInstruction(Object)} with the preloaded
	 * element. In this context, it is called whenever the
	 * <code>ReplaceEditorContentWithInstruction</code> menu item is selected.
	 */
	@Execute
	private void execute() {
		logger.info(messages.command_executed, ID);
		replaceEditorContentWithInstruction();
	}

	private void replaceEditorContentWithInstruction() {
		String instruction = getInstruction();
		// A null instruction means nothing is replaced, even though canExecute was true for a
		// non-null element.
		if (instruction != null) {
			replaceEditorContent(instruction);
		}
	}

	private String getInstruction() {
		Object object = getPreloadedElement();
		// The preloaded element is fetched again here, so it may differ from the one seen during
		// the enablement check.
		return PasteInstruction.generateInstruction(object);
	}

	private Object getPreloadedElement() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_preloaded_element",
				null);
		// Returns whatever object the handler yields, uncast; null means no preloaded element.
		return handlerService.executeHandler(command);
	}

	private void replaceEditorContent(String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ReplaceEditorContent.FIELD_TEXT, text);
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with instruction</i>
	 * commands are enabled. This enables and disables the commands based on
	 * presence or absence of a preloaded element.
	 * 
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute() {
		// Enablement depends only on the element being present, not on whether an instruction can
		// be generated from it.
		boolean can = getPreloadedElement() != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs the first check and afterwards only transitions between enabled and disabled.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
