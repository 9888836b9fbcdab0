/*
 * Passes the repository dialog the names of the stored repositories as reserved; the set is a copy
 * of the service's map keys, taken each time the command runs.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a repository through the repository dialog and store it.
 *
 */
public class NewRepository extends ScriptDialogCommand {

    public static final String ID = "brilato.ase.command.new_repository";

    public NewRepository() {
        this("brilato.ase.gui.command.new_repository", false);
    }

    /**
     * EditRepository calls this with its own dialog command and true, so editing and creating
     * share the reserved names.
     */
    protected NewRepository(final String dialogCommandId, final boolean edit) {
        super(dialogCommandId, edit);
    }

    @Override
    protected Map<String, Object> getParameters(final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("reserved.repository.names", names(aseService.getRepositories()));
        return parameters;
    }
}
