/*
 * Exercises module bindings in the running workbench. Tables of the module bindings composite are
 * picked by position: the first belongs to the module binding present at start, which shows 1
 * square units, and later ones to the module bindings saved by a test. Results show up after the
 * triggering call returns, so each check of a table value first waits with waitFor, and a
 * selection change is followed by flushing pending UI work.
 */
package brilato.ase.gui;

import static brilato.ase.gui.TestWorkbench.widgets;
import static org.junit.Assert.assertEquals;

import brilato.ase.Function;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.composite.ModuleBindingsComposite;
import brilato.ase.gui.part.ModuleBindingsPart;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/**
 * The module bindings part runs every module binding, publishes the rows the user selects as
 * the binding "selection", and runs again the module bindings whose source events bindings change.
 */
public class ModuleBindingsTest extends WorkbenchTest {

  /**
   * Waits until the first row's second column, the result, shows the value; the assert repeats the
   * check, so a mismatch fails showing both texts.
   */
  private void waitForValue(Table table, String value) {
    workbench.waitFor(() -> table.getItemCount() > 0 && table.getItem(0).getText(1).equals(value));
    assertEquals(value, table.getItem(0).getText(1));
  }

  /**
   * Selecting a row from code fires no SWT event, so the Selection event is sent by hand and the
   * pending UI work is flushed before the caller checks anything.
   */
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
    // With the first row selected, the selection binding holds a map whose single entry lists that
    // row's name.
    assertEquals(Map.of("Other selections square", List.of("Square area")),
        workbench.aseService.getBindings().get(ModuleBindingsPart.COMPOSITE_ID).getValue());
    // The new module binding depends on the selection binding and reads the size of its list into
    // side, so its expected result is 1 with the row selected and 0 without.
    workbench.aseService.save(new ModuleBinding(null, "Selection size [demo]", "Geometry", Set.of("selection"),
        Set.of("selection"), "var side = selection.get('Other selections square').size();", "'' + result", "result"));
    // The part reacts to the save by adding a second label and table.
    workbench.waitFor(() -> widgets(composite, Table.class).size() == 2);
    // The label drops the bracketed suffix of the saved name.
    assertEquals("Selection size", widgets(composite, Label.class).get(1).getText());
    Table sizes = widgets(composite, Table.class).get(1);
    waitForValue(sizes, "1");
    // Deselecting empties the list in the selection binding, which runs the new module binding
    // again, now showing 0.
    select(squares, false);
    waitForValue(sizes, "0");
  }

  /**
   * Shows the perspective as the workbench does: the stack selects it, then the event tells of it.
   */
  private void show(MPerspectiveStack stack, MPerspective perspective) {
    stack.setSelectedElement(perspective);
    // The wildcard in the topic is replaced with SET, so the addon receives the change as it would
    // from the workbench.
    workbench.context.get(IEventBroker.class).send(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT.replace("*", UIEvents.EventTypes.SET),
        Map.of(UIEvents.EventTags.NEW_VALUE, perspective));
    workbench.flush();
  }

  @Test
  public void moduleBindingsRunAgainOnlyOnceTheirPerspectiveIsShownAgain() {
    Table squares = widgets(workbench.control(ModuleBindingsPart.ID, ModuleBindingsComposite.class), Table.class).get(0);
    waitForValue(squares, "1 square units");
    // The perspective the stack shows at start is kept, so the test can switch back to it.
    MPerspectiveStack stack = (MPerspectiveStack) workbench.context.get(EModelService.class).find("brilato.ase.perspectivestack", workbench.application);
    MPerspective scripting = stack.getSelectedElement();
    MPerspective other = MAdvancedFactory.INSTANCE.createPerspective();
    other.setElementId("other.perspective");
    // Added to the stack, so the stack can select it like any of its own perspectives.
    stack.getChildren().add(other);
    show(stack, other);
    // A second Geometry function, saved while another perspective is shown, would give the first
    // table a second row.
    workbench.aseService.save(new Function(null, "Geometry", "Square perimeter", "", "var area = 4 * side;"));
    workbench.flush();
    // Still one row: the module binding does not run again while its perspective is hidden.
    assertEquals(1, squares.getItemCount());
    show(stack, scripting);
    // Showing the starting perspective again runs the module binding, which now yields two rows.
    workbench.waitFor(() -> squares.getItemCount() == 2);
    assertEquals(2, squares.getItemCount());
  }
}
