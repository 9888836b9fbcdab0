/*
 * Handler that runs the current editor text as a script. It chains two commands through the
 * handler service. First, read_editor returns the editor text, which is wrapped in a new Snippet.
 * Then eval_script receives that snippet under the script parameter and returns the resulting
 * RunnableScript. A null text stops the chain, and the handler returns null.
 */
package brilato.ase.gui.command;

import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.gui.l10n.Messages;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

public class EvalEditor {
  
  public static final String ID = "brilato.ase.gui.command.eval_console";
  
  private Logger logger;

  @Inject
  private EHandlerService handlerService;
  
  @Inject
  private ECommandService commandService;
  
  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }
  
  @Execute
  private RunnableScript execute() {
    this.logger.info(this.messages.command_executed, ID);
    return this.readConsoleAndExecuteCode();
  }
  
  private RunnableScript readConsoleAndExecuteCode() {
    final String code = this.readEditor();
    // Empty text is still evaluated; only null skips evaluation.
    return code != null ? this.evalCode(code)
        : null;
  }
  
  private String readEditor() {
    final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.gui.command.read_editor", null);
    return (String)this.handlerService.executeHandler(command);
  }

  private RunnableScript evalCode(final String code) {
    return this.evalSnippet(this.createSnippet(code));
  }
  
  private Snippet createSnippet(final String code) {
    final Snippet snippet = new Snippet();
    // Only the code is set on the new snippet; it is not taken from or stored in any repository
    // here.
    snippet.setCode(code);
    return snippet;
  }
  
  private RunnableScript evalSnippet(final Snippet snippet) {
    final Map<String, Object> parameters = new HashMap<>();
    // The snippet object itself goes into the parameter map under the script key, not a string
    // form of it.
    parameters.put("script", snippet);
    final ParameterizedCommand command = this.commandService.createCommand("brilato.ase.command.eval_script", parameters);
    return (RunnableScript)this.handlerService.executeHandler(command);
  }
}
