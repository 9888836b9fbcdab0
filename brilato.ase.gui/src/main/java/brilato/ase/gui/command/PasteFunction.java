/*
 * Pastes code generated for a function into the editor. The framework supplies the Function and
 * the IASEService from the active context. canExecute marks the function @Optional, so a missing
 * one just disables the command, while execute takes both as required. The text comes from the
 * service's generateFunctionCode for the function's name and is sent to the paste_in_editor
 * command under the text parameter.
 */
package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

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
 * Paste code generated for a function in editor.
 *
 */
public class PasteFunction {

    public static final String ID = "brilato.ase.gui.command.paste_function";

    private Logger logger;
    /**
     * Previous canExecute result, null before the first check; tryToLogCanExecute compares against
     * it so that only changes are logged.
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
    private void execute(final Function function, final IASEService aseService) {
        this.logger.info(this.messages.command_executed, ID);
        this.pasteInEditor(function, aseService);
    }

    private void pasteInEditor(final Function function, final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        // The service is given only the function's name, not the Function object itself.
        parameters.put(PasteInEditor.FIELD_TEXT, aseService.generateFunctionCode(function.getName()));
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute(@Optional final Function function) {
        final boolean can = function != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // Logs on the first check, or when XOR shows the result differs from the last one, so
        // repeated identical results are not logged again.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
