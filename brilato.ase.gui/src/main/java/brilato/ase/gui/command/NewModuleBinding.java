package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.dialog.ModuleBindingDialog;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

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
 * New module binding command.
 *
 */
public class NewModuleBinding {
    public static final String ID = "brilato.ase.gui.command.new_module_binding";

    /**
     * Context keys shared by the injected execute parameters and the dialog's child context;
     * FIELD_MODULE_NAMES has the same value as in NewFunction.
     */
    public static final String FIELD_RESERVED_MODULE_BINDING_NAMES = "reserved.module.binding.names";
    public static final String FIELD_MODULE_NAMES = "module.names";

    private Logger logger;

    private Set<String> reservedNames;
    private Set<String> modulesNames;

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
     * @param aseService the IASEService
     * @param context the Eclipse's context
     * @param shell the currently active shell
     * @param reservedNames the reserved module binding names
     * @param modulesNames the modules names
     * @return the module binding created, if there's one; other null
     */
    @Execute
    public ModuleBinding execute(
            IASEService aseService,
            IEclipseContext context,
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(FIELD_RESERVED_MODULE_BINDING_NAMES) Set<String> reservedNames,
            @Named(FIELD_MODULE_NAMES) Set<String> modulesNames
    ) {
        logger.info(messages.command_executed, ID);

        // Kept in fields to reach generateDialogElements; each run overwrites them.
        this.reservedNames = reservedNames;
        this.modulesNames = modulesNames;

        ModuleBindingDialog moduleBindingDialog = executeCreateModuleBindingDialog(
                context,
                aseService,
                shell
        );

        // Null return means the dialog was cancelled.
        return validModuleBindingDialog(moduleBindingDialog) ? moduleBindingDialog.getModuleBinding() : null;
    }

    /**
     * Execute the "New module binding dialog".
     *
     * @param context the Eclipse's context
     * @param aseService the IASEService
     * @param shell the currently active shell
     * @return the module binding dialog if it is valid; otherwise null
     */
    private ModuleBindingDialog executeCreateModuleBindingDialog(
            IEclipseContext context,
            IASEService aseService,
            Shell shell
    ) {
        // Child context holding the dialog's initial values.
        IEclipseContext dialogContext = context.createChild();

        // Set initial values and make dialog.
        ModuleBindingDialog moduleBindingDialog = generateDialogElements(dialogContext, aseService);

        // Open dialog.
        moduleBindingDialog = (moduleBindingDialog.open() == Window.OK) ? moduleBindingDialog : null;

        // Dispose the child context once the dialog is closed.
        dialogContext.dispose();

        return moduleBindingDialog;
    }

    /**
     * Generates the dialog using Eclipse's context system.
     *
     * @param context the Eclipse's context
     * @param aseService the IASEService
     * @return the module binding dialog
     */
    private ModuleBindingDialog generateDialogElements(IEclipseContext context, IASEService aseService) {
        // A missing optional reserved-names set is passed on as null, not replaced by an empty
        // set.
        context.set(FIELD_RESERVED_MODULE_BINDING_NAMES, reservedNames);
        context.set(FIELD_MODULE_NAMES, modulesNames);
        // Key name must match what ModuleBindingDialog injects; null when no module, function or
        // binding is selected.
        context.set("default.module", getSelectedModule(aseService));
        context.set("editable", true);
        // Null for ModuleBinding.class shadows any binding from the parent context, so the dialog
        // creates a new one.
        context.set(ModuleBinding.class, null);

        return ContextInjectionFactory.make(ModuleBindingDialog.class, context);
    }

    /**
     * Get the current selected module.
     *
     * @param aseService the IASEService
     * @return the selected module; otherwise null
     */
    private String getSelectedModule(IASEService aseService) {
        // Precedence: selected module, then the selected function's category, then the selected
        // binding's module; null if none is selected.
        Module module = aseService.getSelectedModule();

        if (module != null) {
            return module.getName();
        }

        Function function = aseService.getSelectedFunction();

        if (function != null) {
            return function.getCategory();
        }

        ModuleBinding moduleBinding = aseService.getSelectedModuleBinding();

        if (moduleBinding != null) {
            return moduleBinding.getModule();
        }

        return null;
    }

    /**
     * Checks if the module binding dialog instance is valid.
     *
     * @param moduleBindingDialog the module binding dialog
     * @return True if it is valid; otherwise false
     */
    private static boolean validModuleBindingDialog(ModuleBindingDialog moduleBindingDialog) {
        // Null is the cancel marker from executeCreateModuleBindingDialog.
        if (moduleBindingDialog != null) {
            return true;
        }

        return false;
    }
}
