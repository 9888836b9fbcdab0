/*
 * Base for tree parts that list scripts by category; subclasses supply the input map (category to
 * a list of scripts or module bindings), the current selection, the paste command id and the popup
 * menu id. setInput rebuilds the tree from getInput while keeping the expanded categories, matched
 * by file, and the selection across the reload. The preserved field also works as a flag that
 * mutes the selection listener while the selection is restored. User selections reach the subclass
 * through select, and double-clicking while a script is selected runs the subclass's paste
 * command.
 */
package brilato.ase.gui.part;

import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.part.provider.ScriptsContentProvider;
import brilato.ase.gui.part.provider.ScriptsLabelProvider;
import brilato.ase.service.IASEService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public abstract class ScriptsPart {

  private Composite parent;
  private TreeViewer viewer;

  /**
   * Non-null only inside setInput, between preserving and recovering the selection.
   */
  private Object preserved;
  /**
   * Tree elements that were expanded before the last input change; they are read back as
   * categories.
   */
  private Object[] expandedElements;

  @Inject protected IASEService aseService;

  @Inject private EHandlerService handlerService;
  @Inject private ECommandService commandService;

  @Inject private ScriptsLabelProvider scriptsLabelProvider;
  @Inject private ScriptsContentProvider scriptsContentProvider;

  @Inject private EMenuService menuService;

  @PostConstruct
  public void createControls(Composite parent) {
    this.parent = parent;
    // Starts null so that selection changes are forwarded to select from the first one.
    preserved = null;

    GridLayoutFactory.fillDefaults().applyTo(parent);

    createScriptsViewer();
    setInput();
    // Applies the subclass's current selection once the first input is loaded.
    setSelection();
  }

  private void createScriptsViewer() {
    viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);

    viewer.setLabelProvider(scriptsLabelProvider);
    viewer.setContentProvider(scriptsContentProvider);

    setScriptsViewerDesign();
    setScriptsViewerSelectionListener();
    setScriptsDoubleClickListener();

    registerContextMenu();

    ColumnViewerToolTipSupport.enableFor(viewer);
  }

  private void setScriptsViewerDesign() {
    Tree tree = viewer.getTree();

    GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);

    tree.setLinesVisible(true);
  }

  private void setScriptsViewerSelectionListener() {
    viewer.addSelectionChangedListener(e -> {
      // Selection changes caused by restoring the preserved selection are not forwarded
      if (preserved == null) {
        // The cast relies on the tree viewer reporting a StructuredSelection; an empty selection
        // forwards null.
        select(((StructuredSelection) e.getSelection()).getFirstElement());
      }
    });
  }

  protected abstract void select(Object selection);

  private void setScriptsDoubleClickListener() {
    viewer.addDoubleClickListener(event -> {
      // Checks the subclass's selection rather than the clicked item, so nothing is pasted for
      // categories or module bindings.
      if (getSelection() instanceof IScript)
        pasteScriptInConsole();
    });
  }

  private void pasteScriptInConsole() {
    ParameterizedCommand command =
        commandService.createCommand(getPasteCommandId(), null);
    handlerService.executeHandler(command);
  }

  protected abstract String getPasteCommandId();

  private void registerContextMenu() {
    menuService.registerContextMenu(viewer.getControl(), getPopupMenuId());
  }

  protected abstract String getPopupMenuId();

  protected void setInput() {
    if (availableViewer()) {
      Map<ICategory, List<Object>> input = getInput();

      preserveExpandedElements();
      // Runs before the new input is set, so it decides from the new map whether the current
      // selection still exists.
      preserveSelection(input, getSelection());

      viewer.setInput(input);
      viewer.refresh();

      recoverSelection();
      recoverExpandedElements();
    }
  }

  private boolean availableViewer() {
    if ((viewer != null) && !viewer.getTree().isDisposed()) {
      return true;
    } else {
      return false;
    }
  }

  private void preserveExpandedElements() {
    expandedElements = viewer.getExpandedElements();
  }

  private void preserveSelection(Map<ICategory, List<Object>> input, Object selection) {
    preserved = getObjectToPreserve(input, selection);
  }

  /**
   * A category is kept only if it is a key of the new map; a script or module binding only if some
   * category's list contains it, compared with equals. Example: a script moved to another category
   * is still kept, while one dropped from every list gives null and no restore. Any other kind of
   * selection gives null.
   */
  private Object getObjectToPreserve(Map<ICategory, List<Object>> input, Object selection) {
    if (selection instanceof ICategory) {
      if (input.containsKey(selection)) {
        return selection;
      }
    } else if (selection instanceof IScript || selection instanceof ModuleBinding) {
      for (List<Object> elements : input.values()) {
        if (elements.contains(selection)) {
          return selection;
        }
      }
    }

    return null;
  }

  protected abstract Map<ICategory, List<Object>> getInput();

  private void recoverSelection() {
    if (preserved != null) {
      // Re-applies the subclass's selection before preserved is cleared, so the listener sees
      // preserved still set and does not forward this change to select.
      viewer.setSelection(new StructuredSelection(getSelection()));
      preserved = null;
    }
  }

  private void recoverExpandedElements() {
    if (expandedElements != null) {
      // Re-expand the categories of the new input that match the previously expanded files
      Arrays.stream(expandedElements).map(element -> (ICategory) element).map(ICategory::getFile)
          .map(this::getCategory).filter(element -> element != null)
          .forEach(element -> viewer.expandToLevel(element, TreeViewer.ALL_LEVELS));
    }
  }

  /**
   * Linear search over the current input's keys; returns the first category with that file, or
   * null when there is no input or no match.
   */
  private ICategory getCategory(String file) {
    Object input = viewer.getInput();

    if (input != null) {
      Set<ICategory> categories = ((Map<ICategory, List<Object>>) input).keySet();

      for (ICategory category : categories) {
        if (file.equals(category.getFile())) {
          return category;
        }
      }
    }

    return null;
  }

  protected void setSelection() {
    if (availableViewer()) {
      setSelection(getSelection());
    }
  }

  protected abstract Object getSelection();

  private void setSelection(Object newSelection) {
    Object currentSelection = ((StructuredSelection) viewer.getSelection()).getFirstElement();

    // Compares by identity: a different object, even an equal one, is applied, and null clears the
    // selection; when the same object is already selected, only a refresh is done so its labels
    // update.
    if (currentSelection != newSelection) {
      viewer.setSelection(newSelection == null ? new StructuredSelection() : new StructuredSelection(
          newSelection));
    } else {
      viewer.refresh();
    }
  }
}
