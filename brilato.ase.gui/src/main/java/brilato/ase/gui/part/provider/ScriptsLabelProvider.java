/*
 * Labels the script tree. Categories, scripts and module bindings show their names, and their
 * tooltips show the trimmed description, or the trimmed name when the description is empty.
 * Repositories, modules, snippets, functions and module bindings each have two icons. isPreloaded
 * picks between them and treats an item whose file is not on disk as preloaded.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.Function;
import brilato.ase.ICategory;
import brilato.ase.IScript;
import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.Snippet;
import brilato.ase.gui.icons.Icons;

import java.io.File;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.wb.swt.ResourceManager;

@Creatable
public class ScriptsLabelProvider extends ColumnLabelProvider {
	
	private static final String PLUGIN_ID = "brilato.ase.gui";
	private static final int TOOL_TIP_PADDING = 5;
	private static final int TOOL_TIP_DELAY = 1000;
	private static final int TOOL_TIP_TIME_DISPLAYED = 5000;
	
	@Inject @Translation
	private Icons icons;
	
	@Override
	public String getText(Object element) {
		if (element instanceof ICategory) {
			return ((ICategory) element).getName();
		}
		if (element instanceof IScript) {
			return ((IScript) element).getName();
		}
		if (element instanceof ModuleBinding) {
			return ((ModuleBinding) element).getName();
		}
		return null;
	}
	
	@Override
	public Image getImage(Object element) {
		// The checks go by concrete type; an element that matches none of the five types gets no
		// image.
		if (element instanceof Repository) {
			return ResourceManager.getPluginImage(
					PLUGIN_ID, 
					isPreloaded(element) ? icons.native_repository : icons.repository);
		}
		if (element instanceof Module) {
			return ResourceManager.getPluginImage(
					PLUGIN_ID, 
					isPreloaded(element) ? icons.native_module : icons.module);
		}
		if (element instanceof Snippet) {
			return ResourceManager.getPluginImage(
					PLUGIN_ID, 
					isPreloaded(element) ? icons.native_snippet : icons.snippet);
		}
		if (element instanceof Function) {
			return ResourceManager.getPluginImage(
					PLUGIN_ID, 
					isPreloaded(element) ? icons.native_function : icons.function);
		}
		if (element instanceof ModuleBinding) {
			return ResourceManager.getPluginImage(
					PLUGIN_ID, 
					isPreloaded(element) ? icons.native_module_binding : icons.module_binding);
		}
		return null;
	}
	
	public boolean isPreloaded(Object element) {
		// Takes the file path from whichever of ICategory, IScript or ModuleBinding the element
		// is; any other type is cast to ModuleBinding and throws ClassCastException.
		String fileName = element instanceof ICategory ? 
				((ICategory) element).getFile() : element instanceof IScript ? 
						((IScript) element).getFile() : ((ModuleBinding) element).getFile();
		// Any path that does not exist on disk counts as preloaded and selects the native icon.
		return !new File(fileName).exists();
	}
	
	@Override
	public String getToolTipText(Object element) {
		if (element instanceof ICategory) {
			// Because the text is trimmed first, a description made only of spaces also falls back
			// to the name.
			String description = ((ICategory) element).getDescription().trim();
			return description.isEmpty() ? ((ICategory) element).getName().trim() : description;
		}
		if (element instanceof IScript) {
			String description = ((IScript) element).getDescription().trim();
			return description.isEmpty() ? ((IScript) element).getName().trim() : description;
		}
		if (element instanceof ModuleBinding) {
			// Module bindings have no description check and always show their trimmed name.
			return ((ModuleBinding) element).getName().trim();
		}
		return null;
	}
	
	@Override
	public Point getToolTipShift(Object object) {
        return new Point(TOOL_TIP_PADDING, TOOL_TIP_PADDING);
    }
    
    @Override
    public int getToolTipDisplayDelayTime(Object object) {
        return TOOL_TIP_DELAY;
    }
    
    @Override
    public int getToolTipTimeDisplayed(Object object) {
        return TOOL_TIP_TIME_DISPLAYED;
    }

}
