/*
 * Copies the script code of the current eval into the editor by chaining commands rather than
 * calling other parts directly. Both execute and canExecute fetch the eval through the get_eval
 * command. Execute then hands the eval's code to the paste_in_editor command under the text
 * parameter. Field injection and then instantiateLogger run when the handler is built, so the
 * logger is set before the framework calls either annotated method.
 */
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
 * Paste the code of the current eval in editor.
 *
 */
public class PasteEval {

    public static final String ID = "brilato.ase.gui.command.paste_eval";

    private Logger logger;
    /**
     * Result of the previous canExecute check; it is null until the first check, so that first
     * check is always logged.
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
        this.pasteEvalInEditor();
    }

    private void pasteEvalInEditor() {
        String code = this.getEvalCode();
        if (code != null) {
            this.pasteInEditor(code);
        }
    }

    private String getEvalCode() {
        RunnableScript eval = this.getEval();
        // A missing eval yields null, and pasteEvalInEditor treats null as nothing to paste.
        return eval != null ? eval.getScript().getCode() : null;
    }

    private RunnableScript getEval() {
        final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.get_eval",
            null);
        // The handler behind get_eval returns an Object, and the cast expects either a
        // RunnableScript or null.
        return (RunnableScript) this.handlerService.executeHandler(command);
    }

    private void pasteInEditor(final String text) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(PasteInEditor.FIELD_TEXT, text);
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute() {
        // The eval is fetched again on every check, so enablement follows whichever eval is
        // current at that moment.
        final boolean can = this.getEval() != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // Logs only on the first check or when the result flips, because XOR is true only when the
        // two values differ. For example, checks returning false, false, true, true log the first
        // false and then the first true.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
