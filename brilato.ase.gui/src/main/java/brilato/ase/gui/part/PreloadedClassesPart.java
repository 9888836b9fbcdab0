/*
 * Shows the service's preloaded classes in a single-selection tree that fills its parent, and
 * keeps the tree current. After injection, createControls builds the viewer with the injected
 * label and content providers, wires a double-click command and a context menu, and then loads the
 * input from the service. Each preloaded-classes-updated event reloads that input, and getElement
 * gives other code the first selected element.
 */
package brilato.ase.gui.part;

import brilato.ase.gui.part.provider.PreloadedClassesContentProvider;
import brilato.ase.gui.part.provider.PreloadedClassesLabelProvider;
import brilato.ase.service.IASEService;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class PreloadedClassesPart {

  public static final String ID = "brilato.ase.classes.part";
  public static final String PLUGIN_ID = "brilato.ase.gui";

  /**
   * Context menu id is derived from the part id, giving "brilato.ase.classes.part.popupmenu.table".
   */
  private static final String POPUP_MENU_ID = ID + ".popupmenu.table";

  private Composite parent;
  private TreeViewer viewer;

  @Inject private EHandlerService handlerService;
  @Inject private ECommandService commandService;

  @Inject private PreloadedClassesLabelProvider preloadedClassesLabelProvider;
  @Inject private PreloadedClassesContentProvider preloadedClassesContentProvider;

  @Inject private EMenuService menuService;

  @Inject private IASEService aseService;

  /**
   * Runs once after field injection; the parent is stored first because the viewer is then built
   * on it.
   */
  @PostConstruct
  public void createControls(Composite parent) {
    this.parent = parent;

    GridLayoutFactory.fillDefaults().applyTo(parent);

    createPreloadedClassesViewer();
    setInput();
  }

  private void createPreloadedClassesViewer() {
    viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);

    viewer.setLabelProvider(preloadedClassesLabelProvider);
    viewer.setContentProvider(preloadedClassesContentProvider);

    setPreloadedClassesViewerDesign();
    setPreloadedClassesDoubleClickListener();

    registerContextMenu();
  }

  private void setPreloadedClassesViewerDesign() {
    Tree tree = viewer.getTree();

    GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);

    tree.setLinesVisible(true);
  }

  private void setPreloadedClassesDoubleClickListener() {
    // Any double-click runs the command, whatever element is selected, even when nothing is.
    viewer.addDoubleClickListener(event -> pasteInstructionInConsole());
  }

  private void pasteInstructionInConsole() {
    // Passing null creates the command with no parameters; the handler active in the current
    // context decides what is pasted.
    ParameterizedCommand command =
        commandService.createCommand("brilato.ase.gui.command.paste_instruction", null);
    handlerService.executeHandler(command);
  }

  private void registerContextMenu() {
    menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
  }

  private void setInput() {
    viewer.setInput(aseService.getPreloadedClasses());
    // The refresh makes the tree read its content and labels from the providers again after the
    // new input is set.
    viewer.refresh();
  }

  @Inject
  @Optional
  private void subscribeTopicPreloadedClassesUpdated(@UIEventTopic("ASE/PRELOADED_CLASS/UPDATED")
  Map<String, String> event) {
    // Events can arrive before createControls has built the viewer or after the tree is disposed;
    // in both cases the update is dropped.
    if (availableViewer()) {
      setInput();
    }
  }

  private boolean availableViewer() {
    if ((viewer != null) && !viewer.getTree().isDisposed()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns null both when nothing is selected and when the viewer is not available.
   */
  public Object getElement() {
    return availableViewer() ? viewer.getStructuredSelection().getFirstElement() : null;
  }
}
