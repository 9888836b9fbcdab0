package brilato.ase.command;

import brilato.ase.service.IASEService;

/**
 * Edit the selected module binding through the module binding dialog and store the changes.
 *
 */
public class EditModuleBinding extends NewModuleBinding {

    public static final String ID = "brilato.ase.command.edit_module_binding";

    public EditModuleBinding() {
        super("brilato.ase.gui.command.edit_module_binding", true);
    }

    @Override
    protected Object getSelected(final IASEService aseService) {
        return aseService.getSelectedModuleBinding();
    }
}
