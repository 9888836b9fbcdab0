package brilato.ase.gui.part;

import brilato.ase.gui.composite.JavaScriptEditor;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The script editor of the editor part stack; the read, paste, replace, clear and evaluate
 * commands reach its text through IASEEditor.
 */
public class EditorPart implements IASEEditor {

  public static final String ID = "brilato.ase.editor.part";

  private JavaScriptEditor editor;

  @Inject
  private IEclipseContext context;

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  @PostConstruct
  public void createControls(Composite parent) {
    parent.setLayout(new FillLayout());
    // Injected after construction so the editor's injected members are filled from the part's
    // context.
    editor = new JavaScriptEditor(parent);
    ContextInjectionFactory.inject(editor, context);
  }

  @Focus
  public void setFocus() {
    editor.setFocus();
  }

  @Override
  public String read() {
    return editor.getText();
  }

  /**
   * Replaces the selection, or inserts at the caret, and leaves the caret after the text.
   */
  @Override
  public void paste(String string) {
    // x is the start of the current selection.
    int offset = editor.getSelection().x;
    editor.insert(string);
    // For example, a selection from 5 to 9 replaced by "abc" leaves the caret at 5 + 3 = 8.
    editor.setSelection(offset + string.length());
  }

  @Override
  public void clearEditor() {
    editor.setText("");
  }
}
