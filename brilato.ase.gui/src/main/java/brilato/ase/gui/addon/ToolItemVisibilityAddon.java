/*
 * Keeps the toolbar items for evaluating and clearing the editor visible only while the ASE
 * perspective is active. The e4 injector calls the injected method on creation and again each time
 * the active.perspective value in the context changes. Each call looks up both items in the
 * application model and shows or hides them together.
 */
package brilato.ase.gui.addon;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ToolItemVisibilityAddon {

  private static final String ACTIVE_PERSPECTIVE_PROPERTY = "active.perspective";
  private static final String ASE_PERSPECTIVE = "brilato.ase.perspective";
  /**
   * Model element ids of the toolbar items to toggle; each must exist in the application model,
   * because the lookup result is used directly.
   */
  private static final String[] TOOL_ITEMS_VISIBLE_IN_ASE_PERSPECTIVE = {
      "brilato.rcp.toolbar.handledtoolitem.eval_editor",
      "brilato.rcp.toolbar.handledtoolitem.clear_editor" };

  @Inject
  private MApplication application;

  @Inject
  private EModelService modelService;

  /**
   * Method that assigns the visibility of the run and clean button to false when the perspective is
   * different from the ASE perspective.
   */
  @Inject
  @Optional
  private void setActivePerspectiveProperty(
      @Named(ACTIVE_PERSPECTIVE_PROPERTY) final String activePerspective) {
    Arrays.stream(TOOL_ITEMS_VISIBLE_IN_ASE_PERSPECTIVE).forEach(id -> {
      final MToolItem toolItem = (MToolItem) modelService.find(id, application);
      // Visible only on an exact string match; a null perspective id compares unequal and hides
      // the item.
      toolItem.setVisible(ASE_PERSPECTIVE.equals(activePerspective));
    });
  }
}
