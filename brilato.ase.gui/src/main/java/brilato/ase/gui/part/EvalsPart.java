/*
 * Lists the ASE service's evals in a single headerless table column inside an e4 part.
 * createControls builds the viewer, label provider, double-click paste command and popup menu, and
 * then loads the evals. Each ASE/EVAL/NEW event reloads the table. Around each reload, the current
 * selection is looked up in the new map by timestamp and reselected, so the user's choice survives
 * the refresh.
 */
package brilato.ase.gui.part;

import brilato.ase.RunnableScript;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.provider.EvalLabelProvider;
import brilato.ase.gui.part.provider.EvalsContentProvider;
import brilato.ase.service.IASEService;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EvalsPart {

  public static final String ID = "brilato.ase.evals.part";
  public static final String PLUGIN_ID = "brilato.ase.gui";

  private static final String POPUP_MENU_ID = "brilato.ase.evals.part.popupmenu.table";
  private Composite parent;
  private TableViewer viewer;
  private TableColumnLayout tableLayout;
  /**
   * The eval to reselect after the next reload; it is taken from the new input map, not the old
   * selection.
   */
  private RunnableScript preserved;

  @Inject
  private EHandlerService handlerService;

  @Inject
  private ECommandService commandService;

  @Inject
  private EvalsContentProvider evalsContentProvider;

  @Inject
  private EvalLabelProvider evalLabelProvider;

  @Inject
  private EMenuService menuService;

  @Inject
  private IASEService aseService;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  @Translation
  private Icons icons;

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @PostConstruct
  public void createControls(Composite parent) {
    this.parent = parent;
    tableLayout = new TableColumnLayout();
    parent.setLayout(tableLayout);
    createEvalsViewer();
    setInput();
  }

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Private Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  private void createEvalsViewer() {
    viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
    createEvalsViewerColumns();
    setEvalsViewerDesign();
    setEvalsDoubleClickListener();
    viewer.setContentProvider(evalsContentProvider);
    registerContextMenu();
    ColumnViewerToolTipSupport.enableFor(viewer);
  }

  private void createEvalsViewerColumns() {
    TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
    TableColumn tableColumn = tableViewerColumn.getColumn();
    // Resizing is disabled; the table layout alone sets the width.
    tableColumn.setResizable(false);
    tableViewerColumn.setLabelProvider(evalLabelProvider);
  }

  private void setEvalsViewerDesign() {
    Table table = viewer.getTable();
    // Only grid lines are enabled; the header stays hidden since the column has no title.
    table.setLinesVisible(true);
  }

  private void setEvalsDoubleClickListener() {
    viewer.addDoubleClickListener(event -> pasteEvalInConsole());
  }

  private void pasteEvalInConsole() {
    ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.paste_eval", null);
    handlerService.executeHandler(command);
  }

  private void registerContextMenu() {
    menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
  }

  private void setInput() {
    if (availableViewer()) {
      // The selection is read before the new input replaces the viewer's elements, and the
      // matching object from the new map is reselected afterwards, so the same eval stays selected
      // even when the map holds new instances.
      Map<Long, RunnableScript> input = aseService.getEvals();
      preserveSelection(input, getEval());
      viewer.setInput(input);
      layoutTableColumns();
      recoverSelection();
    }
  }

  private boolean availableViewer() {
    if (viewer != null && !viewer.getTable().isDisposed()) {
      return true;
    }
    return false;
  }

  private void preserveSelection(Map<Long, RunnableScript> input, RunnableScript selection) {
    preserved = getEvalToPreserve(input, selection);
  }

  private RunnableScript getEvalToPreserve(Map<Long, RunnableScript> input, RunnableScript selection) {
    // The selected eval's timestamp is the map key; if that timestamp is no longer a key, get
    // returns null and no selection is restored.
    return selection != null ? input.get(selection.getTimeStamp()) : null;
  }

  private void layoutTableColumns() {
    TableColumn[] columns = viewer.getTable().getColumns();
    Arrays.stream(columns).forEach(TableColumn::pack);
    // Weight 100 with minimum 0 makes the only column fill the whole table width.
    tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
  }

  private void recoverSelection() {
    if (preserved != null) {
      viewer.setSelection(new StructuredSelection(preserved));
      // Cleared after use so no eval is held between reloads.
      preserved = null;
    }
  }

  @Inject
  @Optional
  private void subscribeTopicEvalNew(@UIEventTopic("ASE/EVAL/NEW") Map<String, String> event) {
    setInput();
  }

  public RunnableScript getEval() {
    // Returns the first selected element, or null when nothing is selected or the viewer is gone;
    // setInput also uses it to capture the selection before reloading.
    return availableViewer() ? (RunnableScript) viewer.getStructuredSelection().getFirstElement() : null;
  }

}
