/*
 * Removes the current variable by forwarding its name to another command rather than removing it
 * here. The variable comes from the get_variable command in two places. canExecute uses it to
 * enable the command only while a variable exists, and execute looks it up again. The name goes
 * into a parameter map, and the handler behind brilato.ase.command.remove_variable is run with it.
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
 * Remove the current variable.
 *
 */
public class RemoveVariable {

    public static final String ID = "brilato.ase.gui.command.remove_variable";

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
        this.removeVariable();
    }

    /**
     * Looks the variable up again at execute time. If none is current, the name is null and
     * nothing is forwarded.
     */
    private void removeVariable() {
        String name = this.getVariableName();
        if (name != null) {
            this.removeVariable(name);
        }
    }

    private String getVariableName() {
        Variable variable = this.getVariable();
        return variable != null ? variable.getName() : null;
    }

    private Variable getVariable() {
        final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.get_variable",
            null);
        return (Variable) this.handlerService.executeHandler(command);
    }

    /**
     * Overload taking the name; it is called only once a non-null name is known.
     */
    private void removeVariable(final String name) {
        final Map<String, Object> parameters = new HashMap<>();
        // The name travels under the key name, not under the text key used by the paste commands.
        parameters.put("name", name);
        // This id is in the brilato.ase.command namespace, not brilato.ase.gui.command, so it names
        // a different handler from this class's own ID.
        final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.command.remove_variable",
            parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute() {
        final boolean can = this.getVariable() != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // Logs only the first check and later changes of the result.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
