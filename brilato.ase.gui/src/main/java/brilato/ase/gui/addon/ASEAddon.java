/*
 * Runs once, when the workbench creates the addon. The start method attaches a converter to each
 * of the three parameter type ids. It then creates the service with a scripts folder inside the
 * instance location's directory, and sets the active perspective id from the model. Both the
 * service and the id go into the injected context. After that, the selected-element handler keeps
 * the id current, so anything resolving the id from the context follows the perspective the user
 * switches to.
 */
package brilato.ase.gui.addon;

import brilato.ase.command.parameter.SnippetParameterValueConverter;
import brilato.ase.gui.command.parameter.BooleanParameterValueConverter;
import brilato.ase.gui.command.parameter.StringSetParameterValueConverter;
import brilato.ase.service.ASEService;
import brilato.ase.service.IASEService;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.commands.CommandManager;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Start-up of the workbench: it defines the command parameter types, puts the scripting core into
 * the application context, with the user's scripts under the instance location, and keeps the
 * active perspective's id in the context value that ToolItemVisibilityAddon reads.
 */
@SuppressWarnings("restriction")
public class ASEAddon {

  /**
   * Parameter type ids: commands that declare parameters of these types get their strings
   * converted by the converter that start defines for the matching id.
   */
  public static final String STRING_SET_TYPE = "brilato.ase.parameter.type.string_set";
  public static final String BOOLEAN_TYPE = "brilato.ase.parameter.type.boolean";
  public static final String SNIPPET_TYPE = "brilato.ase.parameter.type.snippet";

  /**
   * Context key holding the element id of the active perspective, or null when none is selected.
   */
  private static final String ACTIVE_PERSPECTIVE_PROPERTY = "active.perspective";
  private static final String SCRIPTS_FOLDER = "scripts";

  @Inject
  private IEclipseContext context;

  /**
   * Runs after field injection, so context is already set by the time the service is stored in it.
   */
  @PostConstruct
  public void start(CommandManager commandManager, IEventBroker eventBroker,
      @Named(E4Workbench.INSTANCE_LOCATION) Location instanceLocation, MApplication application,
      EModelService modelService) {
    // The command manager hands back the parameter type for the id, and define gives it that id
    // and its converter; the three types are independent, so their order does not matter.
    commandManager.getParameterType(STRING_SET_TYPE).define(STRING_SET_TYPE, new StringSetParameterValueConverter());
    commandManager.getParameterType(BOOLEAN_TYPE).define(BOOLEAN_TYPE, new BooleanParameterValueConverter());
    commandManager.getParameterType(SNIPPET_TYPE).define(SNIPPET_TYPE, new SnippetParameterValueConverter());
    // getURL().getFile() takes the path part of the instance location's URL; for example, a
    // location at file:/home/u/ws/ gives the folder /home/u/ws/scripts.
    File folder = new File(instanceLocation.getURL().getFile(), SCRIPTS_FOLDER);
    context.set(IASEService.class, new ASEService(folder, eventBroker));
    // The perspective selected in the model is the active one from the start.
    List<MPerspectiveStack> stacks = modelService.findElements(application, null, MPerspectiveStack.class);
    // No stack, or a stack with nothing selected, leaves the id null.
    MPerspective perspective = stacks.isEmpty() ? null : stacks.get(0).getSelectedElement();
    context.set(ACTIVE_PERSPECTIVE_PROPERTY, perspective == null ? null : perspective.getElementId());
  }

  /**
   * Called only for actual events, never at injection time, since the topic parameter has no value
   * then.
   */
  @Inject
  @Optional
  private void subscribeTopicSelectedElement(
      @UIEventTopic(UIEvents.ElementContainer.TOPIC_SELECTEDELEMENT) Map<String, Object> event) {
    // The topic fires for every element container, such as part stacks and windows; only a
    // perspective becoming selected updates the id, and a null or other value leaves it as it was.
    Object value = event.get(UIEvents.EventTags.NEW_VALUE);
    if (value instanceof MPerspective) {
      context.set(ACTIVE_PERSPECTIVE_PROPERTY, ((MPerspective) value).getElementId());
    }
  }
}
