/*
 * Returns the text of the editor found through the get_editor command, so a caller running this
 * command receives the script code as the result. With no editor the result is null.
 */
package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.IASEEditor;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * Read script code from editor.
 *
 */
public class ReadEditor {

    public static final String ID = "brilato.ase.gui.command.read_editor";
    public static final String EDITOR_PART_STACK = "brilato.ase.editor.partstack";

    private Logger logger;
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
    private String execute() {
        this.logger.info(this.messages.command_executed, ID);
        return this.readEditor();
    }

    private String readEditor() {
        IASEEditor editor = this.getEditor();
        // read is called only on a non-null editor. Otherwise null is returned rather than an
        // empty string.
        return editor != null ? editor.read() : null;
    }

    private IASEEditor getEditor() {
        ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.get_editor", null);
        return (IASEEditor) this.handlerService.executeHandler(command);
    }

}
