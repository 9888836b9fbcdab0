/*
 * Receives text through the text parameter of the paste_in_editor command and pastes it into the
 * editor returned by the get_editor command. The other paste commands fill that parameter in their
 * parameter maps. If get_editor yields null, the text is dropped without notice.
 */
package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.IASEEditor;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * Paste text in editor.
 *
 */
public class PasteInEditor {

    public static final String ID = "brilato.ase.gui.command.paste_in_editor";

    public static final String FIELD_TEXT = "text";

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
    private void execute(@Named(FIELD_TEXT) final String text) {
        this.logger.info(this.messages.command_executed, ID);
        this.pasteInEditor(text);
    }

    private void pasteInEditor(final String text) {
        IASEEditor editor = this.getEditor();
        if (editor != null) {
            editor.paste(text);
        }
    }

    private IASEEditor getEditor() {
        ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.get_editor", null);
        // The get_editor handler's result is cast to IASEEditor; null means there is no editor,
        // which pasteInEditor checks for.
        return (IASEEditor) this.handlerService.executeHandler(command);
    }

}
