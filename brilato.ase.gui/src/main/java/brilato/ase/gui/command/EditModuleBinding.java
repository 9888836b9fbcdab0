/*
 * Handler that opens a modal dialog for creating or editing a ModuleBinding and returns the
 * confirmed binding, or null when the dialog is not confirmed. execute stores its injected
 * arguments in fields, then a child of the calling context receives them under the same names, and
 * the injector builds the dialog from that child. The dialog is opened and the child context is
 * disposed after it closes. The binding is read from the dialog only after OK.
 */
package brilato.ase.gui.command;

import brilato.ase.ModuleBinding;
import brilato.ase.gui.dialog.ModuleBindingDialog;
import brilato.ase.gui.l10n.Messages;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class EditModuleBinding {

  public static final String ID = "brilato.ase.gui.command.edit_module_binding";
  public static final String FIELD_RESERVED_MODULE_BINDING_NAMES =
      "reserved.module.binding.names";
  public static final String FIELD_MODULE_NAMES = "module.names";
  public static final String FIELD_EDITABLE = "editable";

  private Logger logger;
  /**
   * Hold execute's arguments for the following generateDialogElements call; each execution
   * replaces them.
   */
  private Set<String> reservedNames;
  private Set<String> moduleNames;
  private ModuleBinding moduleBinding;
  private Boolean editable;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  /**
   * Only reservedNames and editable are optional; moduleNames and the ModuleBinding must be in the
   * executing context for the injector to call this method.
   */
  @Execute
  public ModuleBinding execute(final IEclipseContext context,
      @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
      @Optional @Named(FIELD_RESERVED_MODULE_BINDING_NAMES) final Set<String> reservedNames,
      @Named(FIELD_MODULE_NAMES) final Set<String> moduleNames,
      @Optional @Named(FIELD_EDITABLE) final Boolean editable,
      final ModuleBinding moduleBinding) {
    this.logger.info(this.messages.command_executed, ID);
    this.reservedNames = reservedNames;
    this.moduleNames = moduleNames;
    this.moduleBinding = moduleBinding;
    this.editable = editable;
    final ModuleBindingDialog moduleBindingDialog =
        this.executeCreateModuleBindingDialog(context, shell);
    return validModuleBindingDialog(moduleBindingDialog)
        ? moduleBindingDialog.getModuleBinding() : null;
  }

  private ModuleBindingDialog executeCreateModuleBindingDialog(final IEclipseContext context,
      final Shell shell) {
    final IEclipseContext dialogContext = context.createChild();
    ModuleBindingDialog moduleBindingDialog = this.generateDialogElements(dialogContext);
    // Window.OK keeps the dialog; any other return code, such as cancel, discards it as null.
    moduleBindingDialog = moduleBindingDialog.open() == Window.OK ? moduleBindingDialog : null;
    dialogContext.dispose();
    return moduleBindingDialog;
  }

  private ModuleBindingDialog generateDialogElements(final IEclipseContext context) {
    context.set(FIELD_RESERVED_MODULE_BINDING_NAMES, this.reservedNames);
    context.set(FIELD_MODULE_NAMES, this.moduleNames);
    // Stored as an explicit null so the dialog sees no default module even if a parent context
    // defines one.
    context.set("default.module", null);
    context.set(FIELD_EDITABLE, this.editable);
    context.set(ModuleBinding.class, this.moduleBinding);
    return ContextInjectionFactory.make(ModuleBindingDialog.class, context);
  }

  /**
   * Returns true only for a dialog the user confirmed, since unconfirmed dialogs arrive as null.
   */
  private static boolean
      validModuleBindingDialog(final ModuleBindingDialog moduleBindingDialog) {
    if (moduleBindingDialog == null) {
      return false;
    }
    return true;
  }
}
