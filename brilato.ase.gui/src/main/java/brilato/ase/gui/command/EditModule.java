/*
 * Handler that opens a modal dialog for creating or editing a Module and returns the confirmed
 * module, or null. The injected arguments are copied into fields, placed into a child of the
 * calling context, and the dialog is built by the injector from that child. The child context is
 * disposed after the dialog closes, whatever the user chose.
 */
package brilato.ase.gui.command;

import brilato.ase.Module;
import brilato.ase.gui.dialog.ModuleDialog;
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

public class EditModule {

  public static final String ID = "brilato.ase.gui.command.edit_module";
  public static final String FIELD_RESERVED_MODULE_NAMES = "reserved.module.names";
  public static final String FIELD_EDITABLE = "editable";

  private Logger logger;
  /**
   * Per-call holders for execute's arguments, read by generateDialogElements and replaced on each
   * execution.
   */
  private Set<String> reservedNames;
  private Module module;
  private Boolean editable;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  /**
   * reservedNames and editable are optional and may be null; the Module must be resolvable by type
   * for the method to be called.
   */
  @Execute
  public Module execute(final IEclipseContext context,
      @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
      @Optional @Named(FIELD_RESERVED_MODULE_NAMES) final Set<String> reservedNames,
      @Optional @Named(FIELD_EDITABLE) final Boolean editable, final Module module) {
    this.logger.info(this.messages.command_executed, ID);
    this.reservedNames = reservedNames;
    this.module = module;
    this.editable = editable;
    final ModuleDialog moduleDialog = this.executeCreateModuleDialog(context, shell);
    return validModuleDialog(moduleDialog) ? moduleDialog.getModule() : null;
  }

  private ModuleDialog executeCreateModuleDialog(final IEclipseContext context, final Shell shell) {
    final IEclipseContext dialogContext = context.createChild();
    ModuleDialog moduleDialog = this.generateDialogElements(dialogContext);
    // A cancelled or closed dialog yields null, which validModuleDialog then turns into a null
    // result.
    moduleDialog = moduleDialog.open() == Window.OK ? moduleDialog : null;
    dialogContext.dispose();
    return moduleDialog;
  }

  private ModuleDialog generateDialogElements(final IEclipseContext context) {
    context.set(FIELD_RESERVED_MODULE_NAMES, this.reservedNames);
    context.set(FIELD_EDITABLE, this.editable);
    // Bound under the Module class so the dialog can inject it by type; a null module is stored as
    // an explicit null value.
    context.set(Module.class, this.module);
    return ContextInjectionFactory.make(ModuleDialog.class, context);
  }

  private static boolean validModuleDialog(final ModuleDialog moduleDialog) {
    if (moduleDialog == null) {
      return false;
    }
    return true;
  }
}
