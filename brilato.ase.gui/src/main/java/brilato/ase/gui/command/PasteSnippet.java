/*
 * Pastes a snippet's code into the editor. The Snippet comes from the active context. canExecute
 * takes it as @Optional, so its absence disables the command, while execute takes it as required.
 * The code is passed under the text parameter to the paste_in_editor command, which does the
 * actual pasting.
 */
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
 * Paste the code of a snippet in editor.
 *
 */
public class PasteSnippet {

    public static final String ID = "brilato.ase.gui.command.paste_snippet";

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
    private void execute(final Snippet snippet) {
        this.logger.info(this.messages.command_executed, ID);
        this.pasteInEditor(snippet);
    }

    private void pasteInEditor(final Snippet snippet) {
        final Map<String, Object> parameters = new HashMap<>();
        // The snippet's code is passed as it is, with nothing added around it.
        parameters.put(PasteInEditor.FIELD_TEXT, snippet.getCode());
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute(@Optional final Snippet snippet) {
        final boolean can = snippet != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // XOR of the previous and current result is true only on a change. For example, true then
        // true logs only once.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
