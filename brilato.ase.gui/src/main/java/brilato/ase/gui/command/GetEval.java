package brilato.ase.gui.command;

import brilato.ase.RunnableScript;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.EvalsPart;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Get eval command.
 *
 */
public class GetEval {
    /**
     * Command id used in the info message logged each time the command runs.
     */
    public static final String ID = "brilato.ase.gui.command.get_eval";

    private Logger logger;

    @Inject
    private EModelService modelService;

    @Inject
    private MApplication application;

    @Inject
    @Translation
    private Messages messages;

    /**
     * The instantiateLogger(ILoggerProvider) method is used to instantiate and
     * inject the logger to the command.
     *
     * @param loggerProvider the logger provider
     */
    @Inject
    public void instantiateLogger(ILoggerProvider loggerProvider) {
        logger = loggerProvider.getClassLogger(getClass());
    }

    /**
     * The execute() method of the command.
     * @return the eval
     */
    @Execute
    private RunnableScript execute() {
        // Logs before any lookup, so the message appears even when null is returned.
        logger.info(messages.command_executed, ID);
        return getPartEval();
    }

    /**
     * Gets the eval of the {@link EvalsPart}.
     *
     * @return the eval, if there is one selected; otherwise null
     */
    private RunnableScript getPartEval() {
        EvalsPart evalsPart = getEvalsPart();
        return (evalsPart != null) ? evalsPart.getEval() : null;
    }

    /**
     * Gets the {@link EvalsPart}.
     *
     * @return the part, it if exists; otherwise null
     * @see #getEvalsPartMUIElement()
     */
    private EvalsPart getEvalsPart() {
        MUIElement part = getEvalsPartMUIElement();
        // The cast assumes the element found is an MPart whose object is an EvalsPart; a different
        // element under that id would throw ClassCastException.
        return (part != null) ? (EvalsPart) ((MPart) part).getObject() : null;
    }

    /**
     * Gets the {@link EvalsPart} model.
     *
     * @return the part, it if exists; otherwise null
     */
    private MUIElement getEvalsPartMUIElement() {
        // Searches the application model by element id, so null comes back when no part with that
        // id exists; the id must match the one declared in the application model.
        return modelService.find("brilato.ase.evals.part", application);
    }
}
