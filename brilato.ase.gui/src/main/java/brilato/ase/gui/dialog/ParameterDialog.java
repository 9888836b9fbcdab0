/*
 * Asks the user for an input parameter's name and type, either creating a new pair or editing an
 * injected one, and returns the outcome as a key/value entry. Eclipse dependency injection
 * supplies the shell, texts, icons, styling engine, reserved names and optional entry.
 * createDialogArea then builds, fills, validates and wires the two text fields in a fixed order.
 * Each keystroke runs checkInput, which reruns both validators and updates the field decorations,
 * the title-area error and the OK button from the same flags. okPressed turns the last checked
 * text into the entry returned by getEntry, or null for an unchanged edit.
 */
package brilato.ase.gui.dialog;

import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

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
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class ParameterDialog extends TitleAreaDialog {

    // **********************
    // ** Public fields
    // **********************
    public static final String RESERVED_PARAMETER_NAMES = "reserved.parameter.names";
    /**
     * Context key of the optional entry; when a value is bound under it, the dialog opens in edit
     * mode with that name and type filled in.
     */
    public static final String PARAMETER = "parameter";

    // **********************
    // ** Private static final fields
    // **********************
    private static final String PLUGIN_ID = "brilato.ase.gui";
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    private static final String PARAMETER_SPECIAL_CHARACTERS_PATTERN = "\\_";
    /**
     * Negated character class that matches any one character other than an ASCII letter or
     * underscore, so a single find() is enough to reject a name: "max_value" passes while "value2"
     * fails on the digit.
     */
    private static final String PARAMETER_PATTERN = "[^a-zA-Z"
            + PARAMETER_SPECIAL_CHARACTERS_PATTERN + "]";
    /**
     * Readable form of the extra allowed characters, put into the invalid-character message; it
     * has to list the same characters the pattern above allows.
     */
    private static final String PARAMETER_SPECIAL_CHARACTERS_READABLE = "_";
    private static final String TYPE_SPECIAL_CHARACTERS_PATTERN = "\\_\\.\\[\\]";
    /**
     * Like PARAMETER_PATTERN but also allows dot and square brackets, so "java.lang.String[]"
     * passes while "List<String>" fails at the first angle bracket.
     */
    private static final String TYPE_PATTERN = "[^a-zA-Z"
            + TYPE_SPECIAL_CHARACTERS_PATTERN + "]";
    private static final String TYPE_SPECIAL_CHARACTERS_READABLE = "_.[]";
    private static final int MARGIN = 10;
    private static final int SPACING = 10;
    private static final int DECORATOR_MARGIN = 2;

    // **********************
    // ** Private fields
    // **********************
    private Composite container;
    /**
     * This and type hold the raw, untrimmed texts captured by the last check; okPressed builds the
     * result from these, not from the trimmed copies the validators test.
     */
    private String parameter;
    private String type;

    // **********************
    // ** Private fields
    // **********************
    private Text parameterText;
    private Text typeText;
    private IInputValidator parameterInputValidator;
    private IInputValidator typeInputValidator;

    // **********************
    // ** Private fields
    // **********************
    private ControlDecoration parameterTextControlDecoration;
    private ControlDecoration typeTextControlDecoration;

    // **********************
    // ** Private fields
    // **********************
    private String stateParameter;
    /**
     * This and stateParameter hold the validator messages from the last check, null when the field
     * passed; they feed the decoration tooltip and the validity flags below.
     */
    private String stateType;

    /**
     * Derived from whether the state strings are null; together they decide the dialog error
     * message and whether OK is enabled.
     */
    private boolean validParameter;
    private boolean validType;

    // **********************
    // ** Private injected fields
    // **********************
    @Inject @Translation private Messages messages;
    @Inject @Translation private Icons icons;
    @Inject private IStylingEngine engine;
    /**
     * Names a parameter may not take, compared with the trimmed name by exact, case-sensitive
     * contains.
     */
    @Inject @Named(RESERVED_PARAMETER_NAMES) private Set<String> reservedNames;
    /**
     * Optional, so it is null when unbound; null selects the "new" texts and icon, non-null
     * selects edit mode. After okPressed it holds the result instead of the input.
     */
    @Inject @Optional @Named(PARAMETER) private Map.Entry<String, String> entry;

    // **********************
    // ** Constructor
    // **********************
    @Inject
    public ParameterDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        // The active shell taken from the context becomes the dialog's parent.
        super(shell);
    }

    /**
     * Runs after field injection, so a null reserved-name set is replaced by an empty one before
     * any validator reads it.
     */
    @PostConstruct
    private void initialize() {
        if (reservedNames == null) reservedNames = new HashSet<String>();
    }

    // **********************
    // ** Overridden methods
    // **********************
    @Override
    protected Control createDialogArea(Composite parent) {
        container = (Composite) super.createDialogArea(parent);

        // This layout is overwritten by createControls, which applies fillDefaults to the same
        // container.
        GridLayoutFactory.swtDefaults().applyTo(container);
        styleDialog();
        createControls();
        // setInput fills the texts before hookListeners adds the modify listeners, so its setText
        // calls do not run checkInput while getButton would still find no OK button; JFace creates
        // the dialog area before the button bar.
        setInput();
        createValidators();
        decorateControls();
        hookListeners();

        return container;
    }

    private void styleDialog() {
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);

        getShell().setText(entry == null ? messages.new_input_parameter :
                messages.edit_input_parameter);

        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID,
                entry == null ? icons.new_input_parameter_dialog :
                icons.edit_input_parameter_dialog));

        setTitle(entry == null ? messages.new_input_parameter :
                messages.edit_input_parameter);

        setMessage(entry == null ? messages.create_a_new_input_parameter :
                messages.edit_input_parameter, IMessageProvider.NONE);
    }

    private void createControls() {
        GridLayoutFactory.fillDefaults().applyTo(container);

        Composite composite = new Composite(container, SWT.NONE);
        GridDataFactory.fillDefaults()
                .grab(true, true).applyTo(composite);

        // One column, so each label sits above its text field; each label's indent adds MARGIN
        // pixels of space above it.
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
                .margins(MARGIN, MARGIN).spacing(SPACING, 0).applyTo(composite);

        Label parameterLabel = new Label(composite, SWT.LEFT);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.END)
                .indent(0, MARGIN)
                .grab(false, false).applyTo(parameterLabel);
        parameterLabel.setText(messages.name);

        parameterText = new Text(composite, SWT.BORDER);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP)
                .grab(true, false).applyTo(parameterText);

        Label typeLabel = new Label(composite, SWT.LEFT);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.END)
                .indent(0, MARGIN)
                .grab(false, false).applyTo(typeLabel);
        typeLabel.setText(messages.type);

        typeText = new Text(composite, SWT.BORDER);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP)
                .grab(true, false).applyTo(typeText);
    }

    private void createValidators() {
        parameterInputValidator = createValidatorForParameterText();
        typeInputValidator = createValidatorForTypeText();
    }

    private IInputValidator createValidatorForParameterText() {
        // The validator returns null for acceptable text and otherwise the message to show. Checks
        // run as empty, then reserved, then characters, so "  " reports empty and a reserved name
        // reports reserved even if it also has bad characters.
        return newText -> {
            newText = newText.trim();

            if (newText.isEmpty())
                return messages.parameter_invalid_parameter_empty;

            if (reservedNames.contains(newText))
                return messages.parameter_invalid_parameter_reserved;

            Pattern pattern = Pattern.compile(PARAMETER_PATTERN);
            Matcher matcher = pattern.matcher(newText);

            // find() stops at the first disallowed character anywhere; trimming means surrounding
            // spaces are ignored, but "my name" fails on the inner space.
            return matcher.find() ?
                    MessageFormat.format(messages
                                    .parameter_invalid_parameter_character,
                            PARAMETER_SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private IInputValidator createValidatorForTypeText() {
        return newText -> {
            newText = newText.trim();

            // Types have no reserved list; only emptiness and the character class are checked.
            if (newText.isEmpty())
                return messages.parameter_invalid_type_empty;

            Pattern pattern = Pattern.compile(TYPE_PATTERN);
            Matcher matcher = pattern.matcher(newText);

            return matcher.find() ? MessageFormat.format(
                    messages.parameter_invalid_type_character,
                    TYPE_SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private void decorateControls() {
        parameterTextControlDecoration = createTextControlDecorator(parameterText);
        typeTextControlDecoration = createTextControlDecorator(typeText);
    }

    private static ControlDecoration createTextControlDecorator(Text text) {
        // The decoration sits at the top-left corner of the text, offset by DECORATOR_MARGIN
        // pixels; configureControlDecoration later sets its image and visibility.
        ControlDecoration controlDecoration = new ControlDecoration(text,
                SWT.TOP | SWT.LEFT);
        controlDecoration.setMarginWidth(DECORATOR_MARGIN);

        return controlDecoration;
    }

    private void setInput() {
        if (entry != null) {
            parameterText.setText(entry.getKey());
            typeText.setText(entry.getValue());
            // The name being edited must not count as reserved
            reservedNames.remove(entry.getKey());
        }

        // Both flags start false; the checkInput call from createButtonsForButtonBar sets their
        // real values once the OK button exists.
        validParameter = false;
        validType = false;
    }

    private void hookListeners() {
        // One listener serves both fields, so editing either one revalidates both and the shared
        // error message stays consistent.
        ModifyListener modifyListener = modifyEvent -> checkInput();

        parameterText.addModifyListener(modifyListener);
        typeText.addModifyListener(modifyListener);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, messages.button_ok,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                messages.button_cancel, false);
        // Runs once, after the buttons exist, so the initial state shows at once: a new dialog
        // opens with both fields flagged empty and OK disabled, and an edit opens with OK enabled
        // if the injected values pass.
        checkInput();
    }

    private void checkInput() {
        // checkState must run first; the three following steps only read the flags and messages it
        // sets.
        checkState();
        controlTextDecorationsState();
        controlDialogMessage();
        configureButtons();
    }

    private void checkState() {
        checkParameter();
        checkType();
    }

    private void checkParameter() {
        parameter = parameterText.getText();

        // isValid returns null or a message, and the flag records only whether it was null.
        stateParameter = parameterInputValidator.isValid(parameter);
        validParameter = stateParameter == null;
    }

    private void checkType() {
        type = typeText.getText();

        stateType = typeInputValidator.isValid(type);
        validType = stateType == null;
    }

    private void controlTextDecorationsState() {
        controlParameterControlDecorationState();
        controlTypeControlDecorationState();
    }

    private void controlParameterControlDecorationState() {
        // decorationId is null for a valid field, but stateParameter is then null too, so
        // configureControlDecoration takes the hide branch and never looks up the null id.
        String decorationId = validParameter ? null :
                FieldDecorationRegistry.DEC_ERROR;
        configureControlDecoration(parameterTextControlDecoration,
                stateParameter, decorationId);
    }

    private void controlTypeControlDecorationState() {
        String decorationId = validType ? null :
                FieldDecorationRegistry.DEC_ERROR;
        configureControlDecoration(typeTextControlDecoration,
                stateType, decorationId);
    }

    private static void configureControlDecoration(ControlDecoration
                                                          controlDecoration,
                                                   String description,
                                                   String decorationId) {
        // The tooltip text is replaced every time, even with null, so a corrected field loses its
        // old message.
        controlDecoration.setDescriptionText(description);

        // Only a non-empty message shows the error image; null or empty hides the decoration.
        if (description != null && ! description.isEmpty()) {
            FieldDecoration fieldDecoration = FieldDecorationRegistry
                    .getDefault().getFieldDecoration(decorationId);

            controlDecoration.setImage(fieldDecoration.getImage());
            controlDecoration.show();
        }
        else
            controlDecoration.hide();
    }

    private void controlDialogMessage() {
        // Both fields invalid gives one combined message and one invalid field names that field.
        // Both valid passes null, which clears the error line and lets the title area show the
        // message set in styleDialog again.
        setErrorMessage(
                (! validParameter && ! validType) ?
                        messages.there_are_invalid_fields :

                        ! validParameter ?
                                messages.invalid_parameter :

                                ! validType ?
                                        messages.invalid_type :

                                        null
        );
    }

    private void configureButtons() {
        // OK is enabled only when both validators returned null on the latest text.
        getButton(IDialogConstants.OK_ID).setEnabled(
                validParameter && validType);
    }

    @Override
    protected void okPressed() {
        // An unchanged edit leaves no entry as result
        if (entry == null)
            entry = new AbstractMap.SimpleEntry<>(parameter, type);

        else
            if (parameterHasChanges())
                entry = new AbstractMap.SimpleEntry<>(parameter, type);

            else
                entry = null;

        // super.okPressed sets the OK return code and closes the dialog; entry already holds the
        // result that getEntry reads.
        super.okPressed();
    }

    private boolean parameterHasChanges() {
        String currentParameter = entry.getKey();
        String currentType = entry.getValue();

        // Compares raw text, so adding only a trailing space counts as a change; editing ("count",
        // "int") to type "long" yields a new entry ("count", "long").
        return !parameter.equals(currentParameter) ||
                !type.equals(currentType);
    }

    // **********************
    // ** Public getters
    // **********************
    public Map.Entry<String, String> getEntry() {
        // Before the dialog opens this is the injected entry. After OK it is the new or changed
        // pair, or null if an edit changed nothing. After cancel it is still the injected one.
        return entry;
    }
}
