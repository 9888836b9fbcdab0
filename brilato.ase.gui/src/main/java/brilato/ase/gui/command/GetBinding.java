/*
 * Handler that returns the Binding currently held by the bindings part. It finds the element with
 * id brilato.ase.bindings.part in the application model, takes that part's implementation object,
 * and asks it for its binding. A missing element or part object yields null.
 */
package brilato.ase.gui.command;

import brilato.ase.Binding;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.gui.part.BindingsPart;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class GetBinding {
  
  public static final String ID = "brilato.ase.gui.command.get_binding";
  
  private Logger logger;

  @Inject
  private EModelService modelService;
  
  @Inject
  private MApplication application;

  @Inject
  @Translation
  private Messages messages;

  @Inject
  public void instantiateLogger(final ILoggerProvider loggerProvider) {
    this.logger = loggerProvider.getClassLogger(getClass());
  }

  @Execute
  private Binding execute() {
    this.logger.info(this.messages.command_executed, ID);
    return this.getPartBinding();
  }

  private Binding getPartBinding() {
    final BindingsPart bindingsPart = this.getBindingsPart();
    return (bindingsPart != null ? bindingsPart.getBinding() : null);
  }
  
  private BindingsPart getBindingsPart() {
    final MUIElement muiElement = this.getBindingsPartMUIElement();
    // getObject gives the part's implementation instance; the cast assumes the element with that
    // id is an MPart backed by a BindingsPart.
    return (muiElement != null ? (BindingsPart)((MPart)muiElement).getObject() : null);
  }

  private MUIElement getBindingsPartMUIElement() {
    // Searches the whole application model, so the part is found wherever it sits in the window
    // layout.
    return this.modelService.find("brilato.ase.bindings.part", this.application);
  }
}
