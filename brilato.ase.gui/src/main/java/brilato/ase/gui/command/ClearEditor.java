/*
 * Handler that empties the text of the currently selected ASE editor. It does not look up the
 * editor itself but runs the GetEditor command's handler through the handler service, and it does
 * nothing when that handler returns null.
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

public class ClearEditor {

  public static final String ID = "brilato.ase.gui.command.clear_editor";

  /**
   * Set by the injected instantiateLogger method, which the injector runs on creation, so it is
   * ready before execute is called.
   */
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
  private void execute() {
    this.logger.info(this.messages.command_executed, ID);
    this.clearEditor();
  }

  private void clearEditor() {
    final IASEEditor aseEditor = this.getEditor();
    if (aseEditor != null) {
      aseEditor.clearEditor();
    }
  }

  private IASEEditor getEditor() {
    final ParameterizedCommand command =
        this.commandService.createCommand(GetEditor.ID, null);
    // Result of the GetEditor handler; null when the editor part stack is absent or has no
    // selected element.
    return (IASEEditor) this.handlerService.executeHandler(command);
  }
}
