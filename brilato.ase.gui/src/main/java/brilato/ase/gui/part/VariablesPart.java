/*
 * Shows the service's variables as a two-column table of name and value, with column widths fitted
 * to the content. Variable events reload the table and keep the selected variable by name. A
 * group-update event with "grouped" true defers reloads, and the one that ends the group performs
 * a single postponed reload if any was requested meanwhile. Double-click runs a paste-variable
 * command, and a context menu is registered on the table.
 */
package brilato.ase.gui.part;

import brilato.ase.Variable;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.provider.VariableNameColumnLabelProvider;
import brilato.ase.gui.part.provider.VariableValueColumnLabelProvider;
import brilato.ase.gui.part.provider.VariablesContentProvider;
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
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class VariablesPart {

  public static final String ID = "brilato.ase.variables.part";
  public static final String PLUGIN_ID = "brilato.ase.gui";

  private static final String POPUP_MENU_ID = ID + ".popupmenu.table";

  /**
   * Minimum width in pixels of the name column; ID_PADDING is added to its packed width before the
   * minimum is applied.
   */
  private static final int ID_MIN_WIDTH = 90;
  private static final int ID_PADDING = 10;

  private Composite parent;
  private TableViewer viewer;
  private TableColumnLayout tableLayout;

  /**
   * Variable from the new input to select after a reload; null when there is nothing to restore.
   */
  private Variable preserved;

  /**
   * True between the group-update event with grouped true and the one with false.
   */
  private boolean aseGroupUpdate;
  /**
   * Set when a reload was requested but skipped because a group update was running.
   */
  private boolean needRefresh;

  @Inject private EHandlerService handlerService;
  @Inject private ECommandService commandService;

  @Inject private VariablesContentProvider variablesContentProvider;
  @Inject private VariableNameColumnLabelProvider variableNameColumnLabelProvider;
  @Inject private VariableValueColumnLabelProvider variableValueColumnLabelProvider;

  @Inject private EMenuService menuService;

  @Inject private IASEService aseService;

  @Inject @Translation private Messages messages;
  @Inject @Translation private Icons icons;

  @PostConstruct
  public void createControls(Composite parent) {
    this.parent = parent;

    tableLayout = new TableColumnLayout();
    // The column layout on the parent sizes the columns from the ColumnWeightData set in
    // layoutTableColumns.
    parent.setLayout(tableLayout);

    createVariablesViewer();

    // needRefresh starts true and aseGroupUpdate false, so the setInput call below loads the table
    // at once.
    needRefresh = true;
    aseGroupUpdate = false;

    setInput();
  }

  private void createVariablesViewer() {
    viewer = new TableViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);

    createVariablesViewerColumns();
    setVariablesViewerDesign();

    setVariablesDoubleClickListener();

    viewer.setContentProvider(variablesContentProvider);

    registerContextMenu();
  }

  private void createVariablesViewerColumns() {
    createTableViewerColumn(messages.variable, icons.binding, variableNameColumnLabelProvider);
    createTableViewerColumn(messages.value, icons.value, variableValueColumnLabelProvider);
  }

  private void createTableViewerColumn(String text, String icon, ColumnLabelProvider labelProvider) {
    TableViewerColumn tableViewerColumn =
        new TableViewerColumn(viewer, SWT.LEFT);

    TableColumn tableColumn = tableViewerColumn.getColumn();
    // Users cannot resize the columns; their widths come only from layoutTableColumns.
    tableColumn.setResizable(false);
    tableColumn.setText(text);
    tableColumn.setImage(ResourceManager.getPluginImage(VariablesPart.PLUGIN_ID, icon));

    tableViewerColumn.setLabelProvider(labelProvider);
  }

  private void setVariablesViewerDesign() {
    Table table = viewer.getTable();

    table.setLinesVisible(true);
    table.setHeaderVisible(true);
  }

  private void setVariablesDoubleClickListener() {
    viewer.addDoubleClickListener(event -> pasteVariableInConsole());
  }

  private void pasteVariableInConsole() {
    ParameterizedCommand command =
        commandService.createCommand("brilato.ase.gui.command.paste_variable", null);
    handlerService.executeHandler(command);
  }

  private void registerContextMenu() {
    menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
  }

  private void setInput() {
    if (availableViewer()) {
      // While a group update is running, the refresh is postponed until it ends
      if (aseGroupUpdate) {
        needRefresh = true;
      } else {
        Map<String, Variable> input = aseService.getVariables();

        // Reads the old selection before setInput replaces the table content.
        preserveSelection(input, getVariable());

        viewer.setInput(input);

        layoutTableColumns();

        recoverSelection();

        needRefresh = false;
      }
    }
  }

  private boolean availableViewer() {
    if ((viewer != null) && !viewer.getTable().isDisposed()) {
      return true;
    } else {
      return false;
    }
  }

  private void preserveSelection(Map<String, Variable> input, Variable selection) {
    preserved = getVariableToPreserve(input, selection);
  }

  private Variable getVariableToPreserve(Map<String, Variable> input, Variable selection) {
    // Looks up the old selection by name in the new map, so a variable whose object was replaced
    // is reselected as the new instance; a name no longer present gives null and no selection is
    // restored.
    return (selection != null) ? input.get(selection.getName()) : null;
  }

  private void recoverSelection() {
    if (preserved != null) {
      viewer.setSelection(new StructuredSelection(preserved));
      preserved = null;
    }
  }

  private void layoutTableColumns() {
    TableColumn[] columns = viewer.getTable().getColumns();

    // pack sizes each column to its content so the widths can be read back below.
    Arrays.stream(columns).forEach(o -> o.pack());

    Integer[] widths = Arrays.stream(columns).map(o -> o.getWidth()).toArray(Integer[]::new);

    // The name column has weight 0, so it takes no extra space: its width is the packed width plus
    // padding, at least 90. Example: packed 60 gives max(90, 70) = 90; packed 120 gives 130.
    tableLayout.setColumnData(columns[0], new ColumnWeightData(0, Math.max(ID_MIN_WIDTH, widths[0]
        + ID_PADDING)));
    // The value column gets all remaining space (weight 100) and never shrinks below its packed
    // width; indexes 0 and 1 match the two columns made in createVariablesViewerColumns.
    tableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));
  }

  @Inject
  @Optional
  private void subscribeTopicVariablesUpdated(@UIEventTopic("ASE/VARIABLE/*")
  Map<String, String> event) {
    setInput();
  }

  @Inject
  @Optional
  private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES")
  Map<String, String> event) {
    // A missing value or anything other than "true" parses as false, which ends the group.
    aseGroupUpdate = Boolean.parseBoolean(event.get("grouped"));

    // Only the end of a group in which a reload was skipped calls setInput; starting a group, or
    // ending one with no skipped reload, does nothing.
    if (!aseGroupUpdate && needRefresh) {
      setInput();
    }
  }

  public Variable getVariable() {
    // Casts the first selected element to Variable; null when nothing is selected or the table is
    // not available.
    return availableViewer() ? (Variable) viewer.getStructuredSelection().getFirstElement() : null;
  }
}
