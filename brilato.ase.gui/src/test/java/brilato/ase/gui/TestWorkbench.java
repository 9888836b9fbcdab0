/*
 * Stands in for the Eclipse runtime in tests. The constructor loads the application model, fills
 * an application context with service implementations and stubs, gives the first window a child
 * context, and starts the model's addons so they can register commands, handlers and the
 * IASEService. Parts are created lazily by part, each in its own context under the window's and
 * its own composite in the shell. The static helpers find widgets by type, label or text and fire
 * the SWT events a user would cause. Each call that can queue work ends with flush, which runs the
 * display's events and waits for jobs, so tests can assert straight afterwards.
 */
package brilato.ase.gui;

import brilato.ase.service.IASEService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.IInjector;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.di.osgi.ProviderHelper;
import org.eclipse.e4.core.services.contributions.IContributionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.service.event.EventHandler;

/**
 * The application as it starts, outside OSGi: the shipped Application.e4xmi with its addons,
 * which declare the commands, handlers and parameter types and create the service, and the parts a
 * test asks for, rendered in a shell. What OSGi would provide (events, translations, a logger,
 * styling, menus, the contribution factory) gets a plain test version here.
 */
@SuppressWarnings("restriction")
public class TestWorkbench {

  /**
   * One display, created by the first workbench and reused by later ones; every widget and
   * runnable here works on its thread.
   */
  private static Display display;

  public final Shell shell;
  public final MApplication application;
  public final IEclipseContext context;
  public final IEclipseContext windowContext;
  public final IASEService aseService;
  private final Events events = new Events();

  /**
   * @param data the instance location, under which the user's scripts are kept
   */
  public TestWorkbench(File data) throws Exception {
    // The display is created only once and kept across workbenches; dispose leaves it open.
    display = display == null ? new Display() : display;
    shell = new Shell(display);
    shell.setLayout(new FillLayout());
    ResourceSet resourceSet = new ResourceSetImpl();
    // EMF needs a factory for the e4xmi extension, and the application package registered, before
    // it can load the model.
    resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
    resourceSet.getPackageRegistry().put(ApplicationPackageImpl.eNS_URI, ApplicationPackageImpl.eINSTANCE);
    // The path is relative to the working directory, so tests must run from the folder that holds
    // src/main/resources; the first content object is the application.
    application = (MApplication) resourceSet
        .getResource(URI.createFileURI(new File("src/main/resources/Application.e4xmi").getAbsolutePath()), true)
        .getContents().get(0);
    // Registered before any injection, since the injector looks these suppliers up by the
    // annotation's name.
    registerSupplier(UIEventTopic.class, events);
    registerSupplier(Translation.class, new Translations());
    context = EclipseContextFactory.create("application");
    application.setContext(context);
    context.set(MApplication.class, application);
    context.set(Display.class, display);
    context.set(IEventBroker.class, events);
    // With a null answer, every call returns null, or false for methods returning boolean.
    context.set(IExtensionRegistry.class, stub(IExtensionRegistry.class, null));
    context.set(EModelService.class, new ModelServiceImpl(context));
    context.set(ILoggerProvider.class, type -> new QuietLogger());
    context.set(IStylingEngine.class, stub(IStylingEngine.class, null));
    // Menu service methods that return boolean answer true.
    context.set(EMenuService.class, stub(EMenuService.class, true));
    // The location stub answers the data folder's URL to any method that returns a URL.
    context.set(E4Workbench.INSTANCE_LOCATION, stub(Location.class, data.toURI().toURL()));
    context.set(IContributionFactory.class, new IContributionFactory() {
      @Override
      public Object create(String uri, IEclipseContext context) {
        try {
          return ContextInjectionFactory.make(Class.forName(uri.substring(uri.lastIndexOf('/') + 1)), context);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }

      // The static context is ignored.
      @Override
      public Object create(String uri, IEclipseContext context, IEclipseContext staticContext) {
        return create(uri, context);
      }

      // No bundles exist outside OSGi.
      @Override
      public Bundle getBundle(String uri) {
        return null;
      }
    });
    // Runs everything on the shared display; showBusyWhile simply runs the runnable.
    context.set(UISynchronize.class, new UISynchronize() {
      @Override
      public void syncExec(Runnable runnable) {
        display.syncExec(runnable);
      }

      @Override
      public void asyncExec(Runnable runnable) {
        display.asyncExec(runnable);
      }

      @Override
      protected boolean isUIThread(Thread thread) {
        return display.getThread() == thread;
      }

      @Override
      protected void showBusyWhile(Runnable runnable) {
        runnable.run();
      }

      @Override
      protected boolean dispatchEvents() {
        return display.readAndDispatch();
      }
    });
    // Only the model's first window is set up.
    MWindow window = application.getChildren().get(0);
    windowContext = context.createChild("window");
    window.setContext(windowContext);
    windowContext.set(MWindow.class, window);
    // The test shell is the active shell for any handler that asks for one.
    windowContext.set(IServiceConstants.ACTIVE_SHELL, shell);
    // Activating makes the window context the active child, so lookups of active values from the
    // application context pass through it.
    windowContext.activate();
    IContributionFactory factory = context.get(IContributionFactory.class);
    for (MAddon addon : application.getAddons()) {
      // Addons whose contribution URI contains "Binding" or "Context" are skipped; every other
      // addon is created and injected in the application context, in model order.
      if (!addon.getContributionURI().contains("Binding") && !addon.getContributionURI().contains("Context")) {
        addon.setObject(factory.create(addon.getContributionURI(), context));
      }
    }
    // Read only after the addons have run.
    aseService = context.get(IASEService.class);
    // Runs whatever the addons queued on the display or as jobs.
    flush();
  }

  /**
   * The object of the part with the given id, rendered the first time it is asked for; its
   * context becomes the active one.
   */
  @SuppressWarnings("unchecked")
  public <T> T part(String id) {
    // The part is looked up by id across the whole application model.
    MPart part = (MPart) context.get(EModelService.class).find(id, application);
    // A part is rendered only on first request: it gets a child of the window context holding the
    // part and a fresh composite in the shell, into which the part object builds its controls.
    if (part.getObject() == null) {
      IEclipseContext partContext = windowContext.createChild(id);
      part.setContext(partContext);
      partContext.set(MPart.class, part);
      partContext.set(Composite.class, new Composite(shell, 0));
      part.setObject(context.get(IContributionFactory.class).create(part.getContributionURI(), partContext));
      // The shell is laid out again so that the new composite gets a size.
      shell.layout(true, true);
    }
    // Activated on every call, so handlers and active-part lookups see this part from then on.
    part.getContext().activateBranch();
    flush();
    return (T) part.getObject();
  }

  /**
   * The first control of the type inside the part, rendering the part if needed.
   */
  public <T extends Control> T control(String partId, Class<T> type) {
    part(partId);
    MPart part = (MPart) context.get(EModelService.class).find(partId, application);
    // widgets walks depth first in creation order, so this is the first match in that order; when
    // there is none, get(0) throws IndexOutOfBoundsException.
    return widgets(part.getContext().get(Composite.class), type).get(0);
  }

  /**
   * Selects, as the user would, the row or tree item of the part found by the texts of its first
   * column along the path, expanding the tree items on the way.
   */
  public void select(String partId, String... path) {
    // The first composite inside the part is taken, and its parent is searched for the first Table
    // or Tree; get throws when there is none.
    Control control = widgets(control(partId, Composite.class).getParent(), Control.class).stream()
        .filter(candidate -> candidate instanceof Table || candidate instanceof Tree).findFirst().get();
    Item item = null;
    for (String text : path) {
      // A table's rows are always searched at the top level. In a tree, the first text is searched
      // among the root items and each later text among the children of the item found before it,
      // so ("Examples", "Sum") selects the child Sum of the root item Examples.
      Item[] items = control instanceof Table ? ((Table) control).getItems()
          : item == null ? ((Tree) control).getItems() : ((TreeItem) item).getItems();
      item = Arrays.stream(items).filter(candidate -> candidate.getText().equals(text)).findFirst()
          .orElseThrow(() -> new AssertionError("No item " + text + " in " + partId));
      if (item instanceof TreeItem) {
        // The Expand event is sent before expanding, so a tree that fills in children on expand
        // has them ready for the next step.
        Event expand = new Event();
        expand.item = item;
        control.notifyListeners(SWT.Expand, expand);
        ((TreeItem) item).setExpanded(true);
      }
    }
    // The last item found is the one selected.
    if (control instanceof Table) {
      ((Table) control).setSelection((TableItem) item);
    } else {
      ((Tree) control).setSelection((TreeItem) item);
    }
    // setSelection sends no event, so the Selection event the part listens for is sent by hand.
    Event selection = new Event();
    selection.item = item;
    control.notifyListeners(SWT.Selection, selection);
    flush();
  }

  /**
   * Every widget of the type inside the composite, in the order they were created.
   */
  public static <T extends Widget> List<T> widgets(Composite root, Class<T> type) {
    // A composite of the requested type is added before its own children, which makes the order a
    // depth-first walk in creation order.
    List<T> result = new ArrayList<>();
    for (Control child : root.getChildren()) {
      if (type.isInstance(child)) {
        result.add(type.cast(child));
      }
      if (child instanceof Composite) {
        result.addAll(widgets((Composite) child, type));
      }
    }
    return result;
  }

  /**
   * Presses the button with the label, as a click would.
   */
  public static void press(Composite root, String label) {
    // Only the first button with exactly this text is used; the Selection event is sent without
    // changing the button's own state, so a check box is not toggled.
    widgets(root, Button.class).stream().filter(button -> button.getText().equals(label)).findFirst()
        .orElseThrow(() -> new AssertionError("No button " + label)).notifyListeners(SWT.Selection, new Event());
  }

  /**
   * Runs a command as a menu item of the active part would.
   */
  public Object execute(String commandId, Map<String, Object> parameters) {
    // The object values go through the command's parameter types; a null map means no parameters.
    ParameterizedCommand command = context.get(ECommandService.class).createCommand(commandId, parameters);
    // Runs whichever handler is active for the command in the context and returns what that
    // handler returned.
    Object result = context.get(EHandlerService.class).executeHandler(command);
    flush();
    return result;
  }

  /**
   * Runs the events, asynchronous runnables and jobs that are waiting.
   */
  public void flush() {
    // The condition holds only when the job manager is idle and a dispatch found nothing to do;
    // the dispatch inside the condition also runs one event each time it is checked.
    waitFor(() -> Job.getJobManager().isIdle() && !display.readAndDispatch());
  }

  /**
   * Dispatches events until the condition holds, for at most ten seconds.
   */
  public void waitFor(BooleanSupplier condition) {
    // After ten seconds the loop gives up and returns quietly, without failing.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      // Sleeps 10 ms only when no event was waiting, so a busy queue is drained at full speed.
      if (!display.readAndDispatch()) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and keeps waiting until the deadline.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Runs the action on the shell of the next dialog to open, once it is open; it stops waiting
   * when the workbench is disposed.
   */
  public void onNextDialog(Consumer<Shell> action) {
    // The shells open now are remembered, so the next shell that is both new and visible counts as
    // the dialog.
    List<Shell> open = List.of(display.getShells());
    // Checks 100 ms later and, if there is no new dialog yet, schedules itself again; the action
    // runs inside the timer callback on the UI thread.
    display.timerExec(100, () -> {
      Shell dialog = Arrays.stream(display.getShells()).filter(candidate -> !open.contains(candidate))
          .filter(Shell::isVisible).findFirst().orElse(null);
      // Once the workbench shell is disposed, the polling stops without running the action.
      if (shell.isDisposed()) {
        return;
      } else if (dialog == null) {
        onNextDialog(action);
      } else {
        action.accept(dialog);
      }
    });
  }

  /**
   * The control that follows the label with the text, where the dialogs put the field it names.
   */
  public static Control field(Composite root, String label) {
    // Only the first label with exactly this text counts.
    Label found = widgets(root, Label.class).stream().filter(candidate -> candidate.getText().equals(label))
        .findFirst().orElseThrow(() -> new AssertionError("No label " + label));
    List<Control> siblings = Arrays.asList(found.getParent().getChildren());
    // The field is the sibling created right after the label in the same parent; a label with no
    // following sibling throws IndexOutOfBoundsException.
    return siblings.get(siblings.indexOf(found) + 1);
  }

  /**
   * Types the value into the field named by the label, or selects it in the field's combo.
   */
  public static void fill(Composite root, String label, String value) {
    Control field = field(root, label);
    // Plain and styled text fields get the value directly; any other field is taken as a composite
    // holding a combo.
    if (field instanceof Text) {
      ((Text) field).setText(value);
    } else if (field instanceof StyledText) {
      ((StyledText) field).setText(value);
    } else {
      Combo combo = widgets((Composite) field, Combo.class).get(0);
      // An absent value gives index -1, which Combo.select ignores, so the selection stays as it
      // was; Modify is sent by hand because select sends no event.
      combo.select(combo.indexOf(value));
      combo.notifyListeners(SWT.Modify, new Event());
    }
  }

  public void dispose() {
    // The display stays open for the next workbench.
    shell.dispose();
    context.dispose();
  }

  /**
   * Adds the supplier to the static map the injector consults for extended annotations, keyed by
   * the annotation's class name; a later call for the same annotation replaces the earlier
   * supplier.
   */
  @SuppressWarnings("unchecked")
  private static void registerSupplier(Class<?> annotation, ExtendedObjectSupplier supplier) throws Exception {
    Field field = ProviderHelper.class.getDeclaredField("extendedSuppliers");
    field.setAccessible(true);
    ((Map<String, ExtendedObjectSupplier>) field.get(null)).put(annotation.getName(), supplier);
  }

  /**
   * A host service of which the code calls a single member, answering the given value.
   */
  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, Object answer) {
    // hashCode and equals work on identity, so the proxy can sit in maps. Other methods return the
    // answer when their return type accepts it; boolean methods return true only when the answer
    // is Boolean.TRUE; anything else returns null.
    return (T) Proxy.newProxyInstance(TestWorkbench.class.getClassLoader(), new Class<?>[] { type },
        (proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
            : method.getName().equals("equals") ? proxy == args[0]
            : method.getReturnType().isInstance(answer) ? answer
            : method.getReturnType() == boolean.class ? Boolean.TRUE.equals(answer) : null);
  }

  /**
   * The event broker and the @UIEventTopic supplier: events posted are delivered on the UI thread,
   * in order, to every subscriber whose topic matches.
   */
  private static class Events extends ExtendedObjectSupplier implements IEventBroker {

    /**
     * Subscribers are kept in registration order, each with its topic pattern; current holds an
     * event's data only while that event is being delivered.
     */
    private final Map<IRequestor, String> subscribers = new LinkedHashMap<>();
    private final Map<String, Object> current = new LinkedHashMap<>();

    @Override
    public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
      String topic = descriptor.getQualifier(UIEventTopic.class).value();
      if (track) {
        // A tracked request subscribes the requestor, and an untracked one drops it.
        subscribers.put(requestor, topic);
      } else {
        subscribers.remove(requestor);
      }
      // Outside a delivery, NOT_A_VALUE is returned, meaning there is no value for the topic.
      return current.containsKey(topic) ? current.get(topic) : IInjector.NOT_A_VALUE;
    }

    @Override
    public boolean send(String topic, Object data) {
      // Iterates over a copy, since running a subscriber resolves arguments again and can change
      // the map.
      for (Map.Entry<IRequestor, String> subscriber : new ArrayList<>(subscribers.entrySet())) {
        String pattern = subscriber.getValue();
        boolean matches = pattern.endsWith("/*") ? topic.startsWith(pattern.substring(0, pattern.length() - 1))
            : pattern.equals(topic);
        // Invalid requestors are skipped but stay in the map.
        if (matches && subscriber.getKey().isValid()) {
          // Keyed by pattern because get looks the value up by the subscriber's own topic
          // qualifier; the finally block clears it even when the subscriber throws.
          current.put(pattern, data);
          try {
            // Arguments are resolved again so the method receives this event's data, and then the
            // method runs.
            subscriber.getKey().resolveArguments(false);
            subscriber.getKey().execute();
          } finally {
            current.remove(pattern);
          }
        }
      }
      // Always reports success.
      return true;
    }

    @Override
    public boolean post(String topic, Object data) {
      // Queued on the display, so delivery happens on the UI thread during the next flush, in
      // posting order.
      display.asyncExec(() -> send(topic, data));
      return true;
    }

    @Override
    public boolean subscribe(String topic, EventHandler eventHandler) {
      // Handler subscriptions are accepted but never called.
      return true;
    }

    @Override
    public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
      return true;
    }

    @Override
    public boolean unsubscribe(EventHandler eventHandler) {
      return true;
    }
  }

  /**
   * The @Translation supplier: fills the public fields of the message class from the properties
   * file beside it.
   */
  private static class Translations extends ExtendedObjectSupplier {

    @Override
    public Object get(IObjectDescriptor descriptor, IRequestor requestor, boolean track, boolean group) {
      // Builds a new message object on every request and sets each public field to the bundle's
      // string under the field's name, so the bundle must hold a key for every field.
      try {
        Class<?> type = (Class<?>) descriptor.getDesiredType();
        Object messages = type.getConstructor().newInstance();
        ResourceBundle bundle = ResourceBundle.getBundle(type.getName());
        for (Field field : type.getFields()) {
          field.set(messages, bundle.getString(field.getName()));
        }
        return messages;
      } catch (ReflectiveOperationException e) {
        // Reflection failures, such as the lack of a public no-argument constructor, become
        // IllegalStateException.
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Prints only the message of errors to standard error and drops the throwable; every other level
   * is disabled.
   */
  private static class QuietLogger extends Logger {

    @Override
    public boolean isErrorEnabled() {
      return true;
    }

    @Override
    public void error(Throwable t, String message) {
      System.err.println(message);
    }

    @Override
    public boolean isWarnEnabled() {
      return false;
    }

    @Override
    public void warn(Throwable t, String message) {
    }

    @Override
    public boolean isInfoEnabled() {
      return false;
    }

    @Override
    public void info(Throwable t, String message) {
    }

    @Override
    public boolean isTraceEnabled() {
      return false;
    }

    @Override
    public void trace(Throwable t, String message) {
    }

    @Override
    public boolean isDebugEnabled() {
      return false;
    }

    @Override
    public void debug(Throwable t) {
    }

    @Override
    public void debug(Throwable t, String message) {
    }
  }
}
