package brilato.ase.gui.command;

import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.ase.gui.dialog.SnippetDialog;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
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
 * This class represents a command that creates a <code>Snippet</code> instance
 * from the editor loading up a parametrized snippet dialog that let user
 * categorize and write a description for the new instance.
 */
public class SaveAsSnippet {

	/** The <code>SaveAsSnippet</code> command identifier. */
	public static final String ID = "brilato.ase.gui.command.save_as_snippet";

	/**
	 * The parameter name of the reserved snippet names for the
	 * <code>SnippetDialog</code>.
	 */
	public static final String FIELD_RESERVED_SNIPPET_NAMES = "reserved.snippet.names";

	/**
	 * The parameter name of the repository names for the <code>SnippetDialog</code>.
	 */
	public static final String FIELD_REPOSITORY_NAMES = "repository.names";

	/** The parameter name of the code for the <code>SnippetDialog</code>. */
	public static final String FIELD_CODE = "code";

	private Logger logger;
	/**
	 * These three fields carry execute's inputs into generateDialogElements, so they must be
	 * assigned before the dialog is built.
	 */
	private Set<String> reservedNames;
	private Set<String> repositoryNames;
	private String code;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private ECommandService commandService;

	@Inject
	@Translation
	private Messages messages;

	/**
	 * Injects logger using provided <code>ILoggerProvider</code>.
	 * 
	 * @param loggerProvider
	 *            the logger provider.
	 */
	@Inject
	public void instantiateLogger(ILoggerProvider loggerProvider) {
		logger = loggerProvider.getClassLogger(getClass());
	}

	/**
	 * Executes a dialog in the active workbench window for user to provide a name,
	 * category and description for creating a new <code>Snippet</code> instance,
	 * using the current code of the editor. If the dialog is confirmed it returns
	 * the snippet of the dialog. Otherwise, if the dialog has been cancelled,
	 * returns null.
	 * 
	 * @param context
	 *            the eclipse context to create and dispose a new child context to
	 *            populate and execute the dialog.
	 * @param aseService
	 *            the <code>IASEService</code> instance.
	 * @param shell
	 *            the active workbench window shell.
	 * @param reservedNames
	 *            the names that cannot be selected as snippet name.
	 * @param repositoryNames
	 *            the repository names offered by the dialog.
	 * @return a new <code>Snippet</code> instance if it has been created, or null
	 *         if dialog has been canceled.
	 */
	@Execute
	public Snippet execute(IEclipseContext context, IASEService aseService, @Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named(FIELD_RESERVED_SNIPPET_NAMES) Set<String> reservedNames,
			@Named(FIELD_REPOSITORY_NAMES) Set<String> repositoryNames) {
		logger.info(messages.command_executed, ID);
		this.reservedNames = reservedNames;
		this.repositoryNames = repositoryNames;
		// The editor text is read once, before the dialog opens, so edits made while it is open
		// are not captured.
		code = readEditor();
		SnippetDialog snippetDialog = executeCreateSnippetDialog(context, aseService, shell);
		// A cancelled dialog arrives here as null, so the method returns null instead of a
		// snippet.
		return validSnippetDialog(snippetDialog) ? snippetDialog.getSnippet() : null;
	}

	private String readEditor() {
		ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.read_editor", null);
		return (String) handlerService.executeHandler(command);
	}

	private SnippetDialog executeCreateSnippetDialog(IEclipseContext context, IASEService aseService, Shell shell) {
		// A child context keeps the dialog parameters out of the caller's context; it is disposed
		// once the dialog closes.
		IEclipseContext dialogContext = context.createChild();
		SnippetDialog snippetDialog = generateDialogElements(dialogContext, aseService);
		// open() blocks until the dialog closes; any result other than OK is treated as a cancel.
		snippetDialog = snippetDialog.open() == Window.OK ? snippetDialog : null;
		dialogContext.dispose();
		return snippetDialog;
	}

	private SnippetDialog generateDialogElements(IEclipseContext context, IASEService aseService) {
		context.set(FIELD_RESERVED_SNIPPET_NAMES, reservedNames);
		context.set(FIELD_REPOSITORY_NAMES, repositoryNames);
		context.set(FIELD_CODE, code);
		// The default repository is the selected repository's name, falling back to the selected
		// snippet's category, or null if neither is selected.
		context.set("default.repository", getSelectedRepository(aseService));
		context.set("editable", true);
		// Explicitly setting the Snippet to null in this child context shadows any Snippet
		// inherited from the parent, so the dialog opens with no existing snippet.
		context.set(Snippet.class, null);
		// The dialog is created by injection from this context, so the keys set above must match
		// the names it asks for.
		return ContextInjectionFactory.make(SnippetDialog.class, context);
	}

	private String getSelectedRepository(IASEService aseService) {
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
	 * True for any non-null dialog; cancellation has already been turned into null by
	 * executeCreateSnippetDialog.
	 */
	private static boolean validSnippetDialog(SnippetDialog snippetDialog) {
		if (snippetDialog != null) {
			return true;
		}
		return false;
	}
}
