package brilato.ase.gui.command;

import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.ase.gui.dialog.SnippetDialog;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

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
 * New snippet command.
 *
 */
public class NewSnippet {
    public static final String ID = "brilato.ase.gui.command.new_snippet";

    /**
     * Context keys shared by the injected execute parameters and the dialog's child context;
     * FIELD_CODE has the same value as in NewFunction.
     */
    public static final String FIELD_RESERVED_SNIPPET_NAMES = "reserved.snippet.names";
    public static final String FIELD_REPOSITORY_NAMES = "repository.names";
    public static final String FIELD_CODE = "code";

    private Logger logger;

    private Set<String> reservedNames;
    private Set<String> repositoryNames;
    private String code;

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
     * @param aseService the IASEService
     * @param shell the currently active Shell
     * @param reservedNames the reserved snippet names
     * @param repositoryNames the repository names
     * @param code the code for the snippet
     * @return the snippet created, if there's one; other null
     */
    @Execute
    public Snippet execute(
            IEclipseContext context,
            IASEService aseService,
            @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Optional @Named(FIELD_RESERVED_SNIPPET_NAMES) Set<String> reservedNames,
            @Named(FIELD_REPOSITORY_NAMES) Set<String> repositoryNames,
            @Optional @Named(FIELD_CODE) String code
    ) {
        logger.info(messages.command_executed, ID);

        // Kept in fields to reach generateDialogElements; each run overwrites them.
        this.reservedNames = reservedNames;
        this.repositoryNames = repositoryNames;
        this.code = code;

        SnippetDialog snippetDialog = executeCreateSnippetDialog(context, aseService, shell);

        // Null return means the dialog was cancelled.
        return validSnippetDialog(snippetDialog) ? snippetDialog.getSnippet() : null;
    }

    /**
     * Execute the "New snippet dialog".
     *
     * @param context the Eclipse's context
     * @param aseService the IASEService
     * @param shell the currently active Shell
     * @return the snippet dialog if it is valid; otherwise null
     */
    private SnippetDialog executeCreateSnippetDialog(IEclipseContext context, IASEService aseService, Shell shell) {
        // Child context holding the dialog's initial values.
        IEclipseContext dialogContext = context.createChild();

        // Set initial values and make dialog.
        SnippetDialog snippetDialog = generateDialogElements(dialogContext, aseService);

        // Open dialog.
        snippetDialog = (snippetDialog.open() == Window.OK) ? snippetDialog : null;

        // Dispose the child context once the dialog is closed.
        dialogContext.dispose();

        return snippetDialog;
    }

    /**
     * Generates the dialog using Eclipse's context system.
     *
     * @param context the Eclipse's context
     * @param aseService the IASEService
     * @return the snippet dialog
     */
    private SnippetDialog generateDialogElements(IEclipseContext context, IASEService aseService) {
        // A missing optional reserved-names set is passed on as null, unlike NewRepository, which
        // substitutes an empty set.
        context.set(FIELD_RESERVED_SNIPPET_NAMES, reservedNames);
        context.set(FIELD_REPOSITORY_NAMES, repositoryNames);
        context.set(FIELD_CODE, code);
        // Key name must match what SnippetDialog injects; null when neither a repository nor a
        // snippet is selected.
        context.set("default.repository", getSelectedRepository(aseService));
        context.set("editable", true);
        // Null for Snippet.class shadows any Snippet from the parent context, so the dialog
        // creates a new one.
        context.set(Snippet.class, null);

        return ContextInjectionFactory.make(SnippetDialog.class, context);
    }

    /**
     * Get the current selected repository.
     *
     * @param aseService the IASEService
     * @return the selected repository; otherwise null
     */
    private String getSelectedRepository(IASEService aseService) {
        // Precedence: selected repository first, then the selected snippet's category; null
        // otherwise.
        Repository repository = aseService.getSelectedRepository();

        if (repository != null) {
            return repository.getName();
        }

        Snippet snippet = aseService.getSelectedSnippet();

        if (snippet != null) {
            return snippet.getCategory();
        }

        return null;
    }

    /**
     * Checks if the snippet dialog instance is valid.
     *
     * @param snippetDialog the snippet dialog
     * @return True if it is valid; otherwise false
     */
    private static boolean validSnippetDialog(SnippetDialog snippetDialog) {
        // Null is the cancel marker from executeCreateSnippetDialog.
        if (snippetDialog != null) {
            return true;
        }

        return false;
    }
}
