/*
 * Builds and runs a JFace title-area dialog that creates, edits or only displays a module binding:
 * a name, a module picked from a combo, two string sets of bindings, two JavaScript converter
 * texts and an output text. Injection supplies the binding, the module names and the flags, and
 * initialize derives the combo items and the default module from them. createDialogArea then
 * builds the widgets and loads the values, and only when editable adds validators, error
 * decorations and listeners. Every edit runs checkInputControls, which rereads all controls,
 * updates the decorations and the title message, and enables OK only when every field passes.
 * okPressed turns the values into the result that getModuleBinding returns.
 */
package brilato.ase.gui.dialog;

import brilato.ase.Module;
import brilato.ase.ModuleBinding;
import brilato.ase.gui.composite.JavaScriptEditor;
import brilato.ase.gui.dialog.provider.BindingsColumnLabelProvider;
import brilato.ase.gui.dialog.provider.BindingsContentProvider;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Module binding dialog class
 */
public class ModuleBindingDialog extends TitleAreaDialog {
	public static final String RESERVED_MODULE_BINDING_NAMES = "reserved.module.binding.names";
	public static final String MODULE_NAMES = "module.names";
	public static final String DEFAULT_MODULE = "default.module";
	public static final String EDITABLE = "editable";

	// Constants
	private static final String PLUGIN_ID = "brilato.ase.gui";
	/**
	 * CSS class name that styleDialog gives the shell through the styling engine.
	 */
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";

	/**
	 * Extra characters allowed in names, already escaped for use inside a regex character class;
	 * it is spliced into NAME_PATTERN.
	 */
	private static final String NAME_SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
	/**
	 * A negated class, so find() succeeds on the first character that is not a letter, digit,
	 * space or one of the extras. For example "temp#1" is rejected at '#', while "Sensor [A]_1"
	 * passes.
	 */
	private static final String NAME_PATTERN = "[^a-zA-Z0-9 " + NAME_SPECIAL_CHARACTERS_PATTERN + "]";
	/**
	 * Inserted into the invalid-character message; it lists only the ASCII extras, not the
	 * accented letters the pattern also allows.
	 */
	private static final String NAME_SPECIAL_CHARACTERS_READABLE = "-_[]";
	private static final String OUTPUT_SPECIAL_CHARACTERS_PATTERN = "\\_\\.\\[\\]";
	/**
	 * Output text may hold only ASCII letters, underscore, dot and brackets, with no digits or
	 * spaces: "data.value" passes, while "data.value1" fails at '1' and "a b" fails at the space.
	 */
	private static final String OUTPUT_PATTERN = "[^a-zA-Z" + OUTPUT_SPECIAL_CHARACTERS_PATTERN + "]";
	private static final String OUTPUT_SPECIAL_CHARACTERS_READABLE = "_.[]";

	/**
	 * Minimum dialog size in dialog units; getInitialSize converts these to pixels and never
	 * returns less.
	 */
	private static final int MIN_DIALOG_WIDTH = 350;
	private static final int MIN_DIALOG_HEIGHT = 290;
	/**
	 * Minimum heights in pixels, passed to GridData minSize for the two binding tables and the two
	 * code editors.
	 */
	private static final int BINDINGS_HEIGHT = 25;
	private static final int SOURCE_EVENTS_BINDINGS_HEIGHT = 25;
	private static final int CODE_HEIGHT = 50;
	/**
	 * Grid margins and spacing in pixels; DECORATOR_MARGIN is the gap between a control and its
	 * error icon.
	 */
	private static final int MARGIN = 10;
	private static final int SPACING = 10;
	private static final int DECORATOR_MARGIN = 2;

	// Containers
	private Composite container;
	private Composite dialogComposite;
	private Composite moduleComposite;
	private Composite bindingsComposite;
	private TableColumnLayout bindingsTableColumnLayout;
	private Composite sourceEventsBindingsComposite;
	private TableColumnLayout sourceEventsBindingsTableColumnLayout;

	// values
	private String name;
	/**
	 * Values read back from the controls by the check methods. okPressed builds its result from
	 * them, so they are only current after checkInputControls has run.
	 */
	private String module;
	/**
	 * Working copies edited by the add and remove buttons. setInput fills them with new sets, so
	 * the binding's own sets are not touched while the dialog is open.
	 */
	private Set<String> bindings;
	private Set<String> sourceEventsBindings;
	/**
	 * Entry just returned by a binding dialog; the matching refresh method selects it once and
	 * then resets it to null.
	 */
	private String preservedBinding;
	private String preservedSourceEventsBinding;
	/**
	 * Current single selection of each table, or null; the remove buttons delete this entry.
	 */
	private String bindingSelection;
	private String sourceEventsBindingSelection;
	private String inputConverter;
	private String outputConverter;
	private String output;

	// Widgets
	private Text nameText;
	private Combo moduleCombo;
	private TableViewer bindingsViewer;
	private Button addBindingButton;
	private Button removeBindingButton;
	private TableViewer sourceEventsBindingsViewer;
	private Button addSourceEventsBindingButton;
	private Button removeSourceEventsBindingButton;
	private JavaScriptEditor inputConverterEditor;
	private JavaScriptEditor outputConverterEditor;
	private Text outputText;

	// Validators
	private IInputValidator nameInputValidator;
	private IInputValidator moduleInputValidator;
	private IInputValidator inputConverterInputValidator;
	private IInputValidator outputConverterInputValidator;
	private IInputValidator outputInputValidator;

	// Control Decorations
	private ControlDecoration nameControlDecoration;
	/**
	 * Error icons at the top left of each control, shown or hidden according to the matching state
	 * message.
	 */
	private ControlDecoration moduleControlDecoration;
	private ControlDecoration bindingsViewerControlDecoration;
	private ControlDecoration sourceEventsBindingsViewerControlDecoration;
	private ControlDecoration inputConverterControlDecoration;
	private ControlDecoration outputConverterControlDecoration;
	private ControlDecoration outputControlDecoration;

	// State
	private String stateName;
	/**
	 * Last validator message per field, null when valid; it becomes the decoration's description
	 * text.
	 */
	private String stateModule;
	private String stateBindings;
	private String stateSourceEventsBindings;
	private String stateInputConverter;
	private String stateOutputConverter;
	private String stateOutput;

	// Controls
	private boolean validName;
	/**
	 * True when the matching state message is null. controlDialogMessage counts the false ones,
	 * and configureButtons needs all of them true.
	 */
	private boolean validModule;
	private boolean validBindings;
	private boolean validSourceEventsBindings;
	private boolean validInputConverter;
	private boolean validOutputConverter;
	private boolean validOutput;

	/**
	 * Computed once in initialize; used both to fill the combo and to find the index of the
	 * default module in setInput.
	 */
	private String[] moduleComboItems;

	// Dependency Injection
	@Inject
	@Translation
	private Messages messages;
	@Inject
	@Translation
	private Icons icons;
	@Inject
	private BindingsContentProvider bindingsContentProvider;
	@Inject
	private BindingsColumnLabelProvider bindingsColumnLabelProvider;
	@Inject
	private IStylingEngine engine;
	@Inject
	private IEclipseContext context;

	/**
	 * Names a new binding may not take. The key is optional, so initialize substitutes an empty
	 * set when it is absent.
	 */
	@Inject
	@Optional
	@Named(RESERVED_MODULE_BINDING_NAMES)
	private Set<String> reservedNames;

	/**
	 * Required; when editable, these names sorted become the combo items.
	 */
	@Inject
	@Named(MODULE_NAMES)
	private Set<String> moduleNames;

	/**
	 * Optional; when absent, initialize derives it from the binding or from the combo items.
	 */
	@Inject
	@Optional
	@Named(DEFAULT_MODULE)
	private String defaultModule;

	/**
	 * Optional, and null counts as true. When false the controls are read-only, no validators,
	 * decorations or listeners exist, and only an OK button is shown.
	 */
	@Inject
	@Optional
	@Named(EDITABLE)
	private Boolean editable;

	@Inject
	private IASEService aseService;

	/**
	 * Binding to edit. Null means a new binding is being created, which also selects the
	 * new-binding title, icon and message.
	 */
	@Inject
	@Optional
	private ModuleBinding moduleBinding;

	/**
	 * The parent shell is the active shell from the injection context; all other inputs arrive by
	 * field injection before initialize runs.
	 */
	@Inject
	public ModuleBindingDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);
	}

	/**
	 * Runs after field injection. When editable, the combo lists every module name sorted, so
	 * {pump, heater} gives [heater, pump]. When read-only it lists only the binding's module, or
	 * nothing without a binding. The default module then falls back to the binding's module, else
	 * the first item, else null.
	 */
	@PostConstruct
	private void initialize() {
		if (reservedNames == null) {
			reservedNames = new HashSet<>();
		}
		if (editable == null) {
			editable = true;
		}
		moduleComboItems = (editable ? moduleNames.stream().sorted().toArray(String[]::new)
				: (moduleBinding != null ? new String[] { moduleBinding.getModule() } : new String[0]));
		if (defaultModule == null) {
			defaultModule = moduleBinding != null ? moduleBinding.getModule()
					: (moduleComboItems.length > 0 ? moduleComboItems[0] : null);
		}
	}

	/**
	 * Order matters: setInput writes the initial texts before hookListeners adds the modify
	 * listeners. Loading values therefore fires no checks while the validators and decorations
	 * those checks use do not yet exist.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);

		styleDialog();
		createControls();
		setInput();

		if (editable) {
			createValidators();
			decorateControls();
			hookListeners();
		}

		return container;
	}

	/**
	 * Each text and the title image are chosen by whether a binding was injected: edit texts when
	 * one exists, new-binding texts otherwise.
	 */
	private void styleDialog() {
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		getShell().setText(moduleBinding == null ? messages.new_module_binding : messages.edit_module_binding);

		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID,
				moduleBinding == null ? icons.new_module_binding_dialog : icons.edit_module_binding_dialog));
		setTitle(moduleBinding == null ? messages.new_module_binding : messages.edit_module_binding);
		setMessage(moduleBinding == null ? messages.create_a_new_module_binding : messages.edit_module_binding,
				IMessageProvider.NONE);
	}

	private void createControls() {
		createDialogComposite();
		createNameControl();
		createModuleControl();
		createBindingsControl();
		createSourceEventsBindingsControl();
		createInputConverterControl();
		createOutputConverterControl();
		createOutputControl();
	}

	/**
	 * The fillDefaults layout set here replaces the swtDefaults layout that createDialogArea
	 * applied to the same container.
	 */
	private void createDialogComposite() {
		// Configure the main container layout
		GridLayoutFactory.fillDefaults().applyTo(container);

		// Create a composite container
		dialogComposite = addWidget(new Composite(container, SWT.NONE));

		// Configure the layout of the container
		GridDataFactory.fillDefaults().grab(true, true).applyTo(dialogComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(MARGIN, MARGIN).spacing(SPACING, 0)
				.applyTo(dialogComposite);
	}

	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}

	private void createNameControl() {
		// Create name text label
		Label nameLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure name text label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(nameLabel);
		nameLabel.setText(messages.name);

		// Create name text text
		nameText = addWidget(new Text(dialogComposite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));

		// Configure name text text
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(nameText);
	}

	private void createModuleControl() {
		// Create module text label
		Label moduleLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure module text label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(moduleLabel);
		moduleLabel.setText(messages.module);

		createModuleControlComposite();
		createModuleSelectorControl();
		createModuleOpenControl();
	}

	/**
	 * Two columns hold the module combo and the open button side by side.
	 */
	private void createModuleControlComposite() {
		// Create a composite container
		moduleComposite = addWidget(new Composite(dialogComposite, SWT.NONE));

		// Configure module composite layout
		GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(moduleComposite);
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).spacing(SPACING, 0)
				.applyTo(moduleComposite);
	}

	/**
	 * Read-only, so the user can only pick listed items; checkModule reads the selection index
	 * rather than free text.
	 */
	private void createModuleSelectorControl() {
		// Create module combo
		moduleCombo = addWidget(new Combo(moduleComposite, SWT.BORDER | SWT.READ_ONLY));

		// Configure module combo
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(moduleCombo);

		// Load module combo
		moduleCombo.setItems(moduleComboItems);
	}

	private void createModuleOpenControl() {
		// Create open button
		Button moduleButton = addWidget(new Button(moduleComposite, SWT.PUSH));

		// Configure open button
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, false).applyTo(moduleButton);
		moduleButton.setText(messages.open_button);

		// Set open button action
		moduleButton.addListener(SWT.Selection, e -> {
			openModuleDialog();
		});
	}

	/**
	 * Shows the chosen module in a child dialog built on a child context. The context is disposed
	 * after the dialog closes, so the keys set for it never reach this dialog's context.
	 */
	private void openModuleDialog() {
		IEclipseContext dialogContext = context.createChild();
		ModuleDialog moduleDialog = generateDialogElements(dialogContext);
		moduleDialog = moduleDialog.open() == Window.OK ? moduleDialog : null;
		dialogContext.dispose();
	}

	/**
	 * Puts three values into the child context for ModuleDialog's injection: an empty
	 * reserved-name set, false under EDITABLE, and the Module found by name, or null when none is
	 * found.
	 */
	private ModuleDialog generateDialogElements(IEclipseContext context) {
		// Set context elements
		context.set("reserved.module.names", new HashSet<>());
		context.set(EDITABLE, false);
		// When nothing has been read from the combo yet, module is still null, so the binding's
		// module is used, or null without a binding.
		context.set(Module.class,
				moduleByName(module == null && moduleBinding != null ? moduleBinding.getModule() : module).orElse(null));

		// Create the module dialog
		return ContextInjectionFactory.make(ModuleDialog.class, context);
	}

	/**
	 * Wraps the service result so that a missing module becomes an empty Optional. The name is
	 * fully qualified because the e4 Optional annotation is imported under the same simple name.
	 */
	private java.util.Optional<Module> moduleByName(String name) {
		return java.util.Optional.ofNullable(aseService.getModuleByName(name));
	}

	private void createBindingsControl() {
		// Create bindings label
		Label bindingsLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure bindings label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(bindingsLabel);
		bindingsLabel.setText(messages.bindings);

		// Create bindings composite
		createBindingsComposite();

		// Create bindings viewer
		createBindingsViewer();

		// Create bindings buttons
		if (editable) {
			createBindingsButtons();
		}
	}

	private void createBindingsComposite() {
		// Create a composite container
		bindingsComposite = addWidget(new Composite(dialogComposite, SWT.NONE));

		// Configure module binding composite layout
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, BINDINGS_HEIGHT).grab(true, true)
				.applyTo(bindingsComposite);
		// Two columns when editable, for the table and its button column; one column otherwise,
		// since no buttons are created.
		GridLayoutFactory.swtDefaults().numColumns(editable ? 2 : 1).equalWidth(false).margins(0, 0)
				.spacing(SPACING, 0).applyTo(bindingsComposite);
	}

	/**
	 * The table gets its own composite because TableColumnLayout must be the layout of the table's
	 * parent, and that parent must hold only the table.
	 */
	private void createBindingsViewer() {
		// Create bindings table composite
		Composite bindingsTableComposite = addWidget(new Composite(bindingsComposite, SWT.NONE));

		// Configure bindings table composite
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(bindingsTableComposite);

		// Configure bindings table column layout
		bindingsTableColumnLayout = new TableColumnLayout();
		bindingsTableComposite.setLayout(bindingsTableColumnLayout);

		// Create bindings viewer
		bindingsViewer = addWidget(new TableViewer(bindingsTableComposite,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE));

		// Configure table columns
		createBindingsTableViewerColumn();

		// Configure bindings viewer
		setBindingsViewerColumnsDesign();

		// Load module bindings viewer
		bindingsViewer.setContentProvider(bindingsContentProvider);
	}

	/**
	 * Single resizable column whose text comes from the shared label provider; its width is set
	 * later by layoutBindingsTableColumns.
	 */
	private void createBindingsTableViewerColumn() {
		// Create column
		TableViewerColumn tableViewerColumn = new TableViewerColumn(bindingsViewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();

		// Configure column
		tableColumn.setResizable(true);
		tableViewerColumn.setLabelProvider(bindingsColumnLabelProvider);
	}

	private void setBindingsViewerColumnsDesign() {
		Table table = bindingsViewer.getTable();
		table.setLinesVisible(true);
	}

	/**
	 * Buttons are stacked in one column to the right of the table; the remove button starts
	 * enabled until the first check disables it when nothing is selected.
	 */
	private void createBindingsButtons() {
		// Create bindings buttons composite
		Composite bindingsButtonsComposite = addWidget(new Composite(bindingsComposite, SWT.NONE));

		// Configure bindings buttons composite
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, true).applyTo(bindingsButtonsComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).spacing(SPACING, SPACING)
				.applyTo(bindingsButtonsComposite);

		// Create add button
		addBindingButton = createButton(messages.add_button, bindingsButtonsComposite, e -> {
			requestBinding();
		});

		// Create remove button
		removeBindingButton = createButton(messages.remove_button, bindingsButtonsComposite, e -> {
			removeBinding();
		});
	}

	/**
	 * Overloads Dialog.createButton with different parameters; this one makes a plain push button
	 * in the given composite and wires its selection listener.
	 */
	private Button createButton(String text, Composite composite, Listener selectionListener) {
		// Create button
		Button button = addWidget(new Button(composite, SWT.PUSH));

		// Configure button
		button.setText(text);
		button.addListener(SWT.Selection, selectionListener);

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(button);

		return button;
	}

	/**
	 * Adds the entry returned by the binding dialog, or does nothing on cancel. A duplicate leaves
	 * the set unchanged but still refreshes, and the refresh selects the entry through
	 * preservedBinding.
	 */
	private void requestBinding() {
		preservedBinding = openBindingDialog(null);

		if (preservedBinding != null) {
			bindings.add(preservedBinding);
			refreshBindingsViewer();
			checkInputControls();
		}
	}

	private String openBindingDialog(String binding) {
		BindingDialog bindingDialog = executeBindingDialog(binding);
		return bindingDialog != null ? bindingDialog.getBinding() : null;
	}

	/**
	 * Returns the dialog only when it closed with OK, so the caller reads a binding only after
	 * confirmation. The child context is disposed here, and the value is then read from the dialog
	 * object.
	 */
	private BindingDialog executeBindingDialog(String binding) {
		IEclipseContext dialogContext = context.createChild();
		BindingDialog bindingDialog = generateBindingDialog(dialogContext, binding);
		bindingDialog = bindingDialog.open() == Window.OK ? bindingDialog : null;
		dialogContext.dispose();

		return bindingDialog;
	}

	private BindingDialog generateBindingDialog(IEclipseContext context, String binding) {
		// Create the binding dialog
		return ContextInjectionFactory.make(BindingDialog.class, context);
	}

	/**
	 * bindingSelection is kept current by the selection listener and by checkBindings; the remove
	 * button is disabled whenever it is null.
	 */
	private void removeBinding() {
		bindings.remove(bindingSelection);
		refreshBindingsViewer();
		checkInputControls();
	}

	/**
	 * The input must be set before the layout and the selection, because the selection refers to
	 * an element of the new input.
	 */
	private void refreshBindingsViewer() {
		bindingsViewer.setInput(bindings);
		layoutBindingsTableColumns();
		recoverBindingsSelection();
	}

	/**
	 * A weight of 100 with a minimum of 0 makes the only column fill the table's full width.
	 */
	private void layoutBindingsTableColumns() {
		TableColumn[] columns = bindingsViewer.getTable().getColumns();
		bindingsTableColumnLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
	}

	private void recoverBindingsSelection() {
		if (preservedBinding != null) {
			bindingsViewer.setSelection(new StructuredSelection(preservedBinding));
			preservedBinding = null;
		}
	}

	/**
	 * Same structure as the bindings section, but it works on sourceEventsBindings and its own
	 * viewer while sharing the same content and label provider instances.
	 */
	private void createSourceEventsBindingsControl() {
		// Create source events bindings label
		Label sourceEventsBindingsLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure source events bindings label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(sourceEventsBindingsLabel);
		sourceEventsBindingsLabel.setText(messages.source_events_bindings);

		// Create bindings composite
		createSourceEventsBindingsComposite();

		// Create bindings viewer
		createSourceEventsBindingsViewer();

		// Create bindings buttons
		if (editable) {
			createSourceEventsBindingsButtons();
		}
	}

	private void createSourceEventsBindingsComposite() {
		// Create a composite container
		sourceEventsBindingsComposite = addWidget(new Composite(dialogComposite, SWT.NONE));

		// Configure module binding composite layout
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, SOURCE_EVENTS_BINDINGS_HEIGHT)
				.grab(true, true).applyTo(sourceEventsBindingsComposite);
		GridLayoutFactory.swtDefaults().numColumns(editable ? 2 : 1).equalWidth(false).margins(0, 0).spacing(SPACING, 0)
				.applyTo(sourceEventsBindingsComposite);
	}

	private void createSourceEventsBindingsViewer() {
		// Create bindings table composite
		Composite sourceEventsBindingsTableComposite = addWidget(new Composite(sourceEventsBindingsComposite, SWT.NONE));

		// Configure bindings table composite
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.applyTo(sourceEventsBindingsTableComposite);

		// Configure bindings table column layout
		sourceEventsBindingsTableColumnLayout = new TableColumnLayout();
		sourceEventsBindingsTableComposite.setLayout(sourceEventsBindingsTableColumnLayout);

		// Create bindings viewer
		sourceEventsBindingsViewer = addWidget(new TableViewer(sourceEventsBindingsTableComposite,
				SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE));

		// Configure table columns
		createSourceEventsBindingsTableViewerColumn();

		// Configure bindings viewer
		setSourceEventsBindingsViewerColumnsDesign();

		// Load module bindings viewer
		sourceEventsBindingsViewer.setContentProvider(bindingsContentProvider);
	}

	private void createSourceEventsBindingsTableViewerColumn() {
		// Create column
		TableViewerColumn tableViewerColumn = new TableViewerColumn(sourceEventsBindingsViewer, SWT.LEFT);
		TableColumn tableColumn = tableViewerColumn.getColumn();

		// Configure column
		tableColumn.setResizable(true);
		tableViewerColumn.setLabelProvider(bindingsColumnLabelProvider);
	}

	private void setSourceEventsBindingsViewerColumnsDesign() {
		Table table = sourceEventsBindingsViewer.getTable();
		table.setLinesVisible(true);
	}

	private void createSourceEventsBindingsButtons() {
		// Create bindings buttons composite
		Composite sourceEventsBindingsButtonsComposite = addWidget(new Composite(sourceEventsBindingsComposite, SWT.NONE));

		// Configure bindings buttons composite
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, true)
				.applyTo(sourceEventsBindingsButtonsComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).spacing(SPACING, SPACING)
				.applyTo(sourceEventsBindingsButtonsComposite);

		// Create add button
		addSourceEventsBindingButton = createButton(messages.add_button, sourceEventsBindingsButtonsComposite, e -> {
			requestSourceEventsBinding();
		});

		// Create remove button
		removeSourceEventsBindingButton = createButton(messages.remove_button,
				sourceEventsBindingsButtonsComposite, e -> {
					removeSourceEventsBinding();
				});
	}

	/**
	 * Opens the same binding dialog as requestBinding; on OK the entry is added to the source
	 * events set and selected by the refresh.
	 */
	private void requestSourceEventsBinding() {
		preservedSourceEventsBinding = openBindingDialog(null);

		if (preservedSourceEventsBinding != null) {
			sourceEventsBindings.add(preservedSourceEventsBinding);
			refreshSourceEventsBindingsViewer();
			checkInputControls();
		}
	}

	private void refreshSourceEventsBindingsViewer() {
		sourceEventsBindingsViewer.setInput(sourceEventsBindings);
		layoutSourceEventsBindingsTableColumns();
		recoverSourceEventsBindingsSelection();
	}

	private void layoutSourceEventsBindingsTableColumns() {
		TableColumn[] columns = sourceEventsBindingsViewer.getTable().getColumns();
		sourceEventsBindingsTableColumnLayout.setColumnData(columns[0], new ColumnWeightData(100, 0));
	}

	private void recoverSourceEventsBindingsSelection() {
		if (preservedSourceEventsBinding != null) {
			sourceEventsBindingsViewer.setSelection(new StructuredSelection(preservedSourceEventsBinding));
			preservedSourceEventsBinding = null;
		}
	}

	/**
	 * Deletes the entry recorded by configureSourceEventsBindingsButtons, then re-validates so the
	 * decorations and the OK button follow the change.
	 */
	private void removeSourceEventsBinding() {
		sourceEventsBindings.remove(sourceEventsBindingSelection);
		refreshSourceEventsBindingsViewer();
		checkInputControls();
	}

	/**
	 * Both converter editors are read-only when the dialog is not editable; their texts come from
	 * setInput.
	 */
	private void createInputConverterControl() {
		// Create input converter label
		Label inputConverterLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure input converter label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(inputConverterLabel);
		inputConverterLabel.setText(messages.input_converter);

		// Create input converter editor
		inputConverterEditor = addWidget(new JavaScriptEditor(dialogComposite, editable ? SWT.NONE : SWT.READ_ONLY));

		// Configure input converter editor
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).minSize(0, CODE_HEIGHT)
				.applyTo(inputConverterEditor);
	}

	private void createOutputConverterControl() {
		// Create output converter label
		Label outputConverterLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure output converter label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(outputConverterLabel);
		outputConverterLabel.setText(messages.output_converter);

		// Create output converter editor
		outputConverterEditor = addWidget(new JavaScriptEditor(dialogComposite, editable ? SWT.NONE : SWT.READ_ONLY));

		// Configure output converter editor
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).minSize(0, CODE_HEIGHT)
				.applyTo(outputConverterEditor);
	}

	private void createOutputControl() {
		// Create output text label
		Label outputLabel = addWidget(new Label(dialogComposite, SWT.LEFT));

		// Configure output text label
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false)
				.applyTo(outputLabel);
		outputLabel.setText(messages.output);

		// Create output text text
		outputText = addWidget(new Text(dialogComposite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));

		// Configure output text text
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(outputText);
	}

	private void createValidators() {
		nameInputValidator = createValidatorForNameText();
		moduleInputValidator = createValidatorForModuleCombo();
		inputConverterInputValidator = createValidatorForInputConverterEditor();
		outputConverterInputValidator = createValidatorForOutputConverterEditor();
		outputInputValidator = createValidatorForOutputText();
	}

	/**
	 * Trims first, so "  " counts as empty and " pump " is checked as "pump" against the reserved
	 * names. The checks run in order (empty, reserved, bad character), and the first failure's
	 * message is returned.
	 */
	private IInputValidator createValidatorForNameText() {
		return newText -> {
			newText = newText.trim();
			if (newText.isEmpty()) {
				return messages.module_binding_invalid_name_empty;
			} else if (reservedNames.contains(newText)) {
				return messages.module_binding_invalid_name_reserved;
			} else if (Pattern.compile(NAME_PATTERN).matcher(newText).find()) {
				return MessageFormat.format(messages.module_binding_invalid_name_character,
						NAME_SPECIAL_CHARACTERS_READABLE);
			}
			return null;
		};
	}

	/**
	 * checkModule passes "" when nothing is selected, and that is reported as an empty module.
	 */
	private IInputValidator createValidatorForModuleCombo() {
		return newText -> {
			return newText.trim().isEmpty() ? messages.module_binding_invalid_module_empty : null;
		};
	}

	/**
	 * A blank input converter is invalid; any non-blank text is accepted without parsing.
	 */
	private IInputValidator createValidatorForInputConverterEditor() {
		return newText -> {
			return newText.trim().isEmpty() ? messages.module_binding_invalid_input_converter_empty : null;
		};
	}

	private IInputValidator createValidatorForOutputConverterEditor() {
		return newText -> {
			return null;
		};
	}

	/**
	 * Trims, then rejects empty text or the first character outside OUTPUT_PATTERN's allowed set;
	 * the message names the readable special characters.
	 */
	private IInputValidator createValidatorForOutputText() {
		return newText -> {
			newText = newText.trim();
			if (newText.isEmpty()) {
				return messages.module_binding_invalid_output_empty;
			} else if (Pattern.compile(OUTPUT_PATTERN).matcher(newText).find()) {
				return MessageFormat.format(messages.module_binding_invalid_output_character,
						OUTPUT_SPECIAL_CHARACTERS_READABLE);
			}
			return null;
		};
	}

	/**
	 * The two tables are decorated through their parent composites, which hold only the table, so
	 * the icon sits at the table's corner.
	 */
	private void decorateControls() {
		nameControlDecoration = createControlDecorator(nameText);
		moduleControlDecoration = createControlDecorator(moduleCombo);
		bindingsViewerControlDecoration = createCompositeDecorator(bindingsViewer.getTable().getParent());
		sourceEventsBindingsViewerControlDecoration = createCompositeDecorator(
				sourceEventsBindingsViewer.getTable().getParent());
		inputConverterControlDecoration = createControlDecorator(inputConverterEditor);
		outputConverterControlDecoration = createControlDecorator(outputConverterEditor);
		outputControlDecoration = createControlDecorator(outputText);
	}

	/**
	 * Icon at the top-left corner with a small gap; configureControlDecoration decides later
	 * whether it is shown.
	 */
	private static ControlDecoration createControlDecorator(Control control) {
		ControlDecoration controlDecoration = new ControlDecoration(control,
				SWT.TOP | SWT.LEFT);
		controlDecoration.setMarginWidth(DECORATOR_MARGIN);

		return controlDecoration;
	}

	private static ControlDecoration createCompositeDecorator(Composite composite) {
		ControlDecoration controlDecoration = new ControlDecoration(composite,
				SWT.TOP | SWT.LEFT);
		controlDecoration.setMarginWidth(DECORATOR_MARGIN);

		return controlDecoration;
	}

	/**
	 * Called before validators or listeners exist, so these setText calls trigger no checks.
	 */
	private void setInput() {
		// Load module binding elements
		if (moduleBinding != null) {
			nameText.setText(moduleBinding.getName());
			inputConverterEditor.setText(moduleBinding.getInputConverter());
			outputConverterEditor.setText(moduleBinding.getOutputConverter());
			outputText.setText(moduleBinding.getOutput());
			// The binding's own name is removed from the reserved set, so keeping its current name
			// is not reported as reserved.
			reservedNames.remove(moduleBinding.getName());
		}
		// indexOf returns -1 when the default module is not among the items; Combo.select ignores
		// out-of-range indices, leaving nothing selected.
		if (defaultModule != null) {
			moduleCombo.select(Arrays.asList(moduleComboItems).indexOf(defaultModule));
		}
		// Fresh sets are collected here so add and remove work on copies until okPressed hands
		// them on.
		bindings = moduleBinding != null
				? moduleBinding.getBindings().stream().map(String::new).collect(Collectors.toSet())
				: new HashSet<>();
		refreshBindingsViewer();
		sourceEventsBindings = moduleBinding != null
				? moduleBinding.getSourceEventsBindings().stream().map(String::new).collect(Collectors.toSet())
				: new HashSet<>();
		refreshSourceEventsBindingsViewer();

		// Initialize values
		validName = false;
		validModule = false;
		validBindings = false;
		validInputConverter = false;
		validOutputConverter = false;
		validOutput = false;
	}

	/**
	 * Any text change re-validates the whole dialog, while table selection changes only refresh
	 * the matching remove button.
	 */
	private void hookListeners() {
		ModifyListener modifyListener = modifyEvent -> checkInputControls();

		nameText.addModifyListener(modifyListener);
		moduleCombo.addModifyListener(modifyListener);
		inputConverterEditor.addModifyListener(modifyListener);
		outputConverterEditor.addModifyListener(modifyListener);
		outputText.addModifyListener(modifyListener);

		bindingsViewer.addSelectionChangedListener(selectionEvent -> configureBindingsButtons());
		sourceEventsBindingsViewer
				.addSelectionChangedListener(selectionEvent -> configureSourceEventsBindingsButtons());
	}

	/**
	 * JFace builds the button bar after the dialog area, so the OK button exists only from here
	 * on; the first check must run after it because configureButtons calls getButton(OK_ID).
	 * Read-only dialogs get just an enabled OK button and no checks.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);
		if (editable) {
			createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, false);

			checkInputControls();
		}
	}

	/**
	 * State runs first because the decoration, message and button steps all read the fields it
	 * sets.
	 */
	private void checkInputControls() {
		checkState();
		controlTextDecorationsState();
		controlDialogMessage();
		configureButtons();
	}

	private void checkState() {
		checkName();
		checkModule();
		checkBindings();
		checkSourceEventsBindings();
		checkInputConverter();
		checkOutputConverter();
		checkOutput();
	}

	private void checkName() {
		name = nameText.getText();
		stateName = nameInputValidator.isValid(name);
		validName = stateName == null;
	}

	/**
	 * A selection index of -1 means nothing is picked; it maps to "" so that the validator reports
	 * an empty module.
	 */
	private void checkModule() {
		int index = moduleCombo.getSelectionIndex();
		module = index == -1 ? "" : moduleCombo.getItem(index);
		stateModule = moduleInputValidator.isValid(module);
		validModule = stateModule == null;
	}

	/**
	 * Also refreshes the remove button, since a refresh of the table may have changed its
	 * selection.
	 */
	private void checkBindings() {
		stateBindings = validateBindings();
		validBindings = stateBindings == null;

		if (editable) {
			configureBindingsButtons();
		}
	}

	private void configureBindingsButtons() {
		bindingSelection = getBindingsSelection();
		removeBindingButton.setEnabled(bindingSelection != null);
	}

	private String getBindingsSelection() {
		return bindingsViewer.getSelection().isEmpty() ? null
				: (String) bindingsViewer.getStructuredSelection().getFirstElement();
	}

	/**
	 * At least one binding is required; an empty set yields the empty-bindings message.
	 */
	private String validateBindings() {
		return bindings.isEmpty() ? messages.module_binding_invalid_bindings_empty : null;
	}

	private void checkSourceEventsBindings() {
		stateSourceEventsBindings = validateSourceEventsBindings();
		validSourceEventsBindings = stateSourceEventsBindings == null;

		if (editable) {
			configureSourceEventsBindingsButtons();
		}
	}

	private String validateSourceEventsBindings() {
		return null;
	}

	private void configureSourceEventsBindingsButtons() {
		sourceEventsBindingSelection = getSourceEventsBindingsSelection();
		removeSourceEventsBindingButton.setEnabled(sourceEventsBindingSelection != null);
	}

	private String getSourceEventsBindingsSelection() {
		return sourceEventsBindingsViewer.getSelection().isEmpty() ? null
				: (String) sourceEventsBindingsViewer.getStructuredSelection().getFirstElement();
	}

	private void checkInputConverter() {
		inputConverter = inputConverterEditor.getText();
		stateInputConverter = inputConverterInputValidator.isValid(inputConverter);
		validInputConverter = stateInputConverter == null;
	}

	private void checkOutputConverter() {
		outputConverter = outputConverterEditor.getText();
		stateOutputConverter = outputConverterInputValidator.isValid(outputConverter);
		validOutputConverter = stateOutputConverter == null;
	}

	private void checkOutput() {
		output = outputText.getText();
		stateOutput = outputInputValidator.isValid(output);
		validOutput = stateOutput == null;
	}

	private void controlTextDecorationsState() {
		controlNameControlDecorationState();
		controlModuleControlDecorationState();
		controlBindingsControlDecorationState();
		controlSourceEventsBindingsControlDecorationState();
		controlInputConverterControlDecorationState();
		controlOutputConverterControlDecorationState();
		controlOutputControlDecorationState();
	}

	private void controlNameControlDecorationState() {
		configureControlDecoration(nameControlDecoration, stateName,
				validName ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlModuleControlDecorationState() {
		configureControlDecoration(moduleControlDecoration, stateModule,
				validModule ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlBindingsControlDecorationState() {
		configureControlDecoration(bindingsViewerControlDecoration, stateBindings,
				validBindings ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlSourceEventsBindingsControlDecorationState() {
		configureControlDecoration(sourceEventsBindingsViewerControlDecoration, stateSourceEventsBindings,
				validSourceEventsBindings ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlInputConverterControlDecorationState() {
		configureControlDecoration(inputConverterControlDecoration, stateInputConverter,
				validInputConverter ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlOutputConverterControlDecorationState() {
		configureControlDecoration(outputConverterControlDecoration, stateOutputConverter,
				validOutputConverter ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	private void controlOutputControlDecorationState() {
		configureControlDecoration(outputControlDecoration, stateOutput,
				validOutput ? null : FieldDecorationRegistry.DEC_ERROR);
	}

	/**
	 * Valid fields arrive with a null description and are hidden, so a null decorationId is never
	 * looked up. Otherwise the registry's standard error image is attached and the icon is shown
	 * with the message as its description.
	 */
	private static void configureControlDecoration(ControlDecoration controlDecoration,
			String description, String decorationId) {
		controlDecoration.setDescriptionText(description);

		if (description != null && !description.isEmpty()) {
			FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
			FieldDecoration fieldDecoration = registry.getFieldDecoration(decorationId);
			controlDecoration.setImage(fieldDecoration.getImage());

			controlDecoration.show();
		} else {
			controlDecoration.hide();
		}
	}

	/**
	 * Exactly one invalid field shows that field's message; two or more show the general message.
	 * For example, an empty name plus an empty output gives a count of 2, which becomes
	 * there_are_invalid_fields. With zero, the message stays null.
	 */
	private void controlDialogMessage() {
		int invalidFields = 0;
		String errorMessage = null;

		if (!validName) {
			invalidFields++;
			errorMessage = messages.invalid_name;
		}
		if (!validModule) {
			invalidFields++;
			errorMessage = messages.invalid_module;
		}
		if (!validBindings) {
			invalidFields++;
			errorMessage = messages.invalid_bindings;
		}
		if (!validSourceEventsBindings) {
			invalidFields++;
			errorMessage = messages.invalid_source_events_bindings;
		}
		if (!validInputConverter) {
			invalidFields++;
			errorMessage = messages.invalid_input_converter;
		}
		if (!validOutputConverter) {
			invalidFields++;
			errorMessage = messages.invalid_output_converter;
		}
		if (!validOutput) {
			invalidFields++;
			errorMessage = messages.invalid_output;
		}
		if (invalidFields > 1) {
			errorMessage = messages.there_are_invalid_fields;
		}

		// A null message clears the error line of the title area.
		setErrorMessage(errorMessage);
	}

	/**
	 * OK is enabled only when every field flag is true.
	 */
	private void configureButtons() {
		getButton(IDialogConstants.OK_ID).setEnabled(validName && validModule && validBindings
				&& validSourceEventsBindings && validInputConverter && validOutputConverter && validOutput);
	}

	/**
	 * A new binding is built from the current values with null as its first argument. An edited
	 * binding that changed is replaced by copy(), and only the differing fields are set on that
	 * copy. No changes, or a read-only dialog, gives null. Relies on the values set by checkState;
	 * OK is enabled only once a check has passed for all fields.
	 */
	@Override
	protected void okPressed() {
		if (editable) {
			if (moduleBinding == null) {
				moduleBinding = new ModuleBinding(null, name, module, bindings, sourceEventsBindings,
						inputConverter, outputConverter, output);
			} else {
				if (moduleBindingHasChanges()) {
					moduleBinding = moduleBinding.copy();
					if (!name.equals(moduleBinding.getName())) {
						moduleBinding.setName(name);
					}
					if (!module.equals(moduleBinding.getModule())) {
						moduleBinding.setModule(module);
					}
					if (!equalBindings(bindings, moduleBinding.getBindings())) {
						moduleBinding.setBindings(bindings);
					}
					if (!equalBindings(sourceEventsBindings, moduleBinding.getSourceEventsBindings())) {
						moduleBinding.setSourceEventsBindings(sourceEventsBindings);
					}
					if (!inputConverter.equals(moduleBinding.getInputConverter())) {
						moduleBinding.setInputConverter(inputConverter);
					}
					if (!outputConverter.equals(moduleBinding.getOutputConverter())) {
						moduleBinding.setOutputConverter(outputConverter);
					}
					if (!output.equals(moduleBinding.getOutput())) {
						moduleBinding.setOutput(output);
					}
				} else {
					moduleBinding = null;
				}
			}
		} else {
			moduleBinding = null;
		}

		super.okPressed();
	}

	/**
	 * Order-free set comparison: the sizes must match and every element of the first must be in
	 * the second. {a,b} and {b,a} are equal; {a} and {a,b} differ at the size check.
	 */
	private boolean equalBindings(Set<String> b1, Set<String> b2) {
		if (b1 == null && b2 == null) {
			return true;
		} else if (b1 == null || b2 == null) {
			return true;
		} else if (b1.size() != b2.size()) {
			return false;
		}

		for (String k : b1) {
			if (!b2.contains(k)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true on the first field that differs from the binding. String comparison is
	 * case-sensitive, so renaming "Pump" to "pump" counts as a change.
	 */
	private boolean moduleBindingHasChanges() {
		String currentName = moduleBinding.getName();
		String currentModule = moduleBinding.getModule();
		Set<String> currentBindings = moduleBinding.getBindings();
		Set<String> currentSourceEventsBindings = moduleBinding.getSourceEventsBindings();
		String currentInputConverter = moduleBinding.getInputConverter();
		String currentOutputConverter = moduleBinding.getOutputConverter();
		String currentOutput = moduleBinding.getOutput();

		return !name.equals(currentName) || !module.equals(currentModule)
				|| !equalBindings(bindings, currentBindings)
				|| !equalBindings(sourceEventsBindings, currentSourceEventsBindings)
				|| !inputConverter.equals(currentInputConverter) || !outputConverter.equals(currentOutputConverter)
				|| !output.equals(currentOutput);
	}

	/**
	 * After OK this is the new or changed binding, or null when nothing changed or the dialog is
	 * read-only. After cancel okPressed never runs, so it still holds the injected binding or
	 * null.
	 */
	public ModuleBinding getModuleBinding() {
		return moduleBinding;
	}

	/**
	 * Takes the larger of the computed size and the converted minimum on each axis. With an
	 * average character width of 6 pixels, 350 horizontal DLUs become 525 pixels, so a computed
	 * width of 400 is raised to 525.
	 */
	@Override
	protected Point getInitialSize() {
		Point shellSize = super.getInitialSize();
		return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH), shellSize.x),
				Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT), shellSize.y));
	}
}
