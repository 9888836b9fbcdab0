/*
 * Pastes the name of the current variable into the editor. Both execute and canExecute obtain the
 * variable through the get_variable command, so the command is enabled only while that handler
 * returns one. Execute fetches the variable again, reduces it to its name and sends the name to
 * paste_in_editor under the text parameter. If the variable is gone by then, nothing is pasted.
 */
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
 * Paste the name of the current variable in editor.
 *
 */
public class PasteVariable {

    public static final String ID = "brilato.ase.gui.command.paste_variable";

    private Logger logger;
    /**
     * Last canExecute result, null before the first check so that check is always logged.
     */
    private Boolean lastCheckCanExecute;
    @Inject
    private EHandlerService handlerService;
    @Inject
    private ECommandService commandService;
    @Inject
    @Translation
    private Messages messages;

    @Inject
    public void instantiateLogger(final ILoggerProvider loggerProvider) {
        this.logger = loggerProvider.getClassLogger(getClass());
    }

    @Execute
    private void execute() {
        this.logger.info(this.messages.command_executed, ID);
        this.pasteVariableInEditor();
    }

    private void pasteVariableInEditor() {
        String name = this.getVariableName();
        if (name != null) {
            this.pasteInEditor(name);
        }
    }

    private String getVariableName() {
        Variable variable = this.getVariable();
        // Only the name is pasted, never the value. A null variable gives a null name, which
        // pasteVariableInEditor skips.
        return variable != null ? variable.getName() : null;
    }

    private Variable getVariable() {
        final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.get_variable",
            null);
        // The get_variable handler's result is cast to Variable; null means there is no current
        // variable.
        return (Variable) this.handlerService.executeHandler(command);
    }

    private void pasteInEditor(final String text) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(PasteInEditor.FIELD_TEXT, text);
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute() {
        // Each check runs get_variable anew, so enablement follows the current variable.
        final boolean can = this.getVariable() != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // Logs the first result and each later change only.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
