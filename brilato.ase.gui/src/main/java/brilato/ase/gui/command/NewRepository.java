package brilato.ase.gui.command;

import brilato.ase.Repository;
import brilato.ase.gui.dialog.RepositoryDialog;
import brilato.ase.gui.l10n.Messages;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * New repository command.
 *
 */
public class NewRepository {
    public static final String ID = "brilato.ase.gui.command.new_repository";

    /**
     * Context key shared by the injected execute parameter and the dialog's child context.
     */
    public static final String FIELD_RESERVED_REPOSITORY_NAMES = "reserved.repository.names";

    private Logger logger;

    private Set<String> reservedNames;

    @Inject
    @Translation
    private Messages messages;

    /**
     * The instantiateLogger(ILoggerProvider) method is used to instantiate and
     * inject the logger to the command.
     *
     * @param loggerProvider the logger provider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    /**
     * The execute() method of the command.
     *
     * @param context the Eclipse's context
     * @param shell the currently active Shell
     * @param reservedNames the reserved repository names
     * @return the repository created, if there's one; other null
     */
    @Execute
    public Repository execute(
            IEclipseContext context,
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(FIELD_RESERVED_REPOSITORY_NAMES) Set<String> reservedNames) {
        logger.info(messages.command_executed, ID);

        // Kept in a field to reach generateDialogElements; each run overwrites it.
        this.reservedNames = reservedNames;

        RepositoryDialog repositoryDialog = executeCreateRepositoryDialog(context, shell);

        // Null return means the dialog was cancelled.
        return validRepositoryDialog(repositoryDialog) ? repositoryDialog.getRepository() : null;
    }

    /**
     * Execute the "New repository dialog".
     *
     * @param context the Eclipse's context
     * @param shell the currently active Shell
     * @return the repository dialog if it is valid; otherwise null
     */
    private RepositoryDialog executeCreateRepositoryDialog(IEclipseContext context, Shell shell) {
        // Child context holding the dialog's initial values.
        IEclipseContext dialogContext = context.createChild();

        // Set initial values and make dialog.
        RepositoryDialog repositoryDialog = generateDialogElements(dialogContext);

        // Open dialog.
        repositoryDialog = (repositoryDialog.open() == Window.OK) ? repositoryDialog : null;

        // Dispose the child context once the dialog is closed.
        dialogContext.dispose();

        return repositoryDialog;
    }

    /**
     * Generates the dialog using Eclipse's context system.
     *
     * @param context the Eclipse's context
     * @return the repository dialog
     */
    private RepositoryDialog generateDialogElements(IEclipseContext context) {
        // A missing optional set becomes an empty HashSet so the dialog always receives a non-null
        // collection.
        context.set(FIELD_RESERVED_REPOSITORY_NAMES, reservedNames != null ? reservedNames : new HashSet<>());
        context.set("editable", true);
        // Null for Repository.class shadows any Repository from the parent context, so the dialog
        // creates rather than edits.
        context.set(Repository.class, null);

        // Built from the child context, which is disposed after the dialog closes.
        return ContextInjectionFactory.make(RepositoryDialog.class, context);
    }

    /**
     * Checks if the repository dialog instance is valid.
     *
     * @param repositoryDialog the repository dialog
     * @return True if it is valid; otherwise false
     */
    private static boolean validRepositoryDialog(RepositoryDialog repositoryDialog) {
        // Null is the cancel marker from executeCreateRepositoryDialog.
        if (repositoryDialog != null) {
            return true;
        }

        return false;
    }
}
