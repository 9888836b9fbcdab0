package brilato.ase.command;

import brilato.ase.RunnableScript;
import brilato.ase.Snippet;
import brilato.ase.service.IASEService;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Evaluate a script in the scripting core and return the run.
 *
 */
public class EvalScript {

    public static final String ID = "brilato.ase.command.eval_script";

    /**
     * Parameter holding the script, a Snippet converted by SnippetParameterValueConverter.
     */
    public static final String FIELD_SCRIPT = "script";

    /**
     * The run is also kept in the service's evals. A script error comes back as the run's result
     * text and is not thrown.
     */
    @Execute
    public RunnableScript execute(final IASEService aseService, @Named(FIELD_SCRIPT) final Snippet script) {
        return aseService.evalScript(script);
    }
}
