/*
 * Passes the module binding dialog the module binding names already used, as reserved, and the
 * module names a binding can run. Both sets are copies of the service's map keys, built on each
 * execution, so they match what the service holds when the dialog opens.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a module binding through the module binding dialog and store it.
 *
 */
public class NewModuleBinding extends ScriptDialogCommand {

    public static final String ID = "brilato.ase.command.new_module_binding";

    public NewModuleBinding() {
        this("brilato.ase.gui.command.new_module_binding", false);
    }

    /**
     * EditModuleBinding calls this with its own dialog command and true.
     */
    protected NewModuleBinding(final String dialogCommandId, final boolean edit) {
        super(dialogCommandId, edit);
    }

    @Override
    protected Map<String, Object> getParameters(final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("reserved.module.binding.names", names(aseService.getModuleBindings()));
        parameters.put("module.names", names(aseService.getModules()));
        return parameters;
    }
}
