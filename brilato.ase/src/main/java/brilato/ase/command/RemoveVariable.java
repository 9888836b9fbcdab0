/*
 * Hands the command's "name" parameter to the service, which deletes that global from the script
 * scope and refreshes the variables list only when the name was there.
 */
package brilato.ase.command;

import brilato.ase.service.IASEService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Remove a global variable from the scripting core.
 *
 */
public class RemoveVariable {

    public static final String ID = "brilato.ase.command.remove_variable";

    public static final String FIELD_NAME = "name";

    @Execute
    public void execute(final IASEService aseService, @Named(FIELD_NAME) final String name) {
        aseService.removeVariable(name);
    }
}
