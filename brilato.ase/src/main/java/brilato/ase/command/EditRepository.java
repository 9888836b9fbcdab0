package brilato.ase.command;

import brilato.ase.service.IASEService;

/**
 * Edit the selected repository through the repository dialog and store the changes.
 *
 */
public class EditRepository extends NewRepository {

    public static final String ID = "brilato.ase.command.edit_repository";

    public EditRepository() {
        super("brilato.ase.gui.command.edit_repository", true);
    }

    @Override
    protected Object getSelected(final IASEService aseService) {
        return aseService.getSelectedRepository();
    }
}
