/*
 * Supplies the data of the tree that ScriptsPart draws. getInput groups functions and module
 * bindings under the module whose name equals their category or module, getSelection picks the
 * element to restore, and select mirrors a user choice into the service and the context. Each code
 * or update event rebuilds the input first and restores the selection second, so the selection is
 * applied to the new tree rather than the old one.
 */
package brilato.ase.gui.part;

import brilato.ase.Function;
import brilato.ase.ICategory;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.command.PasteFunction;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;

/**
 * Tree of the modules with their functions, then their module bindings. The selected function is
 * also put into the part's context, where the paste and replace commands of its popup menu find it.
 */
public class ModulesPart extends ScriptsPart {

  public static final String ID = "brilato.ase.modules.part";

  /**
   * Built from ID, giving brilato.ase.modules.part.popupmenu.tree.
   */
  private static final String POPUP_MENU_ID = ID + ".popupmenu.tree";

  @Inject
  private IEclipseContext context;

  @Override
  protected void select(Object selection) {
    aseService.selectInModules(selection);
    // A selection that is not a function clears the context value, so the paste and replace
    // commands find no function.
    context.set(Function.class, selection instanceof Function ? (Function) selection : null);
  }

  /**
   * The restored selection may be an edited copy, which the tree selects without forwarding it.
   */
  @Override
  protected void setSelection() {
    super.setSelection();
    // Takes the function from the service rather than from the tree, after the base class has
    // restored the tree's selection.
    context.set(Function.class, aseService.getSelectedFunction());
  }

  @Override
  protected String getPasteCommandId() {
    return PasteFunction.ID;
  }

  @Override
  protected String getPopupMenuId() {
    return POPUP_MENU_ID;
  }

  @Override
  protected Map<ICategory, List<Object>> getInput() {
    // LinkedHashMap keeps the modules in name order for the tree.
    Map<ICategory, List<Object>> input = new LinkedHashMap<>();
    // Each module's list holds its functions sorted by name, then its module bindings sorted by
    // name. A module with neither still appears, with an empty list; a function or module binding
    // whose category or module names no module is left out.
    aseService.getModules().values().stream().sorted(Comparator.comparing(ICategory::getName))
        .forEach(module -> input.put(module, Stream.concat(
            aseService.getFunctions().values().stream()
                .filter(function -> module.getName().equals(function.getCategory()))
                .sorted(Comparator.comparing(Function::getName)),
            aseService.getModuleBindings().values().stream()
                .filter(moduleBinding -> module.getName().equals(moduleBinding.getModule()))
                .sorted(Comparator.comparing(ModuleBinding::getName)))
            .collect(Collectors.toList())));
    return input;
  }

  @Override
  protected Object getSelection() {
    // Order of preference: a selected function, then a selected module binding, then the module;
    // the result is null when nothing is selected.
    Object selection = aseService.getSelectedFunction();
    selection = selection != null ? selection : aseService.getSelectedModuleBinding();
    return selection != null ? selection : aseService.getSelectedModule();
  }

  @Inject
  @Optional
  private void subscribeTopicModuleCode(@UIEventTopic("ASE/MODULE/CODE") Map<String, String> event) {
    setInput();
    setSelection();
  }

  @Inject
  @Optional
  private void subscribeTopicFunctionCode(@UIEventTopic("ASE/FUNCTION/CODE") Map<String, String> event) {
    setInput();
    setSelection();
  }

  @Inject
  @Optional
  private void subscribeTopicModuleBindingUpdated(
      @UIEventTopic("ASE/MODULE_BINDING/UPDATED") Map<String, String> event) {
    setInput();
    setSelection();
  }
}
