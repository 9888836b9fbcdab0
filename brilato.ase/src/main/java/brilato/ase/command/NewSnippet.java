/*
 * Passes the snippet dialog the stored snippet names as reserved and the repository names a
 * snippet can be filed under, each a copy of the service's map keys.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import java.util.HashMap;
import java.util.Map;

/**
 * Create a snippet through the snippet dialog and store it.
 *
 */
public class NewSnippet extends ScriptDialogCommand {

    public static final String ID = "brilato.ase.command.new_snippet";

    public NewSnippet() {
        this("brilato.ase.gui.command.new_snippet", false);
    }

    /**
     * EditSnippet passes true here; SaveAsSnippet passes false, so it creates a snippet from its
     * own dialog command.
     */
    protected NewSnippet(final String dialogCommandId, final boolean edit) {
        super(dialogCommandId, edit);
    }

    @Override
    protected Map<String, Object> getParameters(final IASEService aseService) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("reserved.snippet.names", names(aseService.getSnippets()));
        parameters.put("repository.names", names(aseService.getRepositories()));
        return parameters;
    }
}
