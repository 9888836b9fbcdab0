/*
 * Shows the ASE service's current bindings in a two-column e4 part table, with names in one column
 * and values in the other. After injection, createControls builds the viewer, its columns,
 * tooltips, double-click paste command and popup menu, and then loads the bindings. Events on the
 * binding topics trigger a reload. While ASE/GROUP_UPDATES reports a grouped update, the reload is
 * only marked as pending and runs once the group ends. Column widths are recomputed from the
 * packed content after every load.
 */
package brilato.ase.gui.part;

import brilato.ase.Binding;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.provider.BindingNameColumnLabelProvider;
import brilato.ase.gui.part.provider.BindingValueColumnLabelProvider;
import brilato.ase.gui.part.provider.BindingsContentProvider;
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
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class BindingsPart {

  public static final String ID = "brilato.ase.bindings.part";
  public static final String PLUGIN_ID = "brilato.ase.gui";

  private static final String POPUP_MENU_ID = "brilato.ase.bindings.part.popupmenu.table";
  /**
   * Extra pixels added to the packed width of the binding-name column; a packed width of 80 gives
   * a minimum of 90.
   */
  private static final int ID_PADDING = 10;
  private Composite parent;
  private TableViewer viewer;
  private TableColumnLayout tableLayout;
  /**
   * True while a grouped update is running; reloads requested during it are deferred instead of
   * run.
   */
  private boolean aseGroupUpdate;
  /**
   * Marks a reload that is still owed; it is set when a reload is deferred and cleared after an
   * actual load.
   */
  private boolean needRefresh;

  @Inject
  private EHandlerService handlerService;

  @Inject
  private ECommandService commandService;

  @Inject
  private BindingsContentProvider bindingsContentProvider;

  @Inject
  private BindingNameColumnLabelProvider bindingNameColumnLabelProvider;

  @Inject
  private BindingValueColumnLabelProvider bindingValueColumnLabelProvider;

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
    createBindingsViewer();
    // Set before setInput so the first load runs immediately rather than being deferred.
    needRefresh = true;
    aseGroupUpdate = false;
    setInput();
  }


  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Private Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  private void createBindingsViewer() {
    viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
    createBindingsViewerColumns();
    setBindingsViewerDesign();
    setBindingsDoubleClickListener();
    viewer.setContentProvider(bindingsContentProvider);
    registerContextMenu();
    ColumnViewerToolTipSupport.enableFor(viewer);
  }

  private void createBindingsViewerColumns() {
    createTableViewerColumn(messages.binding, icons.binding, bindingNameColumnLabelProvider);
    createTableViewerColumn(messages.value, icons.value, bindingValueColumnLabelProvider);
  }

  private void createTableViewerColumn(String text, String icon, ColumnLabelProvider labelProvider) {
    TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
    TableColumn tableColumn = tableViewerColumn.getColumn();
    tableColumn.setResizable(false);
    tableColumn.setText(text);
    // The icon string is looked up as an image path inside this plugin.
    tableColumn.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
    tableViewerColumn.setLabelProvider(labelProvider);
  }

  private void setBindingsViewerDesign() {
    Table table = viewer.getTable();
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
  }

  private void setBindingsDoubleClickListener() {
    // A double-click on a row runs the paste-binding command with no parameters.
    viewer.addDoubleClickListener(event -> pasteBindingInConsole());
  }

  private void pasteBindingInConsole() {
    ParameterizedCommand command = commandService.createCommand("brilato.ase.gui.command.paste_binding", null);
    handlerService.executeHandler(command);
  }

  private void registerContextMenu() {
    menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
  }

  /**
   * Does nothing when the viewer is absent or its table is disposed, so late events after the part
   * closes are ignored.
   */
  private void setInput() {
    if (availableViewer()) {
      if (aseGroupUpdate) {
        needRefresh = true;
      } else {
        viewer.setInput(aseService.getBindings());
        layoutTableColumns();
        needRefresh = false;
      }
    }
  }

  private void layoutTableColumns() {
    TableColumn[] columns = viewer.getTable().getColumns();
    Arrays.stream(columns).forEach(TableColumn::pack);
    Integer[] widths = Arrays.stream(columns).map(TableColumn::getWidth).toArray(Integer[]::new);
    // Weight 0 keeps the name column at its padded packed width. Weight 100 lets the value column
    // take the remaining space, never going below its packed width; packed widths of 80 and 200
    // give 90 fixed and at least 200.
    tableLayout.setColumnData(columns[0], new ColumnWeightData(0, widths[0] + ID_PADDING));
    tableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));
  }

  @Inject
  @Optional
  private void subscribeTopicBindingsUpdated(@UIEventTopic("ASE/BINDING/*") Map<String, String> event) {
    setInput();
  }

  @Inject
  @Optional
  private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES") Map<String, String> event) {
    // A missing "grouped" key parses as false, so such an event ends group mode and flushes any
    // pending reload.
    aseGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
    if (!aseGroupUpdate && needRefresh) {
      setInput();
    }
  }

  private boolean availableViewer() {
    if (viewer != null && !viewer.getTable().isDisposed()) {
      return true;
    }
    return false;
  }

  public Binding getBinding() {
    // Returns the first selected element, or null when nothing is selected or the viewer is gone;
    // the cast relies on the content provider yielding Binding elements.
    return availableViewer() ? (Binding) viewer.getStructuredSelection().getFirstElement() : null;
  }
}
