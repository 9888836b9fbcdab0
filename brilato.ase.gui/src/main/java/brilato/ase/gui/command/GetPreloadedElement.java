package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.PreloadedClassesPart;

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
 * Get element from grid in the preloaded classes part.
 */
public class GetPreloadedElement {
    /**
     * Command id used in the info message logged each time the command runs.
     */
    public static final String ID = "brilato.ase.gui.command.get_preloaded_element";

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
     *
     * @return the Object obtained from a PreloadedClassesPart
     */
    @Execute
    private Object execute() {
        logger.info(messages.command_executed, ID);
        return getPartElement();
    }

    /**
     * Gets the element of the {@link PreloadedClassesPart}.
     *
     * @return the element, if there is one selected; otherwise null
     */
    private Object getPartElement() {
        PreloadedClassesPart preloadedClassesPart = getPreloadedClassesPart();
        // The result type is Object, so callers must cast whatever the part returns, and null
        // means no part or no selection.
        return (preloadedClassesPart != null) ? preloadedClassesPart.getElement() : null;
    }

    /**
     * Gets the {@link PreloadedClassesPart}.
     *
     * @return the part, it if exists; otherwise null
     * @see #getPreloadedClassesPartMUIElement()
     */
    private PreloadedClassesPart getPreloadedClassesPart() {
        MUIElement part = getPreloadedClassesPartMUIElement();
        // Assumes the found element is an MPart backed by a PreloadedClassesPart; any other kind
        // under this id throws ClassCastException.
        return (part != null) ? (PreloadedClassesPart) ((MPart) part).getObject() : null;
    }

    /**
     * Gets the {@link PreloadedClassesPart} model.
     *
     * @return the part, it if exists; otherwise null
     */
    private MUIElement getPreloadedClassesPartMUIElement() {
        // Model lookup by element id from the application root; yields null when no such part is
        // present, which the callers turn into a null result.
        return modelService.find("brilato.ase.classes.part", application);
    }
}
