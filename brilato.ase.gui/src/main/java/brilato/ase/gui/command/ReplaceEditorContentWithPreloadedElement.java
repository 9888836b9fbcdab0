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
 * text replacement with the global preloaded element instance that adapted by
 * {@link PastePreloadedElement#adaptToEditor(Object)}.
 */
public class ReplaceEditorContentWithPreloadedElement {

	/**
	 * The <code>ReplaceEditorContentWithPreloadedElement</code> command identifier.
	 */
	public static final String ID = "brilato.ase.gui.command.replace_editor_content_with_preloaded_element";

	private Logger logger;
	/**
	 * Null until the first enablement check, then the last result, so unchanged results are not
	 * logged again.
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
	 * instance with the global preloaded element instance adapted. In this context,
	 * it is called whenever the
	 * <code>ReplaceEditorContentWithPreloadedElement</code> menu item is selected.
	 */
	@Execute
	private void execute() {
		logger.info(messages.command_executed, ID);
		replaceEditorContentWithPreloadedElement();
	}

	private void replaceEditorContentWithPreloadedElement() {
		String element = getReadablePreloadedElement();
		// A null adapted text skips the replacement, so the command can be enabled yet change
		// nothing.
		if (element != null) {
			replaceEditorContent(element);
		}
	}

	private String getReadablePreloadedElement() {
		Object object = getPreloadedElement();
		// Turning the raw element into editor text is left to PastePreloadedElement.adaptToEditor.
		return PastePreloadedElement.adaptToEditor(object);
	}

	private Object getPreloadedElement() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_preloaded_element",
				null);
		// Uncast result; null means no preloaded element is present.
		return handlerService.executeHandler(command);
	}

	private void replaceEditorContent(String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(ReplaceEditorContent.FIELD_TEXT, text);
		ParameterizedCommand command = commandService.createCommand(ReplaceEditorContent.ID, parameters);
		handlerService.executeHandler(command);
	}

	/**
	 * Method used to check if <i>Replace editor content with preloaded element</i>
	 * commands are enabled. This enables and disables the commands based on
	 * presence or absence of preloaded element.
	 * 
	 * @return true if the command can be executed or false if it cannot.
	 */
	@CanExecute
	public boolean canExecute() {
		// Checks only the raw element's presence, not whether it adapts to non-null text.
		boolean can = getPreloadedElement() != null;
		tryToLogCanExecute(can);
		return can;
	}

	private void tryToLogCanExecute(boolean can) {
		// Logs the first result, then only when it changes, for example false, false, true logs
		// twice.
		boolean log = (lastCheckCanExecute != null) ? lastCheckCanExecute ^ can : true;
		lastCheckCanExecute = can;
		if (log) {
			logger.info(messages.command_can_executed_result, ID, can);
		}
	}
}
