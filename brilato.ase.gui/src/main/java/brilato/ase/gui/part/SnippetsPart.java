/*
 * Supplies the data of the tree that ScriptsPart draws. getInput lists each repository with the
 * snippets whose category equals its name, getSelection picks what to restore, and select mirrors
 * a user choice into the service and the context. Both code events rebuild the input before
 * restoring the selection, so the selection lands on the new tree.
 */
package brilato.ase.gui.part;

import brilato.ase.ICategory;
import brilato.ase.Snippet;
import brilato.ase.gui.command.PasteSnippet;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

/**
 * Tree of the repositories and their snippets. The selected snippet is also put into the part's
 * context, where the paste and replace commands of its popup menu find it.
 */
public class SnippetsPart extends ScriptsPart {

  public static final String ID = "brilato.ase.snippets.part";

  /**
   * Built from ID, giving brilato.ase.snippets.part.popupmenu.tree.
   */
  private static final String POPUP_MENU_ID = ID + ".popupmenu.tree";

  @Inject
  private IEclipseContext context;

  @Override
  protected void select(Object selection) {
    aseService.selectInSnippets(selection);
    // Choosing a repository clears the context value, so the paste and replace commands find no
    // snippet.
    context.set(Snippet.class, selection instanceof Snippet ? (Snippet) selection : null);
  }

  /**
   * The restored selection may be an edited copy, which the tree selects without forwarding it.
   */
  @Override
  protected void setSelection() {
    super.setSelection();
    // Takes the snippet from the service, not the tree, once the tree's selection is restored.
    context.set(Snippet.class, aseService.getSelectedSnippet());
  }

  @Override
  protected String getPasteCommandId() {
    return PasteSnippet.ID;
  }

  @Override
  protected String getPopupMenuId() {
    return POPUP_MENU_ID;
  }

  @Override
  protected Map<ICategory, List<Object>> getInput() {
    Map<ICategory, List<Object>> input = new LinkedHashMap<>();
    // Repositories in name order, each with its snippets sorted by name; a repository without
    // snippets gets an empty list, and a snippet naming no repository is left out.
    aseService.getRepositories().values().stream().sorted(Comparator.comparing(ICategory::getName))
        .forEach(repository -> input.put(repository, aseService.getSnippets().values().stream()
            .filter(snippet -> repository.getName().equals(snippet.getCategory()))
            .sorted(Comparator.comparing(Snippet::getName)).collect(Collectors.toList())));
    return input;
  }

  @Override
  protected Object getSelection() {
    Snippet snippet = aseService.getSelectedSnippet();
    // A selected snippet wins over its repository; the result is null when neither is selected.
    return snippet != null ? snippet : aseService.getSelectedRepository();
  }

  @Inject
  @Optional
  private void subscribeTopicRepositoryCode(@UIEventTopic("ASE/REPOSITORY/CODE") Map<String, String> event) {
    setInput();
    setSelection();
  }

  @Inject
  @Optional
  private void subscribeTopicSnippetCode(@UIEventTopic("ASE/SNIPPET/CODE") Map<String, String> event) {
    setInput();
    setSelection();
  }
}
