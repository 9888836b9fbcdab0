/*
 * Handler that opens a modal dialog for creating or editing a Repository and returns the
 * repository the user confirmed. The injected arguments pass through fields into a child of the
 * calling context, from which the injector builds the dialog. After the dialog closes, the child
 * context is disposed. The handler yields the dialog's repository on OK and null on any other
 * outcome.
 */
package brilato.ase.gui.command;

import brilato.ase.Repository;
import brilato.ase.gui.dialog.RepositoryDialog;
import brilato.ase.gui.l10n.Messages;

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

public class EditRepository {

  public static final String ID = "brilato.ase.gui.command.edit_repository";
  public static final String FIELD_RESERVED_REPOSITORY_NAMES = "reserved.repository.names";
  public static final String FIELD_EDITABLE = "editable";

  private Logger logger;
  /**
   * Carry the values of one execute call into generateDialogElements; they are overwritten on each
   * run.
   */
  private Set<String> reservedNames;
  private Repository repository;
  private Boolean editable;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  /**
   * reservedNames and editable may be missing and then arrive as null; the Repository is injected
   * by type and is required.
   */
  @Execute
  public Repository execute(final IEclipseContext context,
      @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
      @Optional @Named(FIELD_RESERVED_REPOSITORY_NAMES) final Set<String> reservedNames,
      @Optional @Named(FIELD_EDITABLE) final Boolean editable, final Repository repository) {
    this.logger.info(this.messages.command_executed, ID);
    this.reservedNames = reservedNames;
    this.repository = repository;
    this.editable = editable;
    final RepositoryDialog repositoryDialog =
        this.executeCreateRepositoryDialog(context, shell);
    return validRepositoryDialog(repositoryDialog)
        ? repositoryDialog.getRepository() : null;
  }

  private RepositoryDialog executeCreateRepositoryDialog(final IEclipseContext context,
      final Shell shell) {
    final IEclipseContext dialogContext = context.createChild();
    RepositoryDialog repositoryDialog = this.generateDialogElements(dialogContext);
    // open blocks until the user closes the dialog; only Window.OK keeps it, anything else gives
    // null.
    repositoryDialog = repositoryDialog.open() == Window.OK ? repositoryDialog : null;
    dialogContext.dispose();
    return repositoryDialog;
  }

  private RepositoryDialog generateDialogElements(final IEclipseContext context) {
    context.set(FIELD_RESERVED_REPOSITORY_NAMES, this.reservedNames);
    context.set(FIELD_EDITABLE, this.editable);
    // Stored under the Repository class so the dialog can receive it by type injection.
    context.set(Repository.class, this.repository);
    return ContextInjectionFactory.make(RepositoryDialog.class, context);
  }

  /**
   * Non-null means the dialog was confirmed with OK.
   */
  private static boolean
      validRepositoryDialog(final RepositoryDialog repositoryDialog) {
    if (repositoryDialog == null) {
      return false;
    }
    return true;
  }
}
