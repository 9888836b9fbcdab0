package brilato.ase.gui.part;

import brilato.ase.gui.composite.ModuleBindingsComposite;
import brilato.ase.service.IASEService;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows the results of every stored module binding in a ModuleBindingsComposite, whose rows the
 * user selects are bound under the name COMPOSITE_ID for scripts and other module bindings.
 */
public class ModuleBindingsPart {

  public static final String ID = "brilato.ase.module_bindings.part";
  public static final String COMPOSITE_ID = "selection";

  @Inject
  private IEclipseContext context;

  @Inject
  private IASEService aseService;

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @PostConstruct
  public void createControls(Composite parent) {
    parent.setLayout(new FillLayout());
    // Both context values are set before the composite is injected below, so they are already
    // present when injection runs.
    context.set(ModuleBindingsComposite.MODULE_BINDINGS_COMPOSITE_ID, COMPOSITE_ID);
    setModuleBindingNames();
    ContextInjectionFactory.inject(new ModuleBindingsComposite(parent, SWT.NONE), context);
  }

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Private Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  /**
   * The composite is injected again only when the names really change.
   */
  private void setModuleBindingNames() {
    // Sorting makes the comparison independent of the map's iteration order; an empty map gives an
    // empty array.
    String[] names = aseService.getModuleBindings().keySet().stream().sorted().toArray(String[]::new);
    // On the first call the context holds no names, and Arrays.equals against null is false, so
    // the names are always set once.
    if (!Arrays.equals(names, (String[]) context.get(ModuleBindingsComposite.MODULE_BINDING_NAMES))) {
      context.set(ModuleBindingsComposite.MODULE_BINDING_NAMES, names);
    }
  }

  @Inject
  @Optional
  private void subscribeTopicModuleBindingUpdated(
      @UIEventTopic("ASE/MODULE_BINDING/UPDATED") Map<String, String> event) {
    // The payload is ignored; the names are re-read from the service.
    setModuleBindingNames();
  }
}
