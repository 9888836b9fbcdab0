/*
 * Runs the EditSnippet command through the workbench with a set-valued and a boolean parameter and
 * checks that a handler receives both unchanged. It then feeds malformed strings straight to the
 * two converters. The first test depends on the command service turning each object into text and
 * the handler service turning that text back before injection.
 */
package brilato.ase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import brilato.ase.gui.command.EditSnippet;
import brilato.ase.gui.command.parameter.BooleanParameterValueConverter;
import brilato.ase.gui.command.parameter.StringSetParameterValueConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.eclipse.core.commands.ParameterValueConversionException;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.junit.Test;

/**
 * Sets of strings and booleans pass through command parameters, typed as the application
 * defines them, and malformed parameter text is refused.
 */
public class ParameterConversionTest extends WorkbenchTest {

  public static class Recorder {
    Set<String> names;
    Boolean editable;

    @Execute
    public void execute(@Named(EditSnippet.FIELD_REPOSITORY_NAMES) Set<String> names,
        @Named(EditSnippet.FIELD_EDITABLE) Boolean editable) {
      this.names = names;
      this.editable = editable;
    }
  }

  @Test
  public void setsAndBooleansSurviveTheCommand() {
    Recorder recorder = new Recorder();
    // Makes the recorder the handler for the command id in the application context, so executing
    // the command injects into it.
    workbench.context.get(EHandlerService.class).activateHandler(EditSnippet.ID, recorder);
    // The names carry markup characters, entity text and an empty string, so the round trip only
    // passes if the converters escape and unescape them exactly.
    Set<String> names = Set.of("plain", "a<b>c", "&amp; & </value>", "<set></set>", "");
    Map<String, Object> parameters = new HashMap<>();
    parameters.put(EditSnippet.FIELD_REPOSITORY_NAMES, names);
    parameters.put(EditSnippet.FIELD_EDITABLE, false);
    workbench.execute(EditSnippet.ID, parameters);
    assertEquals(names, recorder.names);
    assertEquals(Boolean.FALSE, recorder.editable);
  }

  @Test
  public void malformedTextIsRefused() {
    BooleanParameterValueConverter booleans = new BooleanParameterValueConverter();
    StringSetParameterValueConverter sets = new StringSetParameterValueConverter();
    // Refused: a value that is not a boolean, bare text without the wrapping element, and a wrong
    // element name; the last line refuses a set whose content holds an element other than the
    // expected one.
    assertThrows(ParameterValueConversionException.class, () -> booleans.convertToObject("<value>maybe</value>"));
    assertThrows(ParameterValueConversionException.class, () -> booleans.convertToObject("true"));
    assertThrows(ParameterValueConversionException.class, () -> booleans.convertToObject("<other>true</other>"));
    assertThrows(ParameterValueConversionException.class, () -> sets.convertToObject("<set>&lt;other&gt;a&lt;/other&gt;</set>"));
  }
}
