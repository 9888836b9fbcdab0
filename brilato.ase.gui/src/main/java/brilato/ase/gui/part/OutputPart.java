/*
 * Appends evaluation results to the output text as events arrive. An event carries only the
 * evaluation's time, which serves as the key to fetch the full evaluation from the service.
 * Nothing is written before createControls has made the text, after the text is disposed, or for a
 * time the service holds no evaluation for.
 */
package brilato.ase.gui.part;

import brilato.ase.RunnableScript;
import brilato.ase.gui.composite.OutputStyledText;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The output console: each new evaluation appends a comment line with its time, then its result.
 */
public class OutputPart {

  public static final String ID = "brilato.ase.output.part";

  /**
   * Time of day to the millisecond, such as 09:05:03.042, with no date.
   */
  private static final String HOUR_FORMAT = "HH:mm:ss.SSS";

  private OutputStyledText output;

  @Inject
  private IEclipseContext context;

  @Inject
  private IASEService aseService;

  @Inject
  @Translation
  private Messages messages;

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @PostConstruct
  public void createControls(Composite parent) {
    parent.setLayout(new FillLayout());
    output = new OutputStyledText(parent);
    ContextInjectionFactory.inject(output, context);
  }

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Private Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @Inject
  @Optional
  private void subscribeTopicEvalNew(@UIEventTopic("ASE/EVAL/NEW") Map<String, String> event) {
    // Long.valueOf throws NumberFormatException when the time entry is missing or not a number.
    RunnableScript eval = aseService.getEvals().get(Long.valueOf(event.get("time")));
    if (output != null && !output.isDisposed() && eval != null) {
      // A null result prints the localised empty-output message instead; every entry ends with a
      // newline, so the next header starts on its own line.
      output.append("// " + new SimpleDateFormat(HOUR_FORMAT).format(new Date(eval.getTimeStamp())) + "\n"
          + (eval.getResult() == null ? messages.empty_output : eval.getResult()) + "\n");
      // Scrolls to the last line after each append.
      output.setTopIndex(output.getLineCount() - 1);
    }
  }
}
