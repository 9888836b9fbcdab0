package brilato.ase.gui.command;

import brilato.ase.Variable;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.VariablesPart;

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
 * Get variable command.
 *
 */
public class GetVariable {
    /**
     * Command id used in the info message logged each time the command runs.
     */
    public static final String ID = "brilato.ase.gui.command.get_variable";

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
     * @return the variable
     */
    @Execute
    private Variable execute() {
        logger.info(messages.command_executed, ID);
        return getPartVariable();
    }

    /**
     * Gets the variable of the {@link VariablesPart}.
     *
     * @return the variable, if there is one selected; otherwise null
     */
    private Variable getPartVariable() {
        VariablesPart variablesPart = getVariablesPart();
        // Null covers both a missing part and a part with nothing selected.
        return (variablesPart != null) ? variablesPart.getVariable() : null;
    }

    /**
     * Gets the {@link VariablesPart}.
     *
     * @return the part, it if exists; otherwise null
     * @see #getVariablesPartMUIElement()
     */
    private VariablesPart getVariablesPart() {
        MUIElement part = getVariablesPartMUIElement();
        // Assumes an MPart whose object is a VariablesPart; a differently typed element under this
        // id throws ClassCastException.
        return (part != null) ? (VariablesPart) ((MPart) part).getObject() : null;
    }

    /**
     * Gets the {@link VariablesPart} model.
     *
     * @return the part, it if exists; otherwise null
     */
    private MUIElement getVariablesPartMUIElement() {
        // Model lookup by element id from the application root; null when the part is absent, and
        // the id has to match the application model.
        return modelService.find("brilato.ase.variables.part", application);
    }
}
