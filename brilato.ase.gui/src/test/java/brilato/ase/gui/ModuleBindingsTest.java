package brilato.ase.gui;

import static brilato.ase.gui.TestWorkbench.widgets;
import static org.junit.Assert.assertEquals;

import brilato.ase.ModuleBinding;
import brilato.ase.gui.composite.ModuleBindingsComposite;
import brilato.ase.gui.part.ModuleBindingsPart;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/**
 * J10: the module bindings part runs every module binding, publishes the rows the user selects as
 * the binding "selection", and runs again the module bindings whose source events bindings change.
 */
public class ModuleBindingsTest extends WorkbenchTest {

  private void waitForValue(Table table, String value) {
    workbench.waitFor(() -> table.getItemCount() > 0 && table.getItem(0).getText(1).equals(value));
    assertEquals(value, table.getItem(0).getText(1));
  }

  private void select(Table table, boolean selected) {
    if (selected) {
      table.select(0);
    } else {
      table.deselectAll();
    }
    table.notifyListeners(SWT.Selection, new Event());
    workbench.flush();
  }

  @Test
  public void selectedRowsAreBoundAndRunTheModuleBindingsThatListenToThem() {
    ModuleBindingsComposite composite = workbench.control(ModuleBindingsPart.ID, ModuleBindingsComposite.class);
    Table squares = widgets(composite, Table.class).get(0);
    waitForValue(squares, "1 square units");
    assertEquals("Square area", squares.getItem(0).getText(0));
    select(squares, true);
    assertEquals(Map.of("Other selections square", List.of("Square area")),
        workbench.aseService.getBindings().get(ModuleBindingsPart.COMPOSITE_ID).getValue());
    workbench.aseService.save(new ModuleBinding(null, "Selection size [demo]", "Geometry", Set.of("selection"),
        Set.of("selection"), "var side = selection.get('Other selections square').size();", "'' + result", "result"));
    workbench.waitFor(() -> widgets(composite, Table.class).size() == 2);
    assertEquals("Selection size", widgets(composite, Label.class).get(1).getText());
    Table sizes = widgets(composite, Table.class).get(1);
    waitForValue(sizes, "1");
    select(squares, false);
    waitForValue(sizes, "0");
  }
}
