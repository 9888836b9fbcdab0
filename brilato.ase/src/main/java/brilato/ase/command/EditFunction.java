package brilato.ase.command;

import brilato.ase.service.IASEService;

/**
 * Edit the selected function through the function dialog and store the changes.
 *
 */
public class EditFunction extends NewFunction {

    public static final String ID = "brilato.ase.command.edit_function";

    public EditFunction() {
        super("brilato.ase.gui.command.edit_function", true);
    }

    @Override
    protected Object getSelected(final IASEService aseService) {
        return aseService.getSelectedFunction();
    }
}
