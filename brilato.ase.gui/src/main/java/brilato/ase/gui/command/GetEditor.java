/*
 * Handler that returns the editor shown in the selected tab of the editor part stack. It finds the
 * stack by id in the application model, takes its selected element, and returns that part's
 * implementation object as an IASEEditor. Null comes back when the stack is missing or nothing is
 * selected. ClearEditor reaches this handler through its command id.
 */
package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.IASEEditor;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class GetEditor {

  public static final String ID = "brilato.ase.gui.command.get_editor";
  public static final String EDITOR_PART_STACK = "brilato.ase.editor.partstack";

  private Logger logger;

  @Inject
  private EModelService modelService;

  @Inject
  private MApplication application;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  @Execute
  private IASEEditor execute() {
    this.logger.info(this.messages.command_executed, ID);
    return this.getEditor();
  }

  private IASEEditor getEditor() {
    final MUIElement muiElement = this.getEditorMUIElement();
    // Assumes the selected child is an MPart whose object implements IASEEditor.
    return (muiElement != null ? (IASEEditor) ((MPart) muiElement).getObject() : null);
  }

  private MUIElement getEditorMUIElement() {
    final MUIElement muiElement = this.getEditorPartStackMUIElement();
    // Only the stack's selected element is returned, so with several editors open only that one
    // counts.
    return (muiElement != null ? ((MPartStack) muiElement).getSelectedElement() : null);
  }

  private MUIElement getEditorPartStackMUIElement() {
    return this.modelService.find(EDITOR_PART_STACK, this.application);
  }
}
