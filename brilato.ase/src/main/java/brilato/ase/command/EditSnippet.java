package brilato.ase.command;

import brilato.ase.service.IASEService;

/**
 * Edit the selected snippet through the snippet dialog and store the changes.
 *
 */
public class EditSnippet extends NewSnippet {

    public static final String ID = "brilato.ase.command.edit_snippet";

    public EditSnippet() {
        super("brilato.ase.gui.command.edit_snippet", true);
    }

    @Override
    protected Object getSelected(final IASEService aseService) {
        return aseService.getSelectedSnippet();
    }
}
