/*
 * Drives the core commands as a user would: each command opens a dialog, and the action passed to
 * run fills its fields by label and presses its buttons while it is open. Selections made with
 * workbench.select decide which repository, snippet or module a command acts on. Nested dialogs,
 * such as the parameter and binding dialogs, are handled by registering a further action just
 * before pressing the button that opens them. Results are checked afterwards through the service
 * and the trees.
 */
package brilato.ase.gui;

import static brilato.ase.gui.TestWorkbench.field;
import static brilato.ase.gui.TestWorkbench.fill;
import static brilato.ase.gui.TestWorkbench.press;
import static brilato.ase.gui.TestWorkbench.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.ase.Binding;
import brilato.ase.ModuleBinding;
import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.command.EditSnippet;
import brilato.ase.command.NewFunction;
import brilato.ase.command.NewModule;
import brilato.ase.command.NewModuleBinding;
import brilato.ase.command.NewRepository;
import brilato.ase.command.NewSnippet;
import brilato.ase.command.SaveAsSnippet;
import brilato.ase.gui.command.EvalEditor;
import brilato.ase.gui.command.PasteFunction;
import brilato.ase.gui.command.PasteSnippet;
import brilato.ase.gui.part.ModulesPart;
import brilato.ase.gui.part.SnippetsPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

/**
 * Snippets and repositories, modules, functions and module bindings created and edited
 * through their dialogs, driven as a user would, and pasted from the two script trees.
 */
public class ScriptsTest extends WorkbenchTest {

  /**
   * Values read inside a dialog action, compared once the command has returned; the action runs
   * from a display timer, so its reads are gathered here rather than asserted where they happen.
   */
  private final List<Object> seen = new ArrayList<>();



  /**
   * Runs the core command, with the dialog it opens filled in by the action.
   */
  private void run(String commandId, Consumer<Shell> dialog) {
    // Registered before the command runs, because the dialog opens while the command executes and
    // the action has to be waiting for it.
    workbench.onNextDialog(dialog);
    workbench.execute(commandId, null);
  }

  private static boolean enabled(Shell dialog, String label) {
    // True when some button with exactly this label is enabled; a missing button gives false.
    return widgets(dialog, Button.class).stream().anyMatch(button -> button.getText().equals(label) && button.isEnabled());
  }

  @Test
  public void newRepositoryNeedsAName() {
    run(NewRepository.ID, dialog -> {
      // With the name still empty, OK is disabled and the dialog shows its error message; typing a
      // name enables OK.
      seen.add(enabled(dialog, "OK"));
      seen.add(((TitleAreaDialog) dialog.getData()).getErrorMessage());
      fill(dialog, "Name", "Mine");
      seen.add(enabled(dialog, "OK"));
      press(dialog, "OK");
    });
    assertEquals(List.of(false, "Invalid name", true), seen);
    // The new repository is written to a file on disk.
    assertTrue(new File(workbench.aseService.getRepositoryByName("Mine").getFile()).exists());
  }

  @Test
  public void newSnippetGoesToTheSelectedRepository() {
    // Selecting the repository node makes it the target of NewSnippet, which files the snippet
    // under it as its category.
    workbench.select(SnippetsPart.ID, "Examples");
    run(NewSnippet.ID, dialog -> {
      fill(dialog, "Name", "Sum");
      fill(dialog, "Code", "1 + 2");
      press(dialog, "OK");
    });
    Snippet snippet = workbench.aseService.getSnippets().get("Sum");
    assertEquals("Examples", snippet.getCategory());
    assertEquals("1 + 2", snippet.getCode());
    // select throws when an item is missing, so this line checks that the tree now shows the
    // snippet under its repository.
    workbench.select(SnippetsPart.ID, "Examples", "Sum");
  }

  @Test
  public void editedSnippetIsRenamedInItsFile() {
    // Saved with no file; the file it ends up in is read back on the next line.
    workbench.aseService.save(new Snippet(null, "Examples", "Old", "", "1"));
    String file = workbench.aseService.getSnippets().get("Old").getFile();
    workbench.select(SnippetsPart.ID, "Examples", "Old");
    run(EditSnippet.ID, dialog -> {
      fill(dialog, "Name", "New");
      press(dialog, "OK");
    });
    assertNull(workbench.aseService.getSnippets().get("Old"));
    // Renaming keeps the snippet in the same file rather than writing a new one.
    assertEquals(file, workbench.aseService.getSnippets().get("New").getFile());
    // The first repository's second child shows the new name.
    assertEquals("New", workbench.control(SnippetsPart.ID, Tree.class).getItem(0).getItem(1).getText());
  }

  @Test
  public void editorContentIsSavedAsSnippet() {
    // SaveAsSnippet takes its code from the editor, so the text is pasted first.
    editor.paste("var saved = 1;");
    run(SaveAsSnippet.ID, dialog -> {
      fill(dialog, "Name", "Saved");
      press(dialog, "OK");
    });
    assertEquals("var saved = 1;", workbench.aseService.getSnippets().get("Saved").getCode());
  }

  @Test
  public void preloadedSnippetOpensReadOnlyAndIsNotSaved() {
    workbench.select(SnippetsPart.ID, "Examples", "Hello");
    run(EditSnippet.ID, dialog -> {
      // A preloaded snippet's name field is read-only and its Cancel button is disabled; typing
      // into the field and pressing OK must change nothing.
      seen.add((field(dialog, "Name").getStyle() & SWT.READ_ONLY) != 0);
      seen.add(enabled(dialog, "Cancel"));
      fill(dialog, "Name", "Changed");
      press(dialog, "OK");
    });
    assertEquals(List.of(true, false), seen);
    assertTrue(workbench.aseService.getSnippets().containsKey("Hello"));
    // No file is written under the instance location.
    assertEquals(0, data.getRoot().list().length);
  }

  @Test
  public void snippetCodeIsPasted() {
    workbench.select(SnippetsPart.ID, "Examples", "Hello");
    workbench.execute(PasteSnippet.ID, null);
    // Pasting puts the selected snippet's code into the editor unchanged.
    assertEquals(workbench.aseService.getSnippets().get("Hello").getCode(), editor.read());
  }

  @Test
  public void snippetPastedAfterItsEditHasTheNewCode() {
    workbench.aseService.save(new Snippet(null, "Examples", "Square", "", "var s = 7; s * s"));
    workbench.select(SnippetsPart.ID, "Examples", "Square");
    run(EditSnippet.ID, dialog -> {
      fill(dialog, "Code", "var c = 3; c * c * c");
      press(dialog, "OK");
    });
    // The paste uses the code stored by the edit, not the code the snippet was created with.
    workbench.execute(PasteSnippet.ID, null);
    assertEquals("var c = 3; c * c * c", editor.read());
  }

  @Test
  public void selectingInModulesKeepsTheSnippetSelected() {
    workbench.select(SnippetsPart.ID, "Examples", "Hello");
    // A selection in the Modules part must not replace the snippet selection that EditSnippet
    // reads, so the dialog still shows "Hello".
    workbench.select(ModulesPart.ID, "Geometry");
    run(EditSnippet.ID, dialog -> {
      seen.add(((Text) field(dialog, "Name")).getText());
      press(dialog, "OK");
    });
    assertEquals(List.of("Hello"), seen);
  }

  @Test
  public void newModuleFunctionAndModuleBindingAreStored() {
    run(NewModule.ID, dialog -> {
      fill(dialog, "Name", "Circle");
      // Registered before Add is pressed, since Add opens the parameter dialog; this action enters
      // a name and a type and confirms.
      workbench.onNextDialog(parameter -> {
        fill(parameter, "Name", "radius");
        fill(parameter, "Type", "number");
        press(parameter, "OK");
      });
      // field returns the composite that follows the label, and the Add button lives inside that
      // composite.
      press((Composite) field(dialog, "Input parameters"), "Add");
      fill(dialog, "Simulation code", "var radius = 2;");
      fill(dialog, "Output", "area");
      press(dialog, "OK");
    });
    // The module's input maps each parameter name to its type.
    assertEquals(Map.of("radius", "number"), workbench.aseService.getModuleByName("Circle").getInput());
    // The selected module becomes the category of the new function.
    workbench.select(ModulesPart.ID, "Circle");
    run(NewFunction.ID, dialog -> {
      fill(dialog, "Name", "Circle area");
      fill(dialog, "Code", "var area = 3 * radius * radius;");
      press(dialog, "OK");
    });
    assertEquals("Circle", workbench.aseService.getFunctions().get("Circle area").getCategory());
    // A binding has to exist first, so that the binding dialog's combo lists "selection".
    workbench.aseService.bind(new Binding("selection", "", 5, String::valueOf, Objects::equals));
    run(NewModuleBinding.ID, dialog -> {
      fill(dialog, "Name", "Selected circle");
      workbench.onNextDialog(binding -> {
        Combo bindings = widgets(binding, Combo.class).get(0);
        bindings.select(bindings.indexOf("selection"));
        // Selecting in a combo from code sends no event, so Modify is sent by hand for the dialog
        // to pick up the choice.
        bindings.notifyListeners(SWT.Modify, new Event());
        press(binding, "OK");
      });
      press((Composite) field(dialog, "Bindings"), "Add");
      fill(dialog, "Input converter", "var radius = selection;");
      fill(dialog, "Output converter", "'' + result");
      fill(dialog, "Output", "result");
      press(dialog, "OK");
    });
    ModuleBinding moduleBinding = workbench.aseService.getModuleBindingByName("Selected circle");
    assertEquals("Circle", moduleBinding.getModule());
    // The module binding records its module and the set of bindings it uses.
    assertEquals(Set.of("selection"), moduleBinding.getBindings());
  }

  @Test
  public void modifiedParameterReplacesTheOneItModifies() {
    run(NewModule.ID, dialog -> {
      fill(dialog, "Name", "Box");
      Composite parameters = (Composite) field(dialog, "Input parameters");
      workbench.onNextDialog(parameter -> {
        // The parameter is added first under one name and then renamed through Modify; only the
        // new name may remain.
        fill(parameter, "Name", "heigth");
        fill(parameter, "Type", "number");
        press(parameter, "OK");
      });
      press(parameters, "Add");
      Table table = widgets(parameters, Table.class).get(0);
      table.select(0);
      // The row is selected and a Selection event is sent, so that the Modify button acts on that
      // row.
      table.notifyListeners(SWT.Selection, new Event());
      workbench.onNextDialog(parameter -> {
        fill(parameter, "Name", "height");
        press(parameter, "OK");
      });
      press(parameters, "Modify");
      fill(dialog, "Simulation code", "var height = 2;");
      fill(dialog, "Output", "height");
      press(dialog, "OK");
    });
    // There is one entry only: the modified parameter replaced the first one instead of being
    // added beside it.
    assertEquals(Map.of("height", "number"), workbench.aseService.getModuleByName("Box").getInput());
  }

  @Test
  public void functionCodeIsPastedReadyToEvaluate() {
    workbench.select(ModulesPart.ID, "Geometry", "Square area");
    workbench.execute(PasteFunction.ID, null);
    // The editor gets exactly the code the service generates for the function, and evaluating that
    // code gives "9".
    assertEquals(workbench.aseService.generateFunctionCode("Square area"), editor.read());
    assertEquals("9", ((RunnableScript) workbench.execute(EvalEditor.ID, null)).getResult());
  }
}
