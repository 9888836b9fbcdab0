package brilato.ase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brilato.ase.RunnableScript;
import brilato.ase.gui.command.ClearEditor;
import brilato.ase.gui.command.EvalEditor;
import brilato.ase.gui.command.PasteInEditor;
import brilato.ase.gui.command.ReadEditor;
import brilato.ase.gui.command.ReplaceEditorContent;

import java.util.Map;

import org.junit.Test;

/**
 * J1 to J3: evaluate, clear, paste into and replace the editor's content, through the commands the
 * application declares.
 */
public class EditorCommandsTest extends WorkbenchTest {

  @Test
  public void evaluateRecordsTheResult() {
    editor.paste("var a = 6 * 7; a");
    RunnableScript eval = (RunnableScript) workbench.execute(EvalEditor.ID, null);
    assertEquals("42", eval.getResult());
    assertEquals(eval, workbench.aseService.getEvals().get(eval.getTimeStamp()));
    assertEquals("42", workbench.aseService.getVariables().get("a").getValue());
  }

  @Test
  public void pasteInsertsAtTheCaretAndReplaceAndClearEmptyTheEditor() {
    workbench.execute(PasteInEditor.ID, Map.of(PasteInEditor.FIELD_TEXT, "b"));
    workbench.execute(PasteInEditor.ID, Map.of(PasteInEditor.FIELD_TEXT, "a + "));
    assertEquals("ba + ", workbench.execute(ReadEditor.ID, null));
    workbench.execute(ReplaceEditorContent.ID, Map.of(ReplaceEditorContent.FIELD_TEXT, "c"));
    assertEquals("c", editor.read());
    workbench.execute(ClearEditor.ID, null);
    assertTrue(editor.read().isEmpty());
  }
}
