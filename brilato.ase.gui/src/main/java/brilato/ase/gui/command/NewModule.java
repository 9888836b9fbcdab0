package brilato.ase.gui.command;

import brilato.ase.Module;
import brilato.ase.gui.dialog.ModuleDialog;
import brilato.ase.gui.l10n.Messages;

import java.util.HashSet;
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

/**
 * New module command.
 *
 */
public class NewModule {
    public static final String ID = "brilato.ase.gui.command.new_module";

    /**
     * Context key shared by the injected execute parameter and the dialog's child context.
     */
    public static final String FIELD_RESERVED_MODULE_NAMES = "reserved.module.names";

    private Logger logger;

    private Set<String> reservedNames;

    @Inject
    @Translation
    private Messages messages;

    /**
     * The instantiateLogger(ILoggerProvider) method is used to instantiate and
     * inject the logger to the command.
     *
     * @param loggerProvider the logger provider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    /**
     * The execute() method of the command.
     *
     * @param context the Eclipse's context
     * @param shell the currently active Shell
     * @param reservedNames the reserved module names
     * @return the module created, if there's one; other null
     */
    @Execute
    public Module execute(
            IEclipseContext context,
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(FIELD_RESERVED_MODULE_NAMES) Set<String> reservedNames) {
        logger.info(messages.command_executed, ID);

        // Kept in a field to reach generateDialogElements; each run overwrites it.
        this.reservedNames = reservedNames;

        ModuleDialog moduleDialog = executeCreateModuleDialog(context, shell);

        // Null return means the dialog was cancelled.
        return validModuleDialog(moduleDialog) ? moduleDialog.getModule() : null;
    }

    /**
     * Execute the "New module dialog".
     *
     * @param context the Eclipse's context
     * @param shell the currently active Shell
     * @return the module dialog if it is valid; otherwise null
     */
    private ModuleDialog executeCreateModuleDialog(IEclipseContext context, Shell shell) {
        // Child context holding the dialog's initial values.
        IEclipseContext dialogContext = context.createChild();

        // Set initial values and make dialog.
        ModuleDialog moduleDialog = generateDialogElements(dialogContext);

        // Open dialog.
        moduleDialog = (moduleDialog.open() == Window.OK) ? moduleDialog : null;

        // Dispose the child context once the dialog is closed.
        dialogContext.dispose();

        return moduleDialog;
    }

    /**
     * Generates the dialog using Eclipse's context system.
     *
     * @param context the Eclipse's context
     * @return the module dialog
     */
    private ModuleDialog generateDialogElements(IEclipseContext context) {
        // A missing optional set becomes an empty HashSet so the dialog always receives a non-null
        // collection.
        context.set(FIELD_RESERVED_MODULE_NAMES, reservedNames != null ? reservedNames : new HashSet<>());
        context.set("editable", true);
        // Null for Module.class shadows any Module from the parent context, so the dialog creates
        // rather than edits.
        context.set(Module.class, null);

        // Built from the child context, which is disposed after the dialog closes.
        return ContextInjectionFactory.make(ModuleDialog.class, context);
    }

    /**
     * Checks if the module dialog instance is valid.
     *
     * @param moduleDialog the module dialog
     * @return True if it is valid; otherwise false
     */
    private static boolean validModuleDialog(ModuleDialog moduleDialog) {
        // Null is the cancel marker from executeCreateModuleDialog.
        if (moduleDialog != null) {
            return true;
        }

        return false;
    }
}
