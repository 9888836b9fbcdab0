/*
 * Stacks one ModuleBindingTableViewer per injected module binding name vertically and publishes
 * their combined selections to the ASE service as a Binding. The names arrive through
 * setModuleBindingNames, which is injected again whenever the context value changes: viewers for
 * dropped names are disposed, new names get viewers in child contexts, and the selection is
 * rebound. Viewers report changes through newSelection, and a Binding is published only when the
 * selection map really changed. While the service reports grouped updates, rebinding is postponed
 * to the next group event after grouping ends.
 */
package brilato.ase.gui.composite;

import brilato.ase.Binding;
import brilato.ase.service.IASEService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ModuleBindingsComposite extends Composite implements IModuleBindingTableViewerContainer
{
	public static final String MODULE_BINDING_NAMES = "MODULE_BINDING_NAMES";
	public static final String MODULE_BINDINGS_COMPOSITE_ID = "MODULE_BINDINGS_COMPOSITE_ID";
	private Map<String, ModuleBindingTableViewer> moduleBindingTableViewers;
	private String[] moduleBindingNames;
	/**
	 * Last published map from binding name to selected function keys; null until the first bind.
	 */
	private Map<String, List<String>> selection;
	/**
	 * Set when a bind was skipped because updates were grouped.
	 */
	private boolean needRefresh;
	@Inject @Named(MODULE_BINDINGS_COMPOSITE_ID)
	private String id;
	@Inject
	private IASEService aseService;
	@Inject
	private IEclipseContext context;
	
	public ModuleBindingsComposite(Composite parent, int style)
	{
		super(parent, style);
		moduleBindingTableViewers = new HashMap<String, ModuleBindingTableViewer>();
		needRefresh = false;
	}
	
	@PostConstruct
	private void createContents()
	{       
        // FillLayout gives each viewer an equal share of the height.
        setLayout(new FillLayout(SWT.VERTICAL));	
        addModuleBindingTableViewers();
	}

	private void addModuleBindingTableViewers() 
	{
		// Names that already have a viewer are skipped, so the repeated call from createContents
		// after setModuleBindingNames creates no duplicates.
		List<String> toCreate = Arrays.asList(moduleBindingNames).stream().filter(k -> !moduleBindingTableViewers.containsKey(k)).collect(Collectors.toList());		
		toCreate.forEach(this::createModuleBindingTableViewer);		
		bindSelections();
	}

	private void bindSelections()
	{
		if(!aseService.groupUpdatesStatus())
		{
			needRefresh = false;
			Map<String, List<String>> newSelection = computeSelection();
			if(isNewSelection(newSelection))
			{
				selection = newSelection;
				// The Binding gets this composite's id, a label of the class name plus id, the
				// selection map, a class-name function and identity comparison.
				aseService.bind(new Binding(id, this.getClass().getSimpleName() + " " + id, selection, o -> o.getClass().getSimpleName(), (o1, o2) -> o1 == o2));
			}
		}
		else
		{
			needRefresh = true;
		}
	}
	
	private Map<String, List<String>> computeSelection()
	{
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		moduleBindingTableViewers.entrySet().stream().forEach(entry -> result.put(entry.getKey(), entry.getValue().getSelection())); 
		return result;
	}
	
	/**
	 * Compares the maps as sets of keys with unordered lists. A key whose lists are both null is
	 * unchanged, and the remaining keys are still compared.
	 */
	private boolean isNewSelection(Map<String, List<String>> newSelection)
	{
		if(selection == null && newSelection == null)
		{
			return false;
		}
		else if(selection != null && newSelection != null)
		{
			// Example: {A:[x,y]} against {A:[y,x]} is unchanged, while {A:[x]} against {A:[x],
			// B:[]} is new because the sizes differ.
			if(selection.size() != newSelection.size())
			{
				return true;
			}
			else
			{
				for(String key : selection.keySet())
				{
					if(!newSelection.containsKey(key))
					{
						return true;
					}
					else
					{
						List<String> oldList = selection.get(key);
						List<String> newList = newSelection.get(key);
						if(oldList == null && newList == null)
						{
							continue;
						}
						else if(oldList == null || newList == null)
						{
							return true;
						}
						else if(oldList.size() != newList.size())
						{
							return true;
						}
						else
						{
							for(String e : oldList)
							{
								if(!newList.contains(e))
								{
									return true;
								}
							}
						}
					}
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void createModuleBindingTableViewer(String moduleBindingName)
	{
		// The child context supplies exactly the keys the viewer injects: its binding name and
		// this composite as container.
		IEclipseContext elementContext = context.createChild();
		elementContext.set(ModuleBindingTableViewer.MODULE_BINDING_NAME, moduleBindingName);
		elementContext.set(ModuleBindingTableViewer.CONTAINER, this);
		// The viewer is created as a child of this composite first and then injected from the
		// child context.
		ModuleBindingTableViewer viewer = addWidget(new ModuleBindingTableViewer(this, SWT.NONE), elementContext);
		moduleBindingTableViewers.put(moduleBindingName, viewer);
	}
	
	private <T> T addWidget(T widget, IEclipseContext context)
    {
        ContextInjectionFactory.inject(widget, context);
        return widget;
    }	
	
	@Inject
    private void setModuleBindingNames(@Named(ModuleBindingsComposite.MODULE_BINDING_NAMES) String[] moduleBindingNames)
	{
		this.moduleBindingNames = moduleBindingNames;
        // Runs on every injection of the names, including later changes to the context value.
        setModuleBindingTableViewers();	
	}
	
	private void setModuleBindingTableViewers() 
	{       
		removeModuleBindingTableViewers();
		addModuleBindingTableViewers();		
        // Asks the parent to lay out again after viewers are added or removed.
        requestLayout();
	}

	private void removeModuleBindingTableViewers() 
	{
		List<String> newModuleBindings = Arrays.asList(moduleBindingNames);
		List<String> toRemove = moduleBindingTableViewers.keySet().stream().filter(k -> !newModuleBindings.contains(k)).collect(Collectors.toList());
		toRemove.forEach(k -> 
		{
			// Disposing the viewer also cancels its running job and disposes its child context.
			moduleBindingTableViewers.get(k).dispose();
			moduleBindingTableViewers.remove(k);
		});
		toRemove.clear();
	}
	
	public void refresh()
	{
		moduleBindingTableViewers.forEach((name, viewer) -> viewer.refresh());
	}
	
	@Inject @Optional
	private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES") Map<String, String> event) 
	{
		// Rebinds only if grouping has ended and a bind was skipped while it lasted.
		if(!aseService.groupUpdatesStatus() && needRefresh)
		{
			bindSelections();
		}
	}

	@Override
	public void newSelection(String moduleBinding) 
	{
		bindSelections();
	}
	
	public boolean isEmpty()
	{
		// True when no binding names were given, even if viewers have not yet been updated.
		if(moduleBindingNames.length == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
