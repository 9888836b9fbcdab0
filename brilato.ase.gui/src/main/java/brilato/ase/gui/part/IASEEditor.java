/*
 * Lets callers read an editor's text, paste a string into it, and clear it.
 */
package brilato.ase.gui.part;

public interface IASEEditor {

  /*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
   * Public Methods
   * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
  String read();
  void paste(String string);
  void clearEditor();
}
