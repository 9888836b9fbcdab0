/*
 * Drives the shared test workbench through command ids and model events, then checks the editor
 * text, the service's records and the visibility of tool items. The exact texts asserted here,
 * such as an output holding a single entry, hold only if the editor and the output start empty in
 * each test.
 */
package brilato.ase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brilato.ase.RunnableScript;
import brilato.ase.gui.command.ClearEditor;
import brilato.ase.gui.command.EvalEditor;
import brilato.ase.gui.command.PasteInEditor;
import brilato.ase.gui.command.ReadEditor;
import brilato.ase.gui.command.ReplaceEditorContent;
import brilato.ase.gui.part.OutputPart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.custom.StyledText;
import org.junit.Test;

/**
 * Evaluate, clear, paste into and replace the editor's content, through the commands the
 * application declares and the tool items of the scripting perspective; the output shows each result.
 */
public class EditorCommandsTest extends WorkbenchTest {

  @Test
  public void evaluateRecordsTheResult() {
    // The script's last expression is its result; a is also expected to come back as a variable of
    // the service, with the string 42 as its value.
    editor.paste("var a = 6 * 7; a");
    RunnableScript eval = (RunnableScript) workbench.execute(EvalEditor.ID, null);
    assertEquals("42", eval.getResult());
    // Evaluations are stored under their time stamp, the same key the output part looks them up
    // by.
    assertEquals(eval, workbench.aseService.getEvals().get(eval.getTimeStamp()));
    assertEquals("42", workbench.aseService.getVariables().get("a").getValue());
  }

  @Test
  public void evaluationIsShownInTheOutputUnderItsTime() {
    StyledText output = workbench.control(OutputPart.ID, StyledText.class);
    editor.paste("6 * 7");
    RunnableScript eval = (RunnableScript) workbench.execute(EvalEditor.ID, null);
    // The same pattern as the output part's, so the header matches to the millisecond.
    String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(eval.getTimeStamp()));
    // The whole output is one header and one result, each ending in a newline.
    assertEquals("// " + time + "\n42\n", output.getText());
  }

  @Test
  public void evaluateAndClearToolItemsShowOnlyInTheScriptingPerspective() {
    EModelService models = workbench.context.get(EModelService.class);
    // Each id is built by appending eval_editor or clear_editor to the tool item prefix; the cast
    // expects both elements to be tool items of the application model.
    List<MToolItem> items = List.of("eval_editor", "clear_editor").stream()
        .map(id -> (MToolItem) models.find("brilato.rcp.toolbar.handledtoolitem." + id, workbench.application))
        .collect(Collectors.toList());
    assertTrue(items.stream().allMatch(MToolItem::isVisible));
    MPerspective other = MAdvancedFactory.INSTANCE.createPerspective();
    other.setElementId("other.perspective");
    // TOPIC_SELECTEDELEMENT ends in a wildcard; replacing it with the SET event type gives a
    // concrete topic, which the addon's subscription receives like a real switch to another
    // perspective.
    workbench.context.get(IEventBroker.class).send(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT.replace("*", UIEvents.EventTypes.SET),
        Map.of(UIEvents.EventTags.NEW_VALUE, other));
    // With another perspective active, neither tool item is visible.
    assertTrue(items.stream().noneMatch(MToolItem::isVisible));
  }

  @Test
  public void pasteInsertsAtTheCaretAndReplaceAndClearEmptyTheEditor() {
    // Two pastes into an empty editor: the first leaves the caret after b, so the second goes in
    // after it, giving ba + .
    workbench.execute(PasteInEditor.ID, Map.of(PasteInEditor.FIELD_TEXT, "b"));
    workbench.execute(PasteInEditor.ID, Map.of(PasteInEditor.FIELD_TEXT, "a + "));
    // ReadEditor returns the editor text as the command's result.
    assertEquals("ba + ", workbench.execute(ReadEditor.ID, null));
    // Replace leaves only its own text, c, whatever the editor held before.
    workbench.execute(ReplaceEditorContent.ID, Map.of(ReplaceEditorContent.FIELD_TEXT, "c"));
    assertEquals("c", editor.read());
    workbench.execute(ClearEditor.ID, null);
    assertTrue(editor.read().isEmpty());
  }
}
