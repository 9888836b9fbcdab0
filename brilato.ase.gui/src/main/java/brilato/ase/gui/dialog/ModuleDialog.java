/*
 * Builds a modal dialog that creates a new module or edits an injected one: a name, a description,
 * a table of input parameters, simulation code in a JavaScript editor, and an output expression.
 * Creation runs in a fixed order: style the shell, build the controls, load the module's values,
 * then, only when editable, create validators, decorations and listeners. Every change runs
 * checkInputControls, which caches field values, validates them, updates the error icons and title
 * message, and enables OK only when all five fields pass. On OK the cached values become a new
 * module, a changed copy of the injected one, or null when nothing is to be saved.
 */
package brilato.ase.gui.dialog;

import brilato.ase.Module;
import brilato.ase.gui.composite.JavaScriptEditor;
import brilato.ase.gui.dialog.provider.InputContentProvider;
import brilato.ase.gui.dialog.provider.InputParameterColumnLabelProvider;
import brilato.ase.gui.dialog.provider.InputValueColumnLabelProvider;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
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
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class ModuleDialog extends TitleAreaDialog{
	
	//Especial - injectable data -------------------------------------------------------------------------------------------------------------------------------------
	public static final String RESERVED_MODULE_NAMES = "reserved.module.names";
	/**
	 * Context keys under which callers may supply a set of names the module may not take and a
	 * Boolean that switches the dialog to read-only.
	 */
	public static final String EDITABLE = "editable";

	//Identification ------------------------------------------------------------------------------------------------------------------------------------------
	private static final String PLUGIN_ID = "brilato.ase.gui";

	//CSS references ------------------------------------------------------------------------------------------------------------------------------------------
	private static final String DIALOG_CLASS_SHELL = "DialogClassShell";

	//Constants ------------------------------------------------------------------------------------------------------------------------------------------
	//Regex, special characters, patterns and properties ------------------------
	private static final String NAME_SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
	/**
	 * Negated character class: any character other than ASCII letters, digits, space and the extra
	 * characters listed above is a match, so a single find() is enough to reject text.
	 */
	private static final String NAME_PATTERN = "[^a-zA-Z0-9 "+NAME_SPECIAL_CHARACTERS_PATTERN+"]";
	/**
	 * Human-readable list of the extra characters, inserted into the error message; the accented
	 * letters are allowed but not listed.
	 */
	private static final String NAME_SPECIAL_CHARACTERS_READABLE = "-_[]";
	private static final String OUTPUT_SPECIAL_CHARACTERS_PATTERN = "\\_\\.\\[\\]";
	/**
	 * Output text may hold only ASCII letters, underscore, dot and square brackets, with no digits
	 * or spaces; for example "result.value" passes while "result1" matches on the digit and is
	 * rejected.
	 */
	private static final String OUTPUT_PATTERN = "[^a-zA-Z"+OUTPUT_SPECIAL_CHARACTERS_PATTERN+"]";
	private static final String OUTPUT_SPECIAL_CHARACTERS_READABLE = "_.[]";

	//Dimensions and heights -----------------------------------------------------------------------------------------------------------------------------------
	private static final int MIN_DIALOG_WIDTH = 350;
	/**
	 * Minimum size in dialog units, turned into pixels in getInitialSize.
	 */
	private static final int MIN_DIALOG_HEIGHT = 300;
	private static final int DESCRIPTION_HEIGHT = 50;
	private static final int INPUT_HEIGHT = 50;
	/**
	 * Lower bound, in pixels, for the parameter column; the padding is added to its current width
	 * before the bound is applied.
	 */
	private static final int INPUT_PARAMETER_MIN_WIDTH = 120;
	private static final int INPUT_PARAMETER_PADDING = 10;
	private static final int CODE_HEIGHT = 100;

	//Margins and spacing --------------------------------------------------------------------------------------------------------------------------------------
	private static final int MARGIN = 10;
	private static final int SPACING = 10;
	private static final int DECORATOR_MARGIN = 2;
	
	//Attributes -----------------------------------------------------------------------------------------------------------------------------------------------
	//Containers -----------------------------------------------------
	private Composite container;
	private Composite dialogComposite;
	private Composite inputComposite;

	//Input cache -------------------------------------------
	private String name;
	/**
	 * Latest raw field values, refreshed by the check methods and read by okPressed to build or
	 * update the module.
	 */
	private String description;
	private Map<String, String> input;
	/**
	 * Entry just returned by the parameter dialog; refreshInputViewer selects it, then clears it.
	 */
	private Entry<String, String> preserved;
	/**
	 * Table row selected at the last selection change or check, which modify and remove act on.
	 */
	private Entry<String, String> selection;
	private String simulationCode;
	private String output;

	//Controls -----------------------------------------------------------------
	//Inputs ---------------------------
	private Text nameText;
	private Text descriptionText;
	private TableColumnLayout inputTableLayout;
	private TableViewer inputViewer;
	private Button addInputButton;
	private Button modifyInputButton;
	private Button removeInputButton;
	private JavaScriptEditor simulationCodeEditor;
	private Text outputText;
	
	//Validators -----------------------------
	private IInputValidator nameInputValidator;
	/**
	 * Each validator returns null for valid text, otherwise the error message to show.
	 */
	private IInputValidator descriptionInputValidator;
	private IInputValidator simulationCodeInputValidator;
	private IInputValidator outputInputValidator;
	
	//Control Decorations --------------------------------------
	private ControlDecoration nameTextControlDecoration;
	private ControlDecoration descriptionTextControlDecoration;
	/**
	 * Placed on the table's wrapper composite rather than on the table itself.
	 */
	private ControlDecoration inputViewerControlDecoration;
	private ControlDecoration simulationCodeEditorControlDecoration;
	private ControlDecoration outputTextControlDecoration;

	//Validations --------------------
	private String stateName;
	/**
	 * Error message per field from the last check; null when the field is valid.
	 */
	private String stateDescription;
	private String stateInput;
	private String stateSimulationCode;
	private String stateOutput;
	
	//Booleans -----------------------------
	private boolean validName;
	/**
	 * All start false and are recomputed on every check; OK is enabled only when all five are
	 * true.
	 */
	private boolean validDescription;
	private boolean validInput;
	private boolean validSimulationCode;
	private boolean validOutput;
	
	//Especial - L10n --------------------------------------------
	@Inject @Translation private Messages messages;
	@Inject @Translation private Icons icons;
	
	//Especial - Content providers ---------------------------------------------------------------------------------------------------------------------------------
	@Inject private InputContentProvider inputContentProvider;
	@Inject private InputParameterColumnLabelProvider inputParameterColumnLabelProvider;
	@Inject private InputValueColumnLabelProvider inputValueColumnLabelProvider;
	
	//Especial - Style engine ---------------------------------------------------------------------------------------------------------------------------------------
	@Inject private IStylingEngine engine;
	
	//Especial - Context (for children contexts) ------------------------------------------------------------------------------------------------------------------
	@Inject private IEclipseContext context;
	
	//Especial - Injected data ---------------------------------------------------------------------------------------------------------------------------------------
	@Inject @Optional @Named(RESERVED_MODULE_NAMES)
	private Set<String> reservedNames;
	@Inject @Optional @Named(EDITABLE)
	private Boolean editable;
	/**
	 * Module to edit; when absent the dialog creates a new one, and after OK it holds the result
	 * returned by getModule.
	 */
	@Inject @Optional
	private Module module;
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//CLASS CONSTRUCTOR---------------------------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Inject
	public ModuleDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);
	}
	
	/**
	 * Runs after field injection and before any control is built, so later code can use
	 * reservedNames and unbox editable without null checks; a missing set becomes empty and a
	 * missing flag means editable.
	 */
	@PostConstruct
	private void initialize() {
		if(reservedNames == null)
			reservedNames = new HashSet<>();
		if(editable == null)
			editable = true;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//CONTROL CREATION------------------------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The parent dialog area is reused as the container so the title area stays above it.
		container = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(container);
		styleDialog();
		createControls();
		// Values are loaded before any listener exists, so filling the controls does not trigger
		// validation.
		setDialogInput();
		
		// In read-only mode no validators, decorations or listeners are created, so no validation
		// runs and the OK button is never disabled.
		if(editable) {
			createValidators();
			decorateControls();
			hookListeners();
		}
		return container;
	}
	
	//Style definitions -------------------------------------------------------------

	private void styleDialog() {
		//Style
		engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
		//Texts
		getShell().setText(module == null ? messages.new_module : messages.edit_module);
		// Both the title image and all texts switch between the create and edit variants depending
		// on whether a module was injected.
		setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, module == null ? icons.new_module_dialog : icons.edit_module_dialog));
		setTitle(module == null ? messages.new_module : messages.edit_module);
		setMessage(module == null ? messages.create_a_new_module_of_functions : messages.edit_module_of_functions, IMessageProvider.NONE);
	}

	//Controls creation --------------------------------------------------------------

	private void createControls() {
		createDialogComposite();
		createNameControl();
		createDescriptionControl();
		createInputControl();
		createSimulationCodeControl();
		createOutputControl();
	}

	/**
	 * Gives the container a zero-margin grid, replacing the default-margin grid applied just
	 * before; the margins and spacing come from dialogComposite instead.
	 */
	private void createDialogComposite() {
		GridLayoutFactory.fillDefaults().applyTo(container);
		dialogComposite = addWidget(new Composite(container, SWT.NULL));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(dialogComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(MARGIN, MARGIN).spacing(SPACING, 0).applyTo(dialogComposite);
	}
	
	/**
	 * Injects the new widget with this dialog's context and returns it, so creation and injection
	 * fit in one expression.
	 */
	private <T> T addWidget(T widget) {
		ContextInjectionFactory.inject(widget, context);
		return widget;
	}

	private void createNameControl() {
		Label nameLabel = addWidget(new Label(dialogComposite, SWT.LEFT));
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, MARGIN).grab(true, false).applyTo(nameLabel);
		nameLabel.setText(messages.name);
		// In read-only mode the field keeps its border but cannot be typed into.
		nameText = addWidget(new Text(dialogComposite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(nameText);
	}

	private void createDescriptionControl() {
		Label descriptionLabel = addWidget(new Label(dialogComposite, SWT.LEFT));
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, MARGIN).grab(true, false).applyTo(descriptionLabel);
		descriptionLabel.setText(messages.description);
		descriptionText = addWidget(new Text(dialogComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | (editable ? SWT.NONE : SWT.READ_ONLY)));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, DESCRIPTION_HEIGHT).grab(true, true).applyTo(descriptionText);
		descriptionLabel.setText(messages.description);
	}

	private void createInputControl() {
		Label inputLabel = addWidget(new Label(dialogComposite, SWT.LEFT));
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, MARGIN).grab(true, false).applyTo(inputLabel);
		inputLabel.setText(messages.input_parameters);
		createInputComposite();
		createInputViewer();
		if(editable)
			createInputButtons();
	}

	private void createInputComposite() {
		inputComposite = addWidget(new Composite(dialogComposite, SWT.NULL));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, INPUT_HEIGHT).grab(true, true).applyTo(inputComposite);
		// Two columns when editable (table plus button column), one otherwise, since the buttons
		// are then never created.
		GridLayoutFactory.swtDefaults().numColumns(editable ? 2 : 1).equalWidth(false).margins(0, 0).spacing(SPACING, 0).applyTo(inputComposite);
	}

	private void createInputViewer() {
		Composite inputTableComposite = addWidget(new Composite(inputComposite, SWT.NULL));
		GridDataFactory.fillDefaults().grab(true, true).applyTo(inputTableComposite);
		inputTableLayout = new TableColumnLayout();
		inputTableComposite.setLayout(inputTableLayout);
		// Single selection, so at most one parameter is acted on by modify and remove.
		inputViewer = addWidget(new TableViewer(inputTableComposite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER));
		createInputViewerColumns();
		setInputViewerColumnsDesign();
		inputViewer.setContentProvider(inputContentProvider);
	}

		/**
		 * Two columns, parameter and type, each drawing its cells through an injected label
		 * provider.
		 */
		private void createInputViewerColumns() {
			createTableViewerColumn(messages.parameter, icons.binding, inputParameterColumnLabelProvider);
			createTableViewerColumn(messages.type, icons.value, inputValueColumnLabelProvider);
		}

		/**
		 * Adds a resizable left-aligned column with header text, a plugin image and the label
		 * provider for its cells.
		 */
		private void createTableViewerColumn(String text, String icon, ColumnLabelProvider labelProvider) {
			TableViewerColumn tableViewerColumn = new TableViewerColumn(inputViewer, SWT.LEFT);
			TableColumn tableColumn = tableViewerColumn.getColumn();
			tableColumn.setResizable(true);
			tableColumn.setText(text);
			tableColumn.setImage(ResourceManager.getPluginImage(PLUGIN_ID, icon));
			tableViewerColumn.setLabelProvider(labelProvider);
		}

		private void setInputViewerColumnsDesign() {
			Table table = inputViewer.getTable();
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
		}

	private void createInputButtons() {
		Composite inputButtonsComposite = addWidget(new Composite(inputComposite, SWT.NULL));
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, true).applyTo(inputButtonsComposite);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).spacing(SPACING, SPACING).applyTo(inputButtonsComposite);
		// Each button runs its parameter action on selection; modify and remove are enabled later
		// by configureInputButtons.
		addInputButton = createButton(messages.add_button, inputButtonsComposite, e -> requestParameter());
		modifyInputButton = createButton(messages.modify_button, inputButtonsComposite, e -> modifyParameter());
		removeInputButton = createButton(messages.remove_button, inputButtonsComposite, e -> removeParameter());
	}

	private Button createButton(String text, Composite composite, Listener selectionListener) {
		Button button = addWidget(new Button(composite, SWT.PUSH));
		button.setText(text);
		button.addListener(SWT.Selection, selectionListener);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(false, false).applyTo(button);
		return button;
	}
	
		/**
		 * Opens an empty parameter dialog; on OK the new entry is added to the map, the table is
		 * refreshed with that entry reselected, and the whole form is revalidated because an empty
		 * map is an error.
		 */
		private void requestParameter() {
			preserved = openParameterDialog(null);
			if(preserved != null) {
				// put overwrites any entry with the same key, so a duplicate key replaces the old
				// value rather than adding a row.
				input.put(preserved.getKey(), preserved.getValue());
				refreshInputViewer();
				checkInputControls();
			}
		}
			
			/**
			 * Null when the dialog was cancelled, otherwise whatever entry the dialog reports.
			 */
			private Entry<String, String> openParameterDialog(Entry<String, String> parameter) {
				ParameterDialog parameterDialog = executeParameterDialog(parameter);
				return parameterDialog != null ? parameterDialog.getEntry() : null;
			}
				
				private ParameterDialog executeParameterDialog(Entry<String, String> parameter) {
					// A child context keeps the values set below out of this dialog's own context;
					// it is disposed once open returns.
					IEclipseContext dialogContext = context.createChild();
					ParameterDialog parameterDialog = generateParameterDialog(dialogContext, parameter);
					// On cancel the result is null, so callers leave the input map untouched.
					parameterDialog = parameterDialog.open() == Window.OK ? parameterDialog : null;
					dialogContext.dispose();
					return parameterDialog;
				}
				
					/**
					 * The current keys go under "reserved.parameter.names" and the entry to edit,
					 * or null for a new one, under "parameter"; the dialog is then created by
					 * injection from that context.
					 */
					private ParameterDialog generateParameterDialog(IEclipseContext context ,Entry<String, String> parameter) {
						context.set("reserved.parameter.names", obtainCurrentParameters());
						context.set("parameter", parameter);
						return ContextInjectionFactory.make(ParameterDialog.class, context);
					}
					
						/**
						 * Returns a copy, so the parameter dialog never works on the live key set
						 * of the input map.
						 */
						private Set<String> obtainCurrentParameters() {
							return new HashSet<>(input.keySet());
						}
						
		/**
		 * Runs only from the modify button, which is enabled only while a row is selected, so
		 * selection is not null here.
		 */
		private void modifyParameter() {
			// Opens the parameter dialog prefilled with the row last recorded by
			// configureInputButtons. The returned entry replaces it in the map, under its own key.
			preserved = openParameterDialog(selection);
			if(preserved != null) {
				// The old key is removed first so a renamed parameter does not leave its previous
				// row behind; if the key is unchanged the put simply restores it.
				input.remove(selection.getKey());
				input.put(preserved.getKey(), preserved.getValue());
				refreshInputViewer();
				checkInputControls();
			}
		}
		
		/**
		 * Enabled only while a row is selected; the map loses that key and the form is
		 * revalidated, which flags the table when the last parameter goes.
		 */
		private void removeParameter() {
			input.remove(selection.getKey());
			refreshInputViewer();
			checkInputControls();
		}
	
			/**
			 * Order matters: the input is set and refreshed before reselecting, so the selected
			 * entry is among the rows, and columns are sized last from the refreshed widths.
			 */
			private void refreshInputViewer() {
				inputViewer.setInput(input);
				inputViewer.refresh();
				// Changing the selection fires the selection listener, which updates the modify
				// and remove buttons.
				recoverSelection();
				layoutTableColumns();
			}
	
			/**
			 * Relies on exactly two columns, as built in createInputViewerColumns.
			 */
			private void layoutTableColumns() {
				TableColumn[] columns = inputViewer.getTable().getColumns();
				Integer[] widths  = Arrays.stream(columns).map(TableColumn::getWidth).toArray(i -> new Integer[i]);
				// Weight 0 keeps the parameter column at a fixed width: its current width plus
				// padding, at least 120 pixels; for a width of 80 that is max(120, 90) = 120, for
				// 150 it is 160.
				inputTableLayout.setColumnData(columns[0], new ColumnWeightData(0, Math.max(INPUT_PARAMETER_MIN_WIDTH, widths[0] + INPUT_PARAMETER_PADDING)));
				// Weight 100 makes the type column take all remaining table width, with its
				// current width as its minimum.
				inputTableLayout.setColumnData(columns[1], new ColumnWeightData(100, widths[1]));
			}
		
			/**
			 * Does nothing when no entry was added or edited, as after a removal or the initial
			 * load.
			 */
			private void recoverSelection() {
				if(preserved != null) {
					// preserved is cleared right after use so a later refresh does not reselect
					// it.
					inputViewer.setSelection(new StructuredSelection(preserved));
					preserved = null;
				}
			}
		
	private void createSimulationCodeControl() {
		Label simulationLabel = addWidget(new Label(dialogComposite, SWT.LEFT));
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, MARGIN).grab(true, false).applyTo(simulationLabel);
		simulationLabel.setText(messages.simulation_code);
		simulationCodeEditor = addWidget(new JavaScriptEditor(dialogComposite, editable ? SWT.NONE : SWT.READ_ONLY));
		GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).minSize(0, CODE_HEIGHT).applyTo(simulationCodeEditor);
	}

	private void createOutputControl() {
		Label outputLabel = addWidget(new Label(dialogComposite, SWT.LEFT));
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, MARGIN).grab(true, false).applyTo(outputLabel);
		outputLabel.setText(messages.output);
		outputText = addWidget(new Text(dialogComposite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(outputText);
	}

	//Controls decoration --------------------------------------------------------------------------------

	private void createValidators() {
		nameInputValidator = createValidatorForNameText();
		descriptionInputValidator = createValidatorForDescriptionText();
		simulationCodeInputValidator = createValidatorForSimulationCodeEditor();
		outputInputValidator = createValidatorForOutputText();
	}

		/**
		 * Checks in order: empty after trimming, a reserved name, then any disallowed character;
		 * the first failing check supplies the message. For example "Sum#1" passes the first two
		 * and fails on '#'.
		 */
		private IInputValidator createValidatorForNameText() {
			return newText -> 
				{
					// Trimming applies only to validation; the name cached in checkName and saved
					// on OK is the untrimmed text.
					newText = newText.trim();
					if(newText.isEmpty())
						return messages.module_invalid_name_empty;
					// The edited module's own name was removed from this set in setDialogInput, so
					// keeping it is not reported as reserved.
					if(reservedNames.contains(newText))
						return messages.module_invalid_name_reserved;
					// The message is formatted with the readable list of extra characters.
					return Pattern.compile(NAME_PATTERN).matcher(newText).find() ? MessageFormat.format(messages.module_invalid_name_character, NAME_SPECIAL_CHARACTERS_READABLE) : null;
				};
		}
		
		/**
		 * An empty description is allowed; only characters outside the name character set are
		 * rejected.
		 */
		private IInputValidator createValidatorForDescriptionText() {
			return newText -> 
				{
					newText = newText.trim();
					return Pattern.compile(NAME_PATTERN).matcher(newText).find() ? MessageFormat.format(messages.module_invalid_description_character, NAME_SPECIAL_CHARACTERS_READABLE) : null;
				};
		}
		
		/**
		 * Any non-blank code passes; its content is not checked.
		 */
		private IInputValidator createValidatorForSimulationCodeEditor() {
			return newText -> newText.trim().isEmpty() ? messages.module_invalid_code_empty : null;
		}
		
		/**
		 * Empty after trimming is an error, then any character outside the output set.
		 */
		private IInputValidator createValidatorForOutputText() {
			return newText ->
				{
				newText = newText.trim();
				if(newText.isEmpty())
					return messages.module_invalid_output_empty;
				return Pattern.compile(OUTPUT_PATTERN).matcher(newText).find() ? MessageFormat.format(messages.module_invalid_output_character, OUTPUT_SPECIAL_CHARACTERS_READABLE) : null;
				};
		}

	private void decorateControls() {
		nameTextControlDecoration = createControlDecorator(nameText);
		descriptionTextControlDecoration = createControlDecorator(descriptionText);
		// The table's parent is the composite built in createInputViewer.
		inputViewerControlDecoration = createCompositeDecorator(inputViewer.getTable().getParent());
		simulationCodeEditorControlDecoration = createControlDecorator(simulationCodeEditor);
		outputTextControlDecoration = createControlDecorator(outputText);
	}

		/**
		 * Every decoration sits at the top left of its control, two pixels out, and stays hidden
		 * until a check reports an error.
		 */
		private static ControlDecoration createControlDecorator(Control control) {
			ControlDecoration controlDecoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
			controlDecoration.setMarginWidth(DECORATOR_MARGIN);
			return controlDecoration;
		}
	
		private static ControlDecoration createCompositeDecorator(Composite composite) {
			ControlDecoration controlDecoration = new ControlDecoration(composite, SWT.TOP | SWT.LEFT);
			controlDecoration.setMarginWidth(DECORATOR_MARGIN);
			return controlDecoration;
		}
	
	//Inputs ---------------------------------------------------------------------------------------------

	private void setDialogInput() {
		// For an existing module the fields are filled from it, and its current name is dropped
		// from the reserved set so it can be kept.
		if(module != null) {
			nameText.setText(module.getName());
			descriptionText.setText(module.getDescription());
			simulationCodeEditor.setText(module.getSimulationCode());
			outputText.setText(module.getOutput());
			reservedNames.remove(module.getName());
		}
		// The parameters are copied into a new map so adds, edits and removals in the dialog do
		// not change the module's own map; a new module starts with an empty map.
		input = module != null ? module.getInput().entrySet().stream().collect(Collectors.toMap(entry -> new String(entry.getKey()), entry -> new String(entry.getValue()))) : new HashMap<>();
		refreshInputViewer();
		// Every field starts invalid until the first check; for editable dialogs that check runs
		// when the buttons are created.
		validName = false;
		validDescription = false;
		validInput = false;
		validSimulationCode = false;
		validOutput = false;
	}

	/**
	 * One listener revalidates the whole form on every keystroke in any text field or the code
	 * editor.
	 */
	private void hookListeners() {
		ModifyListener modifyListener = modifyEvent -> checkInputControls();
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);
		simulationCodeEditor.addModifyListener(modifyListener);	
		outputText.addModifyListener(modifyListener);
		// Table selection changes only update the modify and remove buttons and do not revalidate.
		inputViewer.addSelectionChangedListener(selectionEvent -> configureInputButtons());
	}
	
	/**
	 * Runs after createDialogArea, so validators and decorations exist, and the OK button exists
	 * before the first check needs it; read-only dialogs get only OK.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);
		if(editable) {
			createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, false);
			// First validation, giving error icons, the title message and the OK state for the
			// loaded values.
			checkInputControls();
		}
	}
	
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//CONTROLS VALIDATION---------------------------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------	
	private void checkInputControls() {
		// Order matters: checkState fills the caches and flags that the decoration, message and
		// button steps then read.
		checkState();
		controlTextDecorationsState();
		controlDialogMessage();
		configureButtons();
	}

	/**
	 * Each check reads its control, stores the value, and sets the state message and validity
	 * flag.
	 */
	private void checkState() {
		checkName();
		checkDescription();
		checkInput();
		checkSimulationCode();
		checkOutput();
	}
	
		private void checkName() {
			// The raw text is cached for okPressed; only the validator trims it.
			name = nameText.getText();
			stateName = nameInputValidator.isValid(name);
			validName = stateName == null;
		}
	
		private void checkDescription() {
			description = descriptionText.getText();
			stateDescription = descriptionInputValidator.isValid(description);
			validDescription = stateDescription == null;
		}
		
		/**
		 * An empty parameter map is the only input error.
		 */
		private void checkInput() {
			stateInput = validateInput();
			validInput = stateInput == null;
			// The modify and remove buttons exist only in editable mode.
			if(editable)
				configureInputButtons();
		}
		
			private String validateInput() {
				return input.isEmpty() ? messages.module_invalid_input_empty : null;
			}
			
			/**
			 * Records the selected row for modify and remove, and enables both buttons only while
			 * a row is selected.
			 */
			private void configureInputButtons() {
				selection = getSelection();
				modifyInputButton.setEnabled(selection != null);
				removeInputButton.setEnabled(selection != null);
			}
			
				private Entry<String, String> getSelection() {
					// With single selection the first element is the only one; rows are the map
					// entries supplied by the content provider.
					return inputViewer.getSelection().isEmpty() ? null : (Entry<String, String>)inputViewer.getStructuredSelection().getFirstElement();
				}
	
		private void checkSimulationCode() {
			simulationCode = simulationCodeEditor.getText();
			stateSimulationCode = simulationCodeInputValidator.isValid(simulationCode);
			validSimulationCode = stateSimulationCode == null;
		}
		
		private void checkOutput() {
			output = outputText.getText();
			stateOutput = outputInputValidator.isValid(output);
			validOutput = stateOutput == null;
		}
	
	/**
	 * Each field's decoration shows its own state message with an error icon, or hides when the
	 * field is valid.
	 */
	private void controlTextDecorationsState() {
		controlNameControlDecorationState();
		controlDescriptionControlDecorationState();
		controlInputControlDecorationState();
		controlSimulationCodeControlDecorationState();
		controlOutputControlDecorationState();
	}
	
		private void controlNameControlDecorationState() {
			configureControlDecoration(nameTextControlDecoration, stateName, validName ? null : FieldDecorationRegistry.DEC_ERROR);
		}
	
		private void controlDescriptionControlDecorationState() {
			configureControlDecoration(descriptionTextControlDecoration, stateDescription, validDescription ? null : FieldDecorationRegistry.DEC_ERROR);
		}
		
		private void controlInputControlDecorationState() {
			configureControlDecoration(inputViewerControlDecoration, stateInput, validInput ? null : FieldDecorationRegistry.DEC_ERROR);
		}

		private void controlSimulationCodeControlDecorationState() {
			configureControlDecoration(simulationCodeEditorControlDecoration, stateSimulationCode, validSimulationCode ? null : FieldDecorationRegistry.DEC_ERROR);
		}
		
		private void controlOutputControlDecorationState() {
			configureControlDecoration(outputTextControlDecoration, stateOutput, validOutput ? null : FieldDecorationRegistry.DEC_ERROR);
		}
	
		/**
		 * An icon appears only for a non-null, non-empty message; a valid field passes a null
		 * message and is hidden.
		 */
		private static void configureControlDecoration(ControlDecoration controlDecoration, String description, String decorationId) {
			controlDecoration.setDescriptionText(description);
			// A null id is passed only alongside a null message, so the registry lookup runs only
			// for invalid fields.
			if(description != null && !description.isEmpty()) {
				FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
				controlDecoration.setImage(fieldDecoration.getImage());
				controlDecoration.show();
			}
			else {
				controlDecoration.hide();
			}	
		}
	
	/**
	 * Counts invalid fields in form order; one invalid field shows that field's message, two or
	 * more show a generic one. For example, an empty name alone gives the invalid-name message,
	 * while an empty name and empty output give the generic one.
	 */
	private void controlDialogMessage() {
		int invalidFields = 0;
		String errorMessage = null;
		if(!validName) {
			invalidFields++;
			errorMessage = messages.invalid_name;
		}
		if(!validDescription) {
			invalidFields++;
			errorMessage = messages.invalid_description;
		}
		if(!validInput) {
			invalidFields++;
			errorMessage = messages.invalid_input;
		}
		if(!validSimulationCode) {
			invalidFields++;
			errorMessage = messages.invalid_simulation_code;
		}
		if(!validOutput) {
			invalidFields++;
			errorMessage = messages.invalid_output;
		}
		// The generic message replaces the last specific message whenever more than one field
		// failed.
		if(invalidFields > 1)
			errorMessage = messages.there_are_invalid_fields;
		setErrorMessage(errorMessage);
	}
	
	private void configureButtons() {
		// OK is enabled only when all five fields passed their last check.
		getButton(IDialogConstants.OK_ID).setEnabled(validName && validDescription && validInput && validSimulationCode && validOutput);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//CORE FUNCTIONALITY----------------------------------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void okPressed() {
		// For a new module all cached values go into a fresh Module; for an existing one a copy is
		// changed only in the fields that differ; with no changes, or in read-only mode, module
		// becomes null, so getModule returns null.
		if(editable) {
			if(module == null)
				module = new Module(null, name, description, simulationCode, input, output);
			else if(moduleHasChanges()) {
				// Changes go to a copy, and module is replaced by it, so the caller gets the
				// edited module while the injected one keeps its values.
				module = module.copy();
				if(!name.equals(module.getName()))
					module.setName(name);
				if(!description.equals(module.getDescription()))
					module.setDescription(description);
				if(!equalInputs(input, module.getInput()))
					module.setInput(input);
				if(!simulationCode.equals(module.getSimulationCode()))
					module.setSimulationCode(simulationCode);
				if(!output.equals(module.getOutput()))
					module.setOutput(output);
			}
			else
				module = null;
		}
		else
			module = null;
		// Closes the dialog with OK as the return code.
		super.okPressed();
	}

		/**
		 * Maps are equal when they have the same size, each key of the first exists in the second,
		 * and both values are non-null and equal; {a=x} against {a=y} gives false.
		 */
		private boolean equalInputs(Map<String, String> first, Map<String, String> second) {
			if(first == null && second == null)
				return true;
			if(first == null ^ second == null)
				return true;
			// Same size plus every key of the first found in the second means both hold the same
			// key set.
			if(first.size() != second.size())
				return false;	
			for(String key : first.keySet()) {
				if(!second.containsKey(key))
					return false;
				String firstValue = first.get(key);
				String secondValue = second.get(key);
				// A null value counts as a difference even when both sides hold null.
				if(firstValue == null || secondValue == null)
					return false;
				else if(!firstValue.equals(secondValue))
					return false;	
			}
			return true;
		}
		
		/**
		 * Compares the cached field values with the module's current values; any single difference
		 * is a change.
		 */
		private boolean moduleHasChanges() {
			String currentName = module.getName();
			String currentDescription = module.getDescription();
			Map<String, String> currentInput = module.getInput();
			String currentSimulationCode = module.getSimulationCode();
			String currentOutput = module.getOutput();
			return !name.equals(currentName) ||
					!description.equals(currentDescription) ||
					!equalInputs(input, currentInput) ||
					!simulationCode.equals(currentSimulationCode) ||
					!output.equals(currentOutput);
		}
	
	//OUTPUTS --------------
	public Module getModule() {
		// Null after cancel, in read-only mode, or when OK was pressed with no changes; otherwise
		// the new or edited module.
		return module;
	}
	
	/**
	 * Enlarges the computed size so the dialog is at least 350 by 300 dialog units, converted with
	 * the dialog's font metrics.
	 */
	@Override
	protected Point getInitialSize() {
		Point shellSize = super.getInitialSize();
		return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH), shellSize.x), Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT), shellSize.y));
	}
}
