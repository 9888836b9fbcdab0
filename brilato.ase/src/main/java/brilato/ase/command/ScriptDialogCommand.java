package brilato.ase.command;

import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.ModuleBinding;
import brilato.ase.service.IASEService;

import java.io.File;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Base of the core commands that create or edit a stored script through a dialog command of the
 * GUI: it gathers from the service the names that the dialog checks against, runs the dialog
 * command with the selected item in its context, and saves what the dialog returns. A preloaded
 * item, whose file is not on disk, opens read-only, so nothing comes back to save.
 *
 */
public abstract class ScriptDialogCommand {

    protected static final String FIELD_EDITABLE = "editable";

    private final String dialogCommandId;
    private final boolean edit;

    /**
     * @param dialogCommandId the GUI command that opens the dialog
     * @param edit true when the dialog edits the selected item, false when it creates one
     */
    protected ScriptDialogCommand(final String dialogCommandId, final boolean edit) {
        this.dialogCommandId = dialogCommandId;
        this.edit = edit;
    }

    @CanExecute
    public boolean canExecute(final IASEService aseService) {
        // Create commands can always run. Edit commands run only while an item of their kind is
        // selected.
        return !this.edit || this.getSelected(aseService) != null;
    }

    @Execute
    public void execute(final IEclipseContext context, final IASEService aseService,
            final ECommandService commandService) {
        final Map<String, Object> parameters = this.getParameters(aseService);
        final IEclipseContext dialogContext = context.createChild();
        // Create commands pass no item, so the dialog context holds none and the editable flag is
        // left out.
        final Object selected = this.edit ? this.getSelected(aseService) : null;
        if (selected != null) {
            // Anything selected that is neither an IScript nor an ICategory is taken as a
            // ModuleBinding; any other type fails the cast.
            final String file = selected instanceof IScript ? ((IScript) selected).getFile()
                : selected instanceof ICategory ? ((ICategory) selected).getFile()
                    : ((ModuleBinding) selected).getFile();
            // A preloaded item's file is a resource URL rather than a path on disk, so this is
            // false and the dialog opens read-only.
            parameters.put(FIELD_EDITABLE, new File(file).exists());
            // The dialog handler finds the item in the child context under its class name; the
            // parent context is left untouched.
            dialogContext.set(selected.getClass().getName(), selected);
        }
        final ParameterizedCommand command = commandService.createCommand(this.dialogCommandId, parameters);
        final Object result = dialogContext.get(EHandlerService.class).executeHandler(command);
        dialogContext.dispose();
        // A null result means there is nothing to store, as with a read-only dialog.
        if (result != null) {
            aseService.save(result);
        }
    }

    /**
     * The names the dialog takes, each a set of strings.
     */
    protected abstract Map<String, Object> getParameters(IASEService aseService);

    /**
     * The item an edit command edits; commands that create an item keep this null.
     */
    protected Object getSelected(final IASEService aseService) {
        return null;
    }

    /**
     * A copy of the keys, so the dialog cannot change the service's maps.
     */
    protected static HashSet<String> names(final Map<String, ?> items) {
        return new HashSet<>(items.keySet());
    }
}
