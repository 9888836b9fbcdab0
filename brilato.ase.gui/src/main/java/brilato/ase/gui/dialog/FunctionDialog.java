/*
 * A JFace title-area dialog for creating or editing a Function's name, module, description and
 * JavaScript code. Its inputs come from an Eclipse 4 context by injection; initialize fills in
 * defaults and the module list, then createDialogArea builds the widgets and loads the input. Only
 * in editable mode does it add validators, error decorations and modify listeners. Each edit then
 * runs checkInput, which reads all four fields, validates them, updates the decorations and the
 * title-area error, and enables OK only when every field is valid. okPressed turns the checked
 * values into a new Function, a changed copy, or null, which the caller reads through getFunction.
 */
package brilato.ase.gui.dialog;

import brilato.ase.Function;
import brilato.ase.Module;
import brilato.ase.gui.composite.JavaScriptEditor;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class FunctionDialog extends TitleAreaDialog {

    // Input

    public static final String RESERVED_FUNCTION_NAMES = "reserved.function.names";
    public static final String MODULE_NAMES = "module.names";
    public static final String DEFAULT_MODULE = "default.module";
    public static final String CODE = "code";
    public static final String EDITABLE = "editable";

    // Constants

    private static final String PLUGIN_ID = "brilato.ase.gui";
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    /**
     * Escaped body of a character class; NAMES_PATTERN negates it together with ASCII letters,
     * digits and space, so one find() hit means the text holds a character outside that set. For
     * example "sum(x)" is hit on "(", while "my_func-2" passes.
     */
    private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
    private static final String NAMES_PATTERN = "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";
    /**
     * Inserted into the validation messages through MessageFormat; it lists only the ASCII extras,
     * although the pattern also admits the accented letters.
     */
    private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
    /**
     * Sizes in dialog units, turned into pixels in getInitialSize.
     */
    private static final int MIN_DIALOG_WIDTH = 350;
    private static final int MIN_DIALOG_HEIGHT = 250;
    private static final int DESCRIPTION_HEIGHT = 50;
    private static final int CODE_HEIGHT = 100;
    private static final int MARGIN = 10;
    private static final int SPACING = 10;
    private static final int DECORATOR_MARGIN = 2;

    // Fields

    private Composite container;
    /**
     * Last values read by checkInput and used by okPressed; module stays null until the first
     * check runs.
     */
    private String name;
    private String module;
    private String description;
    private Text nameText;
    private Combo moduleCombo;
    private Text descriptionText;
    private JavaScriptEditor codeEditor;

    private IInputValidator nameInputValidator;
    private IInputValidator moduleInputValidator;
    private IInputValidator descriptionInputValidator;
    private IInputValidator codeInputValidator;
    private ControlDecoration nameTextControlDecoration;
    private ControlDecoration moduleComboControlDecoration;
    private ControlDecoration descriptionTextControlDecoration;
    private ControlDecoration codeEditorControlDecoration;

    /**
     * Each state field holds its validator's message, or null when the text is accepted; the
     * matching valid flag is derived from it and read by the decoration, message and button steps.
     */
    private String stateName;
    private String stateModule;
    private String stateDescription;
    private String stateCode;
    private boolean validName;
    private boolean validModule;
    private boolean validDescription;
    private boolean validCode;

    /**
     * Fixed in initialize; setInput finds the default module's index in this array, so the combo
     * can only ever show these entries.
     */
    private String[] moduleComboItems;

    // Injections

    @Inject
    @Optional
    @Named(CODE)
    private String code;

    @Inject
    @Translation
    private Messages messages;

    @Inject
    @Translation
    private Icons icons;

    @Inject
    private IStylingEngine engine;

    @Inject
    private IEclipseContext context;

    /**
     * Optional; initialize puts in an empty set when absent. setInput removes the edited
     * function's own name, and that removal acts on the injected set itself.
     */
    @Inject
    @Optional
    @Named(RESERVED_FUNCTION_NAMES)
    private Set<String> reservedNames;

    @Inject
    @Named(MODULE_NAMES)
    private Set<String> moduleNames;

    @Inject
    @Optional
    @Named(DEFAULT_MODULE)
    private String defaultModule;

    /**
     * A missing value is treated as true by initialize.
     */
    @Inject
    @Optional
    @Named(EDITABLE)
    private Boolean editable;

    @Inject
    private IASEService aseService;

    /**
     * Null means create mode; okPressed replaces it with the dialog's result.
     */
    @Inject
    @Optional
    private Function function;

    // Methods

    @Inject
    public FunctionDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
    }

    /**
     * Runs after field injection, so the optional fields can be checked for null here. Example:
     * editable with module names {"b","a"} and no function gives items ["a","b"] and default "a";
     * read-only with a function of category "Math" gives ["Math"] and default "Math"; no function
     * and no items leaves the default null.
     */
    @PostConstruct
    private void initialize() {
        if (reservedNames == null) {
            reservedNames = new HashSet<>();
        }

        if (editable == null) {
            editable = true;
        }

        // In read-only mode only the function's own category is offered, or nothing without a
        // function.
        moduleComboItems = editable
                ? moduleNames.stream().sorted().toArray(String[]::new)
                : (function != null ? new String[] { function.getCategory() } : new String[] {});

        if (defaultModule == null) {
            defaultModule = function != null
                    ? function.getCategory()
                    : (moduleComboItems.length > 0
                       ? moduleComboItems[0]
                       : null);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // setInput runs before listeners are hooked, so its setText calls do not trigger
        // checkInput while the validators and the OK button are still missing.
        container = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.swtDefaults().applyTo(container);

        styleDialog();
        createControls();
        setInput();

        // A read-only dialog never runs checkInput, so name, module and description stay null;
        // okPressed does not read them in that mode.
        if (editable) {
            createValidators();
            decorateControls();
            hookListeners();
        }

        return container;
    }

    private void styleDialog() {
        // CSS class name applied through the styling engine.
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
        getShell().setText(function == null ? messages.new_function : messages.edit_function);
        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID,
                function == null ? icons.new_function_dialog : icons.edit_function_dialog));
        setTitle(function == null ? messages.new_function : messages.edit_function);
        setMessage(function == null ? messages.create_a_new_function : messages.edit_function, IMessageProvider.NONE);
    }

    private void createControls() {
        GridLayoutFactory.fillDefaults().applyTo(container);

        Composite composite = new Composite(container, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.swtDefaults()
            .numColumns(1)
            .equalWidth(false)
            .margins(MARGIN, MARGIN)
            .spacing(SPACING, 0)
        .applyTo(composite);

        Label nameLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults()
            .align(SWT.LEFT, SWT.BOTTOM)
            .indent(0, SPACING)
            .grab(true, false)
        .applyTo(nameLabel);
        nameLabel.setText(messages.name);

        // SWT.NONE is zero, so in editable mode the OR adds no style bit.
        nameText = addWidget(new Text(composite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));
        GridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
        .applyTo(nameText);

        Label moduleLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults()
            .align(SWT.LEFT, SWT.BOTTOM)
            .indent(0, SPACING)
            .grab(true, false)
        .applyTo(moduleLabel);
        moduleLabel.setText(messages.module);

        Composite moduleComposite = addWidget(new Composite(composite, SWT.NONE));
        GridDataFactory.fillDefaults()
            .grab(true, false)
            .align(SWT.FILL, SWT.CENTER)
        .applyTo(moduleComposite);
        GridLayoutFactory.swtDefaults()
                .numColumns(2)
                .equalWidth(false)
                .margins(0, 0)
                .spacing(SPACING, 0)
            .applyTo(moduleComposite);

        // The combo is always read-only, so the user can only pick one of moduleComboItems;
        // checkModule maps "no selection" to an empty string.
        moduleCombo = addWidget(new Combo(moduleComposite, SWT.BORDER | SWT.READ_ONLY));
        GridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
        .applyTo(moduleCombo);
        moduleCombo.setItems(moduleComboItems);

        // Opens the module currently selected, or the function's category, in a view-only
        // ModuleDialog.
        Button moduleButton = addWidget(new Button(moduleComposite, SWT.PUSH));
        GridDataFactory.swtDefaults()
            .align(SWT.END, SWT.CENTER)
            .grab(false, false)
        .applyTo(moduleButton);
        moduleButton.setText(messages.open_button);
        moduleButton.addListener(SWT.Selection, e -> openModuleDialog());

        Label descriptionLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults()
            .align(SWT.LEFT, SWT.BOTTOM)
            .indent(0, SPACING)
            .grab(true, false)
        .applyTo(descriptionLabel);
        descriptionLabel.setText(messages.description);

        descriptionText = addWidget(new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER |
                (editable ? SWT.NONE : SWT.READ_ONLY)));
        GridDataFactory.swtDefaults()
            .align(SWT.FILL, SWT.FILL)
            .minSize(0, DESCRIPTION_HEIGHT)
            .grab(true, true)
        .applyTo(descriptionText);
        descriptionLabel.setText(messages.description);

        Label codeLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults()
            .align(SWT.LEFT, SWT.BOTTOM)
            .indent(0, SPACING)
            .grab(true, false)
        .applyTo(codeLabel);
        codeLabel.setText(messages.code);

        codeEditor = addWidget(new JavaScriptEditor(composite, editable ? SWT.NONE : SWT.READ_ONLY));
        GridDataFactory.swtDefaults()
            .grab(true, true)
            .align(SWT.FILL, SWT.FILL)
            .minSize(0, CODE_HEIGHT)
        .applyTo(codeEditor);
    }

    /**
     * Injects the dialog's context into each widget so its injected members are resolved, and
     * returns the same object so creation and layout can be chained.
     */
    private <T> T addWidget(T widget) {
        ContextInjectionFactory.inject(widget, context);
        return widget;
    }

    /**
     * A child context keeps the keys set for ModuleDialog out of this dialog's context; it is
     * disposed once the modal dialog returns.
     */
    private void openModuleDialog() {
        IEclipseContext dialogContext = context.createChild();
        ModuleDialog moduleDialog = generateDialogElements(dialogContext);
        moduleDialog = moduleDialog.open() == Window.OK
                ? moduleDialog
                : null;
        dialogContext.dispose();
    }

    /**
     * An empty reserved set and editable false make the module dialog view-only. The parameter is
     * the child context and hides the field of the same name.
     */
    private ModuleDialog generateDialogElements(IEclipseContext context) {
        context.set("reserved.module.names", new HashSet<String>());
        context.set("editable", false);
        // Before checkInput has run, module is still null, so the edited function's category is
        // used instead, or null without a function. A module that is not found is passed on as null.
        context.set(Module.class, moduleByName(module == null && function != null ? function.getCategory() : module).orElse(null));
        return ContextInjectionFactory.make(ModuleDialog.class, context);
    }

    /**
     * Wraps the service lookup so a module that is not found becomes an empty Optional.
     */
    private java.util.Optional<Module> moduleByName(String name) {
        return java.util.Optional.ofNullable(aseService.getModuleByName(name));
    }

    private void createValidators() {
        nameInputValidator = createValidatorForNameText();
        moduleInputValidator = createValidatorForModuleCombo();
        descriptionInputValidator = createValidatorForDescriptionText();
        codeInputValidator = createValidatorForCodeEditor();
    }

    private IInputValidator createValidatorForNameText() {
        // Checks run on the trimmed text in this order: empty, reserved, then characters. Example:
        // "  total " becomes "total"; if the reserved set holds "total", the reserved message
        // wins. checkName stores the untrimmed text, so the saved name keeps its spaces.
        return newText -> {
            newText = newText.trim();

            if (newText.isEmpty()) {
                return messages.function_invalid_name_empty;
            }

            if (reservedNames.contains(newText)) {
                return messages.function_invalid_name_reserved;
            }

            return Pattern.compile(NAMES_PATTERN).matcher(newText).find()
                    ? MessageFormat.format(messages.function_invalid_name_character, SPECIAL_CHARACTERS_READABLE)
                    : null;
        };
    }

    /**
     * Flags the empty string checkModule passes when nothing is selected.
     */
    private IInputValidator createValidatorForModuleCombo() {
        return newText -> newText.trim().isEmpty()
                ? messages.function_invalid_module_empty
                : null;
    }

    private IInputValidator createValidatorForDescriptionText() {
        // An empty description is accepted; only the characters are checked, so text with
        // punctuation such as "." or "," is reported.
        return newText -> {
            newText = newText.trim();

            return Pattern.compile(NAMES_PATTERN).matcher(newText).find()
                    ? MessageFormat.format(messages.function_invalid_description_character, SPECIAL_CHARACTERS_READABLE)
                    : null;
        };
    }

    /**
     * Any non-blank text passes; the code is not parsed.
     */
    private IInputValidator createValidatorForCodeEditor() {
        return newText -> newText.trim().isEmpty()
                ? messages.function_invalid_code_empty
                : null;
    }

    private void decorateControls() {
        nameTextControlDecoration = createControlDecorator(nameText);
        moduleComboControlDecoration = createControlDecorator(moduleCombo);
        descriptionTextControlDecoration = createControlDecorator(descriptionText);
        codeEditorControlDecoration = createControlDecorator(codeEditor);
    }

    private static ControlDecoration createControlDecorator(Control control) {
        // Placed at the control's top-left corner; configureControlDecoration sets the image and
        // shows or hides it.
        ControlDecoration controlDecoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
        controlDecoration.setMarginWidth(DECORATOR_MARGIN);
        return controlDecoration;
    }

    /**
     * The injected code is applied after the function's fields, so when both are given it replaces
     * the function's code. If the default module is not among the items, indexOf gives -1, and
     * Combo ignores an out-of-range select. The flags are reset here and computed by the first
     * checkInput.
     */
    private void setInput() {
        if (function != null) {
            nameText.setText(function.getName());
            descriptionText.setText(function.getDescription());
            codeEditor.setText(function.getCode());
            reservedNames.remove(function.getName());
        }

        if (defaultModule != null)
            moduleCombo.select(Arrays.asList(moduleComboItems).indexOf(defaultModule));
        if (code != null)
            codeEditor.setText(code);

        validName = false;
        validModule = false;
        validDescription = false;
        validCode = false;
    }

    private void hookListeners() {
        // One listener serves all four controls, so any edit revalidates every field, not just the
        // changed one.
        ModifyListener modifyListener = modifyEvent -> checkInput();

        nameText.addModifyListener(modifyListener);
        moduleCombo.addModifyListener(modifyListener);
        descriptionText.addModifyListener(modifyListener);
        codeEditor.addModifyListener(modifyListener);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK always exists; Cancel is added only in editable mode. The first checkInput runs here
        // because configureButtons needs the OK button to exist.
        createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);

        if (editable) {
            createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, false);
            checkInput();
        }
    }

    /**
     * checkState must come first, since the other three steps read the state and valid fields it
     * sets.
     */
    private void checkInput() {
        checkState();
        controlTextDecorationsState();
        controlDialogMessage();
        configureButtons();
    }

    private void checkState() {
        checkName();
        checkModule();
        checkDescription();
        checkCode();
    }

    private void checkName() {
        name = nameText.getText();
        stateName = nameInputValidator.isValid(name);
        validName = stateName == null;
    }

    private void checkModule() {
        // The index is -1 when nothing is selected, which becomes "" and fails the module
        // validator.
        int index = moduleCombo.getSelectionIndex();
        module = index == -1 ? "" : moduleCombo.getItem(index);
        stateModule = moduleInputValidator.isValid(module);
        validModule = stateModule == null;
    }

    private void checkDescription() {
        description = descriptionText.getText();
        stateDescription = descriptionInputValidator.isValid(description);
        validDescription = stateDescription == null;
    }

    private void checkCode() {
        code = codeEditor.getText();
        stateCode = codeInputValidator.isValid(code);
        validCode = stateCode == null;
    }

    private void controlTextDecorationsState() {
        controlNameControlDecorationState();
        controlModuleControlDecorationState();
        controlDescriptionControlDecorationState();
        controlCodeControlDecorationState();
    }

    private void controlNameControlDecorationState() {
        configureControlDecoration(nameTextControlDecoration, stateName,
                validName
                ? null
                : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlModuleControlDecorationState() {
        configureControlDecoration(moduleComboControlDecoration, stateModule,
                validModule
                ? null
                : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlDescriptionControlDecorationState() {
        configureControlDecoration(descriptionTextControlDecoration, stateDescription,
                validDescription
                ? null
                : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlCodeControlDecorationState() {
        configureControlDecoration(codeEditorControlDecoration, stateCode,
                validCode
                ? null
                : FieldDecorationRegistry.DEC_ERROR);
    }

    /**
     * A null or empty message hides the decoration; the registry is only asked for decorationId
     * when there is a message, so the null id passed for valid fields is never looked up.
     */
    private static void configureControlDecoration(ControlDecoration controlDecoration,
            String description, String decorationId) {
        controlDecoration.setDescriptionText(description);

        if (description != null && !description.isEmpty()) {
            FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
            controlDecoration.setImage(fieldDecoration.getImage());
            controlDecoration.show();
        } else {
            controlDecoration.hide();
        }
    }

    /**
     * Counts invalid fields: one gives that field's own message, two or more give the generic one.
     * Example: an empty name and empty code make the count 2, so there_are_invalid_fields is
     * shown; with all valid the message stays null and the error area is cleared.
     */
    private void controlDialogMessage() {
        int invalidFields = 0;
        String errorMessage = null;

        if (!validName) {
            ++invalidFields;
            errorMessage = messages.invalid_name;
        }

        if (!validModule) {
            ++invalidFields;
            errorMessage = messages.invalid_module;
        }

        if (!validDescription) {
            ++invalidFields;
            errorMessage = messages.invalid_description;
        }

        if (!validCode) {
            ++invalidFields;
            errorMessage = messages.invalid_code;
        }

        if (invalidFields > 1) {
            errorMessage = messages.there_are_invalid_fields;
        }

        setErrorMessage(errorMessage);
    }

    private void configureButtons() {
        // OK is enabled only when all four fields pass.
        getButton(IDialogConstants.OK_ID).setEnabled(validName && validModule && validDescription && validCode);
    }

    @Override
    protected void okPressed() {
        // Three outcomes: create mode builds a new Function from the checked values; edit mode
        // with changes calls copy() and applies only the setters whose values differ; an unchanged
        // edit or a read-only dialog leaves null, so getFunction then reports nothing to save.
        if (editable) {
            if (function == null) {
                function = new Function(null, module, name, description, code);
            } else if (functionHasChanges()) {
                function = function.copy();

                if (!name.equals(function.getName())) function.setName(name);
                if (!module.equals(function.getCategory())) function.setCategory(module);
                if (!description.equals(function.getDescription())) function.setDescription(description);
                if (!code.equals(function.getCode())) function.setCode(code);
            } else {
                function = null;
            }
        } else {
            function = null;
        }

        super.okPressed();
    }

    /**
     * Relies on checkInput having filled the fields, which createButtonsForButtonBar ensures in
     * editable mode. The checked values are the receivers of equals, so a null value on the
     * function counts as a change.
     */
    private boolean functionHasChanges() {
        String currentName = function.getName();
        String currentModule = function.getCategory();
        String currentDescription = function.getDescription();
        String currentCode = function.getCode();

        return !name.equals(currentName) ||
               !module.equals(currentModule) ||
               !description.equals(currentDescription) ||
               !code.equals(currentCode);
    }

    /**
     * After OK this is the result set by okPressed; after Cancel it still returns the injected
     * function, or null in create mode.
     */
    public Function getFunction() {
        return function;
    }

    @Override
    protected Point getInitialSize() {
        Point shellSize = super.getInitialSize();
        return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH), shellSize.x),
                         Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT), shellSize.y));
    }

}
