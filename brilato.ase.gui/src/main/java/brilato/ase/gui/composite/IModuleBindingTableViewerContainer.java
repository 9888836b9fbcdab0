/*
 * Callback through which a module binding table viewer tells its container that its rows or
 * selection changed.
 */
package brilato.ase.gui.composite;

public interface IModuleBindingTableViewerContainer
{
	void newSelection(String moduleBinding);
}
