/*
 * Exercises the scripting service through the editor and output parts. Evaluation results and
 * errors come back from the EvalEditor command, and bindings reach both scripts and the editor's
 * highlighting. The two StyledText controls are inspected through their line style listeners.
 * Binding events are delivered asynchronously, so each test flushes the workbench before checking
 * what those events changed.
 */
package brilato.ase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.ase.Binding;
import brilato.ase.RunnableScript;
import brilato.ase.gui.command.EvalEditor;
import brilato.ase.gui.composite.JavaScriptEditor;
import brilato.ase.gui.part.EditorPart;
import brilato.ase.gui.part.OutputPart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.junit.Test;

/**
 * The scripting core behind the editor: errors, bindings, and the colours of the editor and
 * of the output.
 */
public class ScriptingTest extends WorkbenchTest {

  /**
   * Subscriber built by injection; each event on a topic under ASE/BINDING/ adds its map to the
   * list, in delivery order.
   */
  public static class BindingEvents {
    final List<Map<String, String>> received = new ArrayList<>();

    @Inject
    @Optional
    void bindingChanged(@UIEventTopic("ASE/BINDING/*") Map<String, String> event) {
      received.add(event);
    }
  }

  @Test
  public void scriptErrorIsTheRecordedResult() {
    // Calls a function that does not exist, so the evaluation fails and its result holds error
    // text naming that function.
    editor.paste("noSuchFunction();");
    RunnableScript eval = (RunnableScript) workbench.execute(EvalEditor.ID, null);
    // The result text doubles as the failure message, so a mismatch shows what the script
    // returned.
    assertTrue(eval.getResult().toString(), eval.getResult().toString().contains("noSuchFunction"));
  }

  @Test
  public void boundValueIsSeenByScriptsAndAnUnchangedOneIsNotBoundAgain() {
    BindingEvents events = ContextInjectionFactory.make(BindingEvents.class, workbench.context);
    // The same value bound twice must post one event, not two; the second bind is compared with
    // the first through Objects::equals.
    workbench.aseService.bind(new Binding("limit", "", 10, String::valueOf, Objects::equals));
    workbench.aseService.bind(new Binding("limit", "", 10, String::valueOf, Objects::equals));
    // Events are posted to the display, so nothing is received until its queue is run here.
    workbench.flush();
    assertEquals(1, events.received.size());
    editor.paste("limit * 2");
    // 10 * 2 gives "20", which shows the script sees the bound value.
    assertEquals("20", ((RunnableScript) workbench.execute(EvalEditor.ID, null)).getResult());
    // The binding is not listed among the service's variables.
    assertNull(workbench.aseService.getVariables().get("limit"));
    // A changed value, 11, does post a second event, and the script now gives 11 * 2 = "22".
    workbench.aseService.bind(new Binding("limit", "", 11, String::valueOf, Objects::equals));
    workbench.flush();
    assertEquals(2, events.received.size());
    assertEquals("22", ((RunnableScript) workbench.execute(EvalEditor.ID, null)).getResult());
  }

  @Test
  public void keywordsAndBindingNamesAreColoured() throws ReflectiveOperationException {
    JavaScriptEditor text = workbench.control(EditorPart.ID, JavaScriptEditor.class);
    editor.paste("var x = limit;");
    // In "var x = limit;" offset 8 is where "limit" starts; before the binding exists, that text
    // has no style.
    assertNull(styleAt(text, 8));
    workbench.aseService.bind(new Binding("limit", "", 10, String::valueOf, Objects::equals));
    workbench.flush();
    // Once the binding is known, the line is styled again: "var" at offset 0 is bold as a keyword,
    // "x" at offset 4 stays plain and "limit" gets a foreground colour.
    assertEquals(SWT.BOLD, styleAt(text, 0).fontStyle);
    assertNull(styleAt(text, 4));
    assertNotNull(styleAt(text, 8).foreground);
  }

  @Test
  public void outputTimeHeadersAreStyledAndResultsAreNot() throws ReflectiveOperationException {
    StyledText output = workbench.control(OutputPart.ID, StyledText.class);
    editor.paste("6 * 7");
    workbench.execute(EvalEditor.ID, null);
    // The output's first line is the time header and is italic; the next line, which holds the
    // result, has no style where it begins.
    assertEquals(SWT.ITALIC, styleAt(output, 0).fontStyle);
    assertNull(styleAt(output, output.getOffsetAtLine(1)));
  }

  @Test
  public void disposedEditorAndOutputAreReleasedAndKeepTheSharedTextFont() {
    StyledText text = workbench.control(EditorPart.ID, JavaScriptEditor.class);
    StyledText output = workbench.control(OutputPart.ID, StyledText.class);
    text.dispose();
    output.dispose();
    assertTrue(text.isDisposed() && output.isDisposed());
    // Disposing both controls must leave the JFace text font alive, because other controls share
    // it.
    assertFalse(JFaceResources.getTextFont().isDisposed());
  }

  /**
   * The style that the line style listener of the text gives the line at the offset; the
   * StyledText asks its listeners through a method of its own package.
   */
  private static StyleRange styleAt(StyledText text, int offset) throws ReflectiveOperationException {
    // The method is not public, so it is made accessible; it returns the event the listeners
    // filled for the given line start and line text.
    Method lineStyle = StyledText.class.getDeclaredMethod("getLineStyleData", int.class, String.class);
    lineStyle.setAccessible(true);
    int line = text.getLineAtOffset(offset);
    Object event = lineStyle.invoke(text, text.getOffsetAtLine(line), text.getLine(line));
    // The styles field of that event holds the ranges the listener set, and it is also read by
    // reflection.
    Field styles = event.getClass().getDeclaredField("styles");
    styles.setAccessible(true);
    // A range covers offsets from start up to, but not including, start + length; the result is
    // null when no range covers the offset.
    return Arrays.stream((StyleRange[]) styles.get(event))
        .filter(style -> style.start <= offset && offset < style.start + style.length).findFirst().orElse(null);
  }
}
