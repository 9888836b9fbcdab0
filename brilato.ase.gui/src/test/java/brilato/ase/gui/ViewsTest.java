/*
 * Each test drives the views through the workbench, selecting rows in a view's table and executing
 * the popup commands, and then checks the editor text or the service state. Every test starts from
 * the fresh workbench, editor and instance folder set up by WorkbenchTest, so no eval, variable or
 * binding carries over from one test to the next.
 */
package brilato.ase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import brilato.ase.Binding;
import brilato.ase.RunnableScript;
import brilato.ase.gui.command.EvalEditor;
import brilato.ase.gui.command.PasteBinding;
import brilato.ase.gui.command.PastePreloadedElement;
import brilato.ase.gui.command.PasteVariable;
import brilato.ase.gui.command.RemoveVariable;
import brilato.ase.gui.command.ReplaceEditorContentWithBinding;
import brilato.ase.gui.command.ReplaceEditorContentWithEval;
import brilato.ase.gui.command.ReplaceEditorContentWithInstruction;
import brilato.ase.gui.part.BindingsPart;
import brilato.ase.gui.part.EvalsPart;
import brilato.ase.gui.part.PreloadedClassesPart;
import brilato.ase.gui.part.VariablesPart;

import java.util.Objects;

import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/**
 * What the user selects in the bindings, evals, variables and preloaded classes views
 * goes into the editor, through the commands of their popup menus.
 */
public class ViewsTest extends WorkbenchTest {

  @Test
  public void bindingNameIsPastedOrReplacesTheEditor() {
    // String::valueOf gives the text shown in the table's second column, so the bound value 10
    // shows as "10".
    workbench.aseService.bind(new Binding("limit", "The limit", 10, String::valueOf, Objects::equals));
    workbench.select(BindingsPart.ID, "limit");
    assertEquals("10", workbench.control(BindingsPart.ID, Table.class).getItem(0).getText(1));
    // Pasting twice gives "limitlimit", so a paste adds to the editor's text, while the replace
    // command below leaves only the name.
    workbench.execute(PasteBinding.ID, null);
    workbench.execute(PasteBinding.ID, null);
    assertEquals("limitlimit", editor.read());
    workbench.execute(ReplaceEditorContentWithBinding.ID, null);
    assertEquals("limit", editor.read());
  }

  @Test
  public void evalCodeReplacesTheEditor() {
    editor.paste("1 + 1");
    workbench.execute(EvalEditor.ID, null);
    // This is pasted after "1 + 1", so the second eval's code differs from the first but still
    // evaluates; the test expects the row at index 1 to hold the first eval's code.
    editor.paste("// more");
    workbench.execute(EvalEditor.ID, null);
    workbench.select(EvalsPart.ID, workbench.control(EvalsPart.ID, Table.class).getItem(1).getText());
    workbench.execute(ReplaceEditorContentWithEval.ID, null);
    assertEquals("1 + 1", editor.read());
  }

  @Test
  public void variableNameIsPastedAndTheVariableRemoved() {
    editor.paste("var v = 5;");
    workbench.execute(EvalEditor.ID, null);
    // The editor is cleared so that the paste below leaves exactly "v".
    editor.clearEditor();
    workbench.select(VariablesPart.ID, "v");
    workbench.execute(PasteVariable.ID, null);
    assertEquals("v", editor.read());
    workbench.execute(RemoveVariable.ID, null);
    assertFalse(workbench.aseService.getVariables().containsKey("v"));
    // No rows are left, because bindings and preloaded classes are defined as non-enumerable and
    // are never listed as variables.
    assertEquals(0, workbench.control(VariablesPart.ID, Table.class).getItemCount());
  }

  @Test
  public void constructorInstructionEvaluates() {
    // The path is the class row and then its constructor row under it.
    workbench.select(PreloadedClassesPart.ID, "ArrayList", "ArrayList()");
    workbench.execute(PastePreloadedElement.ID, null);
    assertEquals("ArrayList()", editor.read());
    workbench.execute(ReplaceEditorContentWithInstruction.ID, null);
    assertEquals("var arraylist = new ArrayList();\n", editor.read());
    editor.paste("arraylist.add(3); arraylist.size()");
    RunnableScript eval = (RunnableScript) workbench.execute(EvalEditor.ID, null);
    // The result is text: one add makes size() 1, which is read back as "1".
    assertEquals("1", eval.getResult());
  }
}
