/*
 * Handler that opens a modal dialog for creating or editing a Function and returns the confirmed
 * result. execute copies its injected arguments into fields, then generateDialogElements fills a
 * child of the calling context from them, so the dialog built by the injector receives them by
 * name and type. The child context is disposed once the dialog closes. The caller gets the
 * dialog's function only when the user pressed OK, otherwise null.
 */
package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.gui.dialog.FunctionDialog;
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

public class EditFunction {

  public static final String ID = "brilato.ase.gui.command.edit_function";
  public static final String FIELD_RESERVED_FUNCTION_NAMES = "reserved.function.names";
  public static final String FIELD_MODULE_NAMES = "module.names";
  public static final String FIELD_EDITABLE = "editable";

  private Logger logger;
  /**
   * These fields only carry execute's arguments to generateDialogElements during one run and are
   * overwritten on every call.
   */
  private Set<String> reservedNames;
  private Set<String> moduleNames;
  private Function function;
  private Boolean editable;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  /**
   * reservedNames and editable may be missing from the context and then arrive as null;
   * moduleNames and the Function must be resolvable for the injector to call this method.
   */
  @Execute
  public Function execute(final IEclipseContext context,
      @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
      @Optional @Named(FIELD_RESERVED_FUNCTION_NAMES) final Set<String> reservedNames,
      @Named(FIELD_MODULE_NAMES) final Set<String> moduleNames,
      @Optional @Named(FIELD_EDITABLE) final Boolean editable, final Function function) {
    this.logger.info(this.messages.command_executed, ID);
    this.reservedNames = reservedNames;
    this.moduleNames = moduleNames;
    this.function = function;
    this.editable = editable;
    final FunctionDialog functionDialog = this.executeCreateFunctionDialog(context, shell);
    return validFunctionDialog(functionDialog) ? functionDialog.getFunction() : null;
  }

  private FunctionDialog executeCreateFunctionDialog(final IEclipseContext context,
      final Shell shell) {
    final IEclipseContext dialogContext = context.createChild();
    FunctionDialog functionDialog = this.generateDialogElements(dialogContext);
    // open blocks until the dialog closes; any return code other than Window.OK, such as cancel,
    // turns the result into null.
    functionDialog = functionDialog.open() == Window.OK ? functionDialog : null;
    dialogContext.dispose();
    return functionDialog;
  }

  private FunctionDialog generateDialogElements(final IEclipseContext context) {
    context.set(FIELD_RESERVED_FUNCTION_NAMES, this.reservedNames);
    context.set(FIELD_MODULE_NAMES, this.moduleNames);
    // An explicit null in the child context, so the dialog reads null for default.module instead
    // of a value an ancestor context may hold.
    context.set("default.module", null);
    context.set(FIELD_EDITABLE, this.editable);
    context.set(Function.class, this.function);
    return ContextInjectionFactory.make(FunctionDialog.class, context);
  }

  /**
   * True only for a non-null dialog, which here means the user confirmed it with OK.
   */
  private static boolean validFunctionDialog(final FunctionDialog functionDialog) {
    if (functionDialog == null) {
      return false;
    }
    return true;
  }
}
