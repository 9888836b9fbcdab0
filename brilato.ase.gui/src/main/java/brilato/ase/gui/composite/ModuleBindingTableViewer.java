/*
 * Shows one module binding as a two-column table of function names and values, headed by the
 * binding's simple name. Values come from an ExecuteModuleBindingJob built in a child context.
 * setInput cancels any earlier job and schedules a new one, and its done listener posts the
 * results to the UI thread. Code, binding and group events call setInput, which runs the job only
 * while the creation-time perspective is active and no grouped update is in progress; otherwise it
 * sets needRefresh for refresh to act on later. Each new input and each selection change is
 * reported to the container.
 */
package brilato.ase.gui.composite;

import brilato.ase.Function;
import brilato.ase.ModuleBinding;
import brilato.ase.RunnableScript;
import brilato.ase.gui.composite.job.ExecuteModuleBindingJob;
import brilato.ase.gui.composite.provider.ModuleBindingContentProvider;
import brilato.ase.gui.composite.provider.ModuleBindingFunctionNameColumnLabelProvider;
import brilato.ase.gui.composite.provider.ModuleBindingFunctionValueColumnLabelProvider;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.wb.swt.ResourceManager;

public class ModuleBindingTableViewer extends Composite 
{
	private static final String PLUGIN_ID = "brilato.ase.gui";
	/**
	 * Context keys a creator sets before injection: CONTAINER and MODULE_BINDING_NAME are
	 * required, NAME_WIDTH is optional.
	 */
	public static final String CONTAINER = "CONTAINER";
	public static final String MODULE_BINDING_NAME = "MODULE_BINDING_NAME";
	public static final String NAME_WIDTH = "NAME_WIDTH";
	private static final String TABLE_VIEWER_CLASS_COMPOSITE = "TableViewerClassComposite";
	private static final int HEADER_PADDING = 5;
	/**
	 * Minimum pixel width of the value column, also added to nameWidth to size the viewer area.
	 */
	public static final int VALUE_MIN_WIDTH = 90;
	private Composite headerComposite;
	private Composite viewerComposite;
	private TableColumnLayout tableLayout;
	private TableViewer viewer;
	private ExecuteModuleBindingJob executeModuleBindingJob;
	/**
	 * Element id of the perspective active when the controls were built; the viewer counts as
	 * active only while that perspective is selected.
	 */
	private String perspective;
	private boolean aseGroupUpdate;
	private boolean active;
	/**
	 * Set when a reload was skipped or is still running, so refresh knows the table must be
	 * reloaded.
	 */
	private boolean needRefresh;
	private MWindow window;
	@Inject
	private UISynchronize sync;
	@Inject @Translation
	private Messages messages;
	@Inject @Translation
	private Icons icons;
	@Inject
	private ModuleBindingContentProvider moduleBindingContentProvider;
	@Inject
	private ModuleBindingFunctionNameColumnLabelProvider moduleBindingFunctionNameColumnLabelProvider;
	@Inject
	private ModuleBindingFunctionValueColumnLabelProvider moduleBindingFunctionValueColumnLabelProvider;
	@Inject
	private IASEService aseService;
	@Inject
	private EModelService modelService;
	@Inject
	private IStylingEngine engine;
	@Inject
	private IEclipseContext context;
	@Inject @Named(CONTAINER)
	private IModuleBindingTableViewerContainer container;
	@Inject @Named(MODULE_BINDING_NAME)
	private String moduleBindingName;
	@Inject @Optional @Named(NAME_WIDTH)
	private Integer nameWidth = null;
	
	public ModuleBindingTableViewer(Composite parent, int style)
	{
		super(parent, style);		
		this.active = true;		
		this.needRefresh = true;
		this.aseGroupUpdate = false;
	}

	/**
	 * Layout must come before header and viewer, because both are created inside the composites
	 * that createLayout makes.
	 */
	@PostConstruct
	public void createControls(MWindow window) 
	{		
		this.window = window;
		
		discoverPerspective(window);		
		
		createLayout();
		
		styleComposite();
		
		createHeader();
		
		createViewer();
	}
	
	private void discoverPerspective(MWindow window)
	{
		MPerspective activePerspective = modelService.getActivePerspective(window);
		this.perspective = activePerspective.getElementId();
	}

	private void createLayout()
	{
		GridLayoutFactory.fillDefaults()
			.spacing(0, 0)
			.applyTo(this);
		
		headerComposite = new Composite(this, SWT.NONE);	
		
		GridDataFactory.swtDefaults()
					.align(SWT.FILL, SWT.BEGINNING)
					.grab(nameWidth == null, false)
					.applyTo(headerComposite);
		
		GridLayoutFactory.fillDefaults().applyTo(headerComposite);
		
		viewerComposite = new Composite(this, SWT.NONE);
		
		// Without nameWidth the width hint is 4 and the header grabs the spare width; with
		// nameWidth 150 the hint is 90 + 150 = 240 pixels.
		GridDataFactory.fillDefaults()
			.align(SWT.FILL, SWT.FILL)
			.grab(true, true)
			.hint(nameWidth == null ? 4 : VALUE_MIN_WIDTH + nameWidth, SWT.DEFAULT)
			.applyTo(viewerComposite);	
		
		tableLayout = new TableColumnLayout();
		viewerComposite.setLayout(tableLayout);		
	}
	
	private void styleComposite()
	{
		engine.setClassname(this, TABLE_VIEWER_CLASS_COMPOSITE);
	}
	
	private void createHeader()
	{
		Label label = new Label(this.headerComposite, SWT.NONE);
		// Only the simple form of the binding name is shown as the header.
		label.setText(ModuleBinding.getSimpleName(this.moduleBindingName));		
		GridDataFactory.swtDefaults()
					.indent(HEADER_PADDING, 0)
					.applyTo(label);
	}	
	
	private void createViewer() 
	{
		createModuleBindingViewer();
		
		// Stays true until the first results arrive, so a refresh before then still reloads.
		needRefresh = true;
		
		setInput();
	}
		
	private void createModuleBindingViewer() 
	{
		viewer = new TableViewer(viewerComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
			
		createModuleBindingViewerColumns();	
		
		setModuleBindingViewerDesign();
		
		viewer.setContentProvider(moduleBindingContentProvider);
		
		ColumnViewerToolTipSupport.enableFor(viewer);
		
		// Requires both columns to exist, since it indexes columns 0 and 1.
		layoutTableColumns();
		
		setViewerSelectionListener();
	}

	private void createModuleBindingViewerColumns() 
	{
		createTableViewerColumn(messages.function, 			icons.function,				moduleBindingFunctionNameColumnLabelProvider);
		createTableViewerColumn(messages.value, 			icons.value,				moduleBindingFunctionValueColumnLabelProvider);
	}
	
	private void createTableViewerColumn(final String text, final String icon, CellLabelProvider labelProvider) 
	{
		TableViewerColumn tableViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();
		tableColumn.setResizable(true);								
		tableColumn.setText(text);
		tableColumn.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
		
		tableViewerColumn.setLabelProvider(labelProvider);
	}
			
	private void setModuleBindingViewerDesign()
	{
		Table table = viewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);	
	}
	
	private void setInput()
	{		
		if(availableViewer())
		{		
			// Inactive perspective or grouped updates: no job runs, and the reload is only marked
			// as pending.
			if(active && !aseGroupUpdate)
			{
				// Replacing the field makes the new job the only current one; results of the
				// cancelled job are then dropped by the identity check when they arrive.
				cancelExecuteModuleBindingJob();
				executeModuleBindingJob = createExecuteModuleBindingJob();
				// done runs on the job's thread when the job ends, whether it completed or was
				// cancelled, so the result is handed to the UI thread.
				executeModuleBindingJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) 
					{
						readExecuteModuleBindingJobResult((ExecuteModuleBindingJob) event.getJob());
					}
				});				
				executeModuleBindingJob.schedule();
			}
			else
			{
				needRefresh = true;
			}
		}
	}
	
	private boolean availableViewer()
	{
		if(viewer == null || viewer.getTable().isDisposed())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	private void cancelExecuteModuleBindingJob()
	{
		if(executeModuleBindingJob != null)
		{
			executeModuleBindingJob.cancel();
			executeModuleBindingJob = null;
		}
	}
	
	private ExecuteModuleBindingJob createExecuteModuleBindingJob() 
	{
		IEclipseContext childContext = context.createChild();
		// The job reads the binding name from this key in its own child context.
		childContext.set("EXECUTE_MODULE_BINDING_NAME", moduleBindingName);
		return ContextInjectionFactory.make(ExecuteModuleBindingJob.class, childContext);
	}
		
	/**
	 * The viewer is checked again inside asyncExec because it may be disposed before the runnable
	 * runs; only the results of the current job are shown.
	 */
	private void readExecuteModuleBindingJobResult(ExecuteModuleBindingJob job) 
	{		
		if(availableViewer())
		{
			sync.asyncExec(() -> {
				if(job == executeModuleBindingJob)
				{
					Map<String, java.util.Optional<RunnableScript>> results = job.getResults();
					
					if(availableViewer())
					{
						viewer.setInput(results);
						layoutTableColumns();
						
						// needRefresh is cleared only when results are shown, not when the job is
						// scheduled.
						needRefresh = false;
						// Lets the container rebind its selection against the new rows.
						container.newSelection(moduleBindingName);
					}
				}
			});
		}
	}
	
	private void layoutTableColumns()
	{
		TableColumn[] columns = viewer.getTable().getColumns();
		// The name column takes all spare width (weight 100, no minimum); the value column has no
		// weight and a fixed 90-pixel minimum.
		tableLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
		tableLayout.setColumnData(columns[1], new ColumnWeightData(0, VALUE_MIN_WIDTH));
	}
	
	private void setViewerSelectionListener()
	{
		// Every selection change makes the container recompute and possibly republish the combined
		// selection.
		viewer.addSelectionChangedListener(event -> container.newSelection(moduleBindingName));
	}
	
	@Inject @Optional
	private void subscribeTopicRepositoryCodeUpdated(@UIEventTopic("ASE/REPOSITORY/CODE") Map<String, String> event) 
	{
		setInput();
	}
	
	@Inject @Optional
	private void subscribeTopicSnippetCodeUpdated(@UIEventTopic("ASE/SNIPPET/CODE") Map<String, String> event) 
	{
		setInput();
	}
	
	@Inject @Optional
	private void subscribeTopicModuleCodeUpdated(@UIEventTopic("ASE/MODULE/CODE") Map<String, String> event) 
	{
		// The event names the module whose code changed.
		String module = event.get("name");
		if(moduleIsRelated(module))
		{
			setInput();
		}
	}
	
	private boolean moduleIsRelated(String module) 
	{
		try
		{
			// Any failure here, such as a null binding or a null module, counts as unrelated, so
			// the event is ignored.
			ModuleBinding moduleBinding = aseService.getModuleBindingByName(moduleBindingName);
			return moduleBinding.getModule().equals(module);
		}
		catch (Exception e) 
		{
			return false;
		}
	}

	@Inject @Optional
	private void subscribeTopicFunctionCodeUpdated(@UIEventTopic("ASE/FUNCTION/CODE") Map<String, String> event) 
	{
		String function = event.get("name");
		if(functionIsRelated(function))
		{
			setInput();
		}
	}
	
	private boolean functionIsRelated(String function) 
	{
		try
		{
			// The function's category is compared as a module name; an unknown function gives null
			// and thus false.
			Function functionObject = aseService.getFunctions().get(function);
			return moduleIsRelated(functionObject.getCategory());
		}
		catch (Exception e) 
		{
			return false;
		}
	}

	@Inject @Optional
	private void subscribeTopicModuleBindingUpdated(@UIEventTopic("ASE/MODULE_BINDING/UPDATED") Map<String, String> event) 
	{
		ModuleBinding moduleBinding = aseService.getModuleBindingByName(moduleBindingName);
		// Reloads only when the updated file is this binding's file.
		if (moduleBinding != null && moduleBinding.getFile().equals(event.get("name")))
		{
			setInput();
		}		
	}
	
	@Inject @Optional
	private void subscribeTopicASEGroupUpdates(@UIEventTopic("ASE/GROUP_UPDATES") Map<String, String> event) 
	{
		aseGroupUpdate = Boolean.parseBoolean(event.get("grouped"));
		// When grouping ends, a reload that was skipped during it is performed now.
		refresh();
	}
	
	@Inject @Optional
	public void subscribeTopicSelectedElement(@UIEventTopic("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/*") Map<String, String> event)
	{
		Object value = event.get("NewValue");
		// Only perspective switches matter; the viewer is active exactly when the selected
		// perspective is the one seen at creation.
		if (value instanceof MPerspective)
		{
			String activePerspective = ((MPerspective) value).getElementId();
			
			active = activePerspective.equals(perspective);
			refresh();
		}
	}
	
	public void refresh() 
	{
		// Acts only on a pending reload outside grouped updates; setInput may still decline if the
		// perspective is inactive, leaving needRefresh set.
		if(!aseGroupUpdate && needRefresh)
		{
			// For this one binding, the value cell of the first row shows the loading text until
			// the new results replace it.
			if(moduleBindingName.equals("Minimum cost metric") && viewer.getInput() != null && viewer.getTable().getItemCount() > 0)
			{
				viewer.getTable().getItem(0).setText(1, messages.loading);
			}
			setInput();			
		}
	}
	
	/**
	 * Any running job is cancelled before disposal, so it does not later write into a disposed
	 * table; the viewer's own child context is disposed with it.
	 */
	@Override
    public void dispose() 
	{
		cancelExecuteModuleBindingJob();
        super.dispose();
        context.dispose();
    }	
			
	public List<String> getSelection()
	{
		if(availableViewer())
		{
			// Each selected element maps to its entry key; elements that are not map entries give
			// "", and a disposed viewer gives an empty list.
			return Arrays.asList(viewer.getStructuredSelection().toArray()).stream().map(this::getText).collect(Collectors.toList());
		}
		else
		{
			return new ArrayList<String>();
		}
	}
	
	private String getText(Object element)
	{
		if(element instanceof Map.Entry<?,?>)
		{
			return (String) ((Map.Entry<?,?>)element).getKey();
		}
		else
		{
			return "";
		}
	}
}
