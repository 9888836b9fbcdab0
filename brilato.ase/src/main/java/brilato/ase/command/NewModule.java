/*
 * Passes the module dialog the names of the modules already stored as reserved; the set is a copy
 * of the service's map keys, so changing it leaves the service's map untouched.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a module through the module dialog and store it.
 *
 */
public class NewModule extends ScriptDialogCommand {

    public static final String ID = "brilato.ase.command.new_module";

    public NewModule() {
        this("brilato.ase.gui.command.new_module", false);
    }

    /**
     * EditModule calls this with its own dialog command and true, so it reuses these parameters.
     */
    protected NewModule(final String dialogCommandId, final boolean edit) {
        super(dialogCommandId, edit);
    }

    @Override
    protected Map<String, Object> getParameters(final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("reserved.module.names", names(aseService.getModules()));
        return parameters;
    }
}
