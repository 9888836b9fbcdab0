package brilato.ase.command;

import brilato.ase.service.IASEService;

/**
 * Edit the selected module through the module dialog and store the changes.
 *
 */
public class EditModule extends NewModule {

    public static final String ID = "brilato.ase.command.edit_module";

    public EditModule() {
        super("brilato.ase.gui.command.edit_module", true);
    }

    @Override
    protected Object getSelected(final IASEService aseService) {
        return aseService.getSelectedModule();
    }
}
