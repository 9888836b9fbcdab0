/*
 * Gathers the names the function dialog checks against: the names of the functions already stored,
 * which are reserved, and the names of the modules a function can belong to. Both sets are copies
 * of the service's map keys, so the dialog cannot change the maps through them.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a function through the function dialog and store it.
 *
 */
public class NewFunction extends ScriptDialogCommand {

    public static final String ID = "brilato.ase.command.new_function";

    public NewFunction() {
        this("brilato.ase.gui.command.new_function", false);
    }

    /**
     * EditFunction calls this with its own dialog command and true, so the same parameters serve
     * both editing and creating.
     */
    protected NewFunction(final String dialogCommandId, final boolean edit) {
        super(dialogCommandId, edit);
    }

    @Override
    protected Map<String, Object> getParameters(final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("reserved.function.names", names(aseService.getFunctions()));
        parameters.put("module.names", names(aseService.getModules()));
        return parameters;
    }
}
