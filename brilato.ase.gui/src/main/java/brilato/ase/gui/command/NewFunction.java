package brilato.ase.gui.command;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.dialog.FunctionDialog;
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
 * New function command.
 *
 */
public class NewFunction {
    public static final String ID = "brilato.ase.gui.command.new_function";

    /**
     * Context keys shared by the injected execute parameters and the dialog's child context, so
     * both sides must use the same names.
     */
    public static final String FIELD_RESERVED_FUNCTION_NAMES = "reserved.function.names";
    public static final String FIELD_MODULE_NAMES = "module.names";
    public static final String FIELD_CODE = "code";

    private Logger logger;

    private Set<String> reservedNames;
    private Set<String> modulesNames;
    private String code;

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
     * @param aseService the IASEService
     * @param shell the currently active Shell
     * @param reservedNames the reserved function names
     * @param modulesNames the modules names
     * @param code the code for the function script
     * @return the function created, if there's one; other null
     */
    @Execute
    public Function execute(
            IEclipseContext context,
            IASEService aseService,
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(FIELD_RESERVED_FUNCTION_NAMES) Set<String> reservedNames,
            @Named(FIELD_MODULE_NAMES) Set<String> modulesNames,
            @Optional @Named(FIELD_CODE) String code
    ) {
        logger.info(messages.command_executed, ID);

        // Stored in fields only to carry the injected values into generateDialogElements; each run
        // overwrites them.
        this.reservedNames = reservedNames;
        this.modulesNames = modulesNames;
        this.code = code;

        FunctionDialog functionDialog = executeCreateFunctionDialog(context, shell, aseService);

        // A dialog is returned only when the user pressed OK, so null here means cancel.
        return validFunctionDialog(functionDialog) ? functionDialog.getFunction() : null;
    }

    /**
     * Execute the "New function dialog".
     *
     * @param context the Eclipse's context
     * @param shell the currently active Shell
     * @param aseService the IASEService
     * @return the function dialog if it is valid; otherwise null
     */
    private FunctionDialog executeCreateFunctionDialog(IEclipseContext context, Shell shell, IASEService aseService) {
        // Child context holding the dialog's initial values.
        IEclipseContext dialogContext = context.createChild();

        // Set initial values and make dialog.
        FunctionDialog functionDialog = generateDialogElements(dialogContext, aseService);

        // Open dialog.
        functionDialog = (functionDialog.open() == Window.OK) ? functionDialog : null;

        // Dispose the child context once the dialog is closed.
        dialogContext.dispose();

        return functionDialog;
    }

    /**
     * Generates the dialog using Eclipse's context system.
     *
     * @param context the Eclipse's context
     * @param aseService the IASEService
     * @return the function dialog
     */
    private FunctionDialog generateDialogElements(IEclipseContext context, IASEService aseService) {
        // Unlike the module and repository commands, a missing reserved-names set is passed on as
        // null rather than replaced by an empty set.
        context.set(FIELD_RESERVED_FUNCTION_NAMES, reservedNames);
        context.set(FIELD_MODULE_NAMES, modulesNames);
        context.set(FIELD_CODE, code);
        // Key name must match what FunctionDialog injects; the value may be null when nothing is
        // selected.
        context.set("default.module", getSelectedModule(aseService));
        context.set("editable", true);
        // Null for Function.class shadows any Function in the parent context, so the dialog opens
        // for a new function rather than editing one.
        context.set(Function.class, null);

        // Injection reads from the child context, so the values set above are visible only to this
        // dialog.
        return ContextInjectionFactory.make(FunctionDialog.class, context);
    }

    /**
     * Get the current selected module.
     *
     * @param aseService the IASEService
     * @return the selected module; otherwise null
     */
    private String getSelectedModule(IASEService aseService) {
        // Precedence: selected module first, then the selected function's category, then the
        // selected binding's module; null if none is selected.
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
     * Checks if the function dialog instance is valid.
     *
     * @param functionDialog the function dialog
     * @return True if it is valid; otherwise false
     */
    private static boolean validFunctionDialog(FunctionDialog functionDialog) {
        // Null is the cancel marker from executeCreateFunctionDialog.
        if (functionDialog != null) {
            return true;
        }

        return false;
    }
}
