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
 * Paste ASE binding command.
 *
 */
public class PasteBinding {

    public static final String ID = "brilato.ase.gui.command.paste_binding";

    /**
     * Logger instance.
     */
    private Logger logger;

    /**
     * It holds the last checked value (it's used to try log when it changes).
     *
     * @see #tryToLogCanExecute(boolean)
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
     * The instantiateLogger(ILoggerProvider) method is used to instantiate and
     * inject the logger to the command.
     *
     * @param loggerProvider the logger provider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    /**
     * The execute() method of the command.
     */
    @Execute
    private void execute() {
        logger.info(messages.command_executed, ID);

        pasteBindingInEditor();
    }

    /**
     * Paste the binding in the active editor.
     */
    private void pasteBindingInEditor() {
        String name = getBindingName();

        // A missing binding makes the command a silent no-op.
        if (name != null) {
            pasteInEditor(name);
        }
    }

    /**
     * Get the name of the binding.
     *
     * @return the name of the binding
     */
    private String getBindingName() {
        Binding binding = getBinding();

        return binding != null ? binding.getName() : null;
    }

    /**
     * Get the binding.
     *
     * @return the binding
     */
    private Binding getBinding() {
        // Gets the binding by running the get_binding command; the handler's result is cast to
        // Binding, so that handler must return a Binding or null.
        ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.get_binding", null);
        return (Binding) handlerService.executeHandler(command);
    }

    /**
     * Used to paste the designed text inside the active editor.
     *
     * @param text the text
     */
    private void pasteInEditor(String text) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("text", text);

        // Delegates the insertion to the paste_in_editor command, passing the name under the
        // "text" parameter key.
        ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.paste_in_editor",
                parameters);

        handlerService.executeHandler(command);
    }

    /**
     * The canExecute() method of the command.
     */
    @CanExecute
    public boolean canExecute() {
        // Runs the get_binding handler on every enablement check, so that lookup must stay cheap.
        boolean can = getBinding() != null;

        tryToLogCanExecute(can);

        return can;
    }

    /**
     * Try to log the result of the command's canExecute() method.
     *
     * @param can the new value of the canExecute checking
     */
    private void tryToLogCanExecute(boolean can) {
        // Logs only when the result flips or on the first check, when there is no previous value.
        // Example: true, true, false logs the first and third checks.
        boolean log = lastCheckCanExecute != null ? lastCheckCanExecute ^ can : true;

        lastCheckCanExecute = can;

        if (log) {
            logger.info(messages.command_can_executed_result, ID, can);
        }
    }
}
