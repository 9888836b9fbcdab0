/*
 * Handler that opens a modal dialog for creating or editing a Snippet and returns the confirmed
 * snippet, or null. execute copies its arguments, including the repository names to choose from,
 * into fields, then generateDialogElements places them in a child of the calling context. The
 * injector builds the dialog from that child. The child context is disposed as soon as the dialog
 * closes, and the snippet is taken from the dialog only after OK.
 */
package brilato.ase.gui.command;

import brilato.ase.Snippet;
import brilato.ase.gui.dialog.SnippetDialog;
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

public class EditSnippet {

  public static final String ID = "brilato.ase.gui.command.edit_snippet";
  public static final String FIELD_RESERVED_SNIPPET_NAMES = "reserved.snippet.names";
  public static final String FIELD_REPOSITORY_NAMES = "repository.names";
  public static final String FIELD_EDITABLE = "editable";
  
  private Logger logger;
  /**
   * Per-call holders read by generateDialogElements; every execution overwrites them.
   */
  private Set<String> reservedNames;
  private Set<String> repositoryNames;
  private Snippet snippet;
  private Boolean editable;
  
  @Inject
  @Translation
  private Messages messages;
  
  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(this.getClass());
  }

  /**
   * reservedNames and editable are optional and may be null; repositoryNames and the Snippet must
   * be resolvable for the method to run.
   */
  @Execute
  public Snippet execute(final IEclipseContext context, @Named(IServiceConstants.ACTIVE_SHELL) final Shell shell,
      @Optional @Named(FIELD_RESERVED_SNIPPET_NAMES) final Set<String> reservedNames, @Named(FIELD_REPOSITORY_NAMES) final Set<String> repositoryNames,
      @Optional @Named(FIELD_EDITABLE) final Boolean editable, final Snippet snippet) {
    this.logger.info(this.messages.command_executed, ID);
    this.reservedNames = reservedNames;
    this.repositoryNames = repositoryNames;
    this.snippet = snippet;
    this.editable = editable;
    final SnippetDialog snippetDialog = this.executeCreateSnippetDialog(context, shell);
    return EditSnippet.validSnippetDialog(snippetDialog) ? snippetDialog.getSnippet() : null;
  }

  private SnippetDialog executeCreateSnippetDialog(final IEclipseContext context, final Shell shell) {
    final IEclipseContext dialogContext = context.createChild();
    SnippetDialog snippetDialog = this.generateDialogElements(dialogContext);
    // A return code other than Window.OK, such as cancel, replaces the dialog with null.
    snippetDialog = snippetDialog.open() == Window.OK ? snippetDialog : null;
    dialogContext.dispose();
    return snippetDialog;
  }

  private SnippetDialog generateDialogElements(final IEclipseContext context) {
    context.set(FIELD_RESERVED_SNIPPET_NAMES, this.reservedNames);
    context.set(FIELD_REPOSITORY_NAMES, this.repositoryNames);
    // An explicit null so the dialog reads no default repository, even if a parent context holds
    // one.
    context.set("default.repository", null);
    context.set(FIELD_EDITABLE, this.editable);
    context.set(Snippet.class, this.snippet);
    return ContextInjectionFactory.make(SnippetDialog.class, context);
  }

  /**
   * True only when the dialog was confirmed, because unconfirmed dialogs arrive here as null.
   */
  private static boolean validSnippetDialog(final SnippetDialog snippetDialog) {
    if (snippetDialog == null) {
      return false;
    }
    return true;
  }
}
