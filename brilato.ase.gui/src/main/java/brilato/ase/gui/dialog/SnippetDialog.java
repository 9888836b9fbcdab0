/*
 * Implements a JFace title-area dialog for creating, editing or viewing a script snippet, with its
 * name, repository, description and code. Dependencies and options come from an Eclipse context by
 * injection, and initialize() resolves the defaults before createDialogArea builds the widgets and
 * fills them. In editable mode, every modify event runs checkInput, which feeds each field through
 * its validator. The results update the state and valid fields, the error decorations, the
 * title-area message and the OK button. On OK, okPressed leaves a new or changed copy of the
 * snippet in getSnippet(), or null when there is nothing to save.
 */
package brilato.ase.gui.dialog;

import brilato.ase.Repository;
import brilato.ase.Snippet;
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
import org.eclipse.jface.dialogs.Dialog;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class SnippetDialog extends TitleAreaDialog {

    /* Context keys */
    /** Reserved names not allowed for the snippets when provided */
    public static final String RESERVED_SNIPPET_NAMES = "reserved.snippet.names";
    /** Valid names for the repositories */
    public static final String REPOSITORY_NAMES = "repository.names";
    /** The default repository to select; if null, the snippet's repository is selected when a snippet is provided,
     * otherwise the first value from the sorted 'repositoryNames' */
    public static final String DEFAULT_REPOSITORY = "default.repository";
    /** Any default value for the snippet's code property */
    public static final String CODE = "code";
    /** A flag to indicate whether the fields can be modified, if it is missing true is assumed.
     * When not editable the fields are read only and no Cancel button is created */
    public static final String EDITABLE = "editable";

    /* Snippet Dialog intermediate values */
    private static final String PLUGIN_ID = "brilato.ase.gui";
    /**
     * CSS class name given to the dialog shell through the styling engine in styleDialog.
     */
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";

    /**
     * Escaped characters that are allowed in names and descriptions besides ASCII letters, digits
     * and the space; they are inserted inside the character class built by NAMES_PATTERN.
     */
    private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da" +
                                                             "\u00e0\u00e8\u00ec\u00f2\u00f9\u00c0\u00c8\u00cc\u00d2\u00d9"   +
                                                             "\u00e4\u00eb\u00ef\u00f6\u00fc\u00c4\u00cb\u00cf\u00d6\u00dc"   +
                                                             "\u00e2\u00ea\u00ee\u00f4\u00fb\u00c2\u00ca\u00ce\u00d4\u00db\u00f1\u00d1";

    /**
     * A negated character class, so find() succeeds as soon as the text holds one character
     * outside the allowed set. For example, "my_snippet" finds nothing, while "my snippet!"
     * matches the '!'.
     */
    private static final String NAMES_PATTERN = "[^a-zA-Z0-9 " + SPECIAL_CHARACTERS_PATTERN + "]";

    /**
     * The short list of allowed punctuation shown to the user in the invalid-character messages,
     * in place of the full escaped pattern.
     */
    private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";

    /**
     * Minimum size in dialog units, converted to pixels in getInitialSize.
     */
    private static final int MIN_DIALOG_WIDTH = 350;
    private static final int MIN_DIALOG_HEIGHT = 250;

    /**
     * Minimum heights in pixels for the description text and the code editor grid cells.
     */
    private static final int DESCRIPTION_HEIGHT = 50;
    private static final int CODE_HEIGHT = 100;

    private static final int MARGIN = 10;
    private static final int SPACING = MARGIN;
    /**
     * Gap in pixels between a field and its error decoration icon.
     */
    private static final int DECORATOR_MARGIN = 2;

    /* Snippet Dialog general use */

    private Composite container;

    /* Snippet Dialog controls */

    private String name;
    /**
     * The last values read from the widgets by the check methods; okPressed builds or updates the
     * snippet from them.
     */
    private String repository;
    private String description;

    /**
     * The dialog's input widgets.
     */
    private Text nameText;
    private Combo repositoryCombo;
    private Text descriptionText;
    private JavaScriptEditor codeEditor;

    /* Snippet Dialog validators */

    private IInputValidator nameInputValidator;
    /**
     * Each validator returns null for valid text, or a localized error message; it is created only
     * in editable mode.
     */
    private IInputValidator repositoryInputValidator;
    private IInputValidator descriptionInputValidator;
    private IInputValidator codeInputValidator;

    /* Snippet Dialog decorators */

    private ControlDecoration nameTextControlDecoration;
    /**
     * Error icons attached to the top-left of each input widget; they are created only in editable
     * mode.
     */
    private ControlDecoration repositoryComboControlDecoration;
    private ControlDecoration descriptionTextControlDecoration;
    private ControlDecoration codeEditorControlDecoration;

    /* Snippet Dialog validation data */

    private String stateName;
    /**
     * The last validator result per field: null when valid, otherwise the message shown as the
     * decoration's hover text.
     */
    private String stateRepository;
    private String stateDescription;
    private String stateCode;

    /**
     * These are reset to false by setInput and recomputed by checkState; all four must be true for
     * OK to be enabled.
     */
    private boolean validName;
    private boolean validRepository;
    private boolean validDescription;
    private boolean validCode;

    /* Snippet Dialog data */

    private String[] repositoryComboItems;

    /* Snippet Dialog services */

    @Inject @Optional @Named(CODE)
    private String code;

    /**
     * The Messages and Icons objects supply the localized texts and the image paths used
     * throughout the dialog.
     */
    @Inject @Translation
    private Messages messages;

    @Inject @Translation
    private Icons icons;

    /**
     * The styling engine and the context are used for CSS styling, for injecting each created
     * widget, and as the parent of the repository dialog's context.
     */
    @Inject
    private IStylingEngine engine;

    @Inject
    private IEclipseContext context;

    /**
     * When absent, this becomes an empty set in initialize. In edit mode, setInput removes the
     * snippet's own name, so keeping the current name is not reported as reserved.
     */
    @Inject @Optional @Named(RESERVED_SNIPPET_NAMES)
    private Set<String> reservedNames;

    /**
     * This key is not optional, so the context must provide a set of repository names for the
     * dialog to be created.
     */
    @Inject @Named(REPOSITORY_NAMES)
    private Set<String> repositoryNames;

    /**
     * The repository to preselect when initialize resolves it.
     */
    @Inject @Optional @Named(DEFAULT_REPOSITORY)
    private String defaultRepository;

    /**
     * When absent, this is set to true in initialize.
     */
    @Inject @Optional @Named(EDITABLE)
    private Boolean editable;

    /**
     * This service is used only to look up a Repository by name for the repository dialog.
     */
    @Inject
    private IASEService aseService;

    /* Contracts */

    @Inject @Optional
    private Snippet snippet;

    /**
     * Create the dialog.
     *
     * @param parentShell
     */
    @Inject
    public SnippetDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        // The dialog is parented to the workbench's active shell, which the context provides by
        // name.
        super(parentShell);
    }

    @PostConstruct
    private void initialize() {

        // These defaults must run before createDialogArea, which relies on reservedNames, editable
        // and defaultRepository being set.
        if (reservedNames == null) {
            reservedNames = new HashSet<>();
        }

        if (editable == null) {
            editable = true;
        }

        // An editable dialog offers all repository names in sorted order. A read-only one offers
        // only the snippet's category, or nothing at all if no snippet was given.
        repositoryComboItems = editable ?
                repositoryNames.stream().sorted().toArray(String[]::new) : 
                    snippet != null ? new String[] { snippet.getCategory() } : new String[0];

        // The order of fallbacks is: the context value, then the snippet's category, then the
        // first combo item. For example, names {"b","a"} with no snippet give items ["a","b"], so
        // "a" is preselected.
        if (defaultRepository == null) {
            defaultRepository = snippet != null ? snippet.getCategory() :
                repositoryComboItems.length > 0 ? repositoryComboItems[0] : null;
        }
    }

    /**
     * Create contents of the dialog.
     *
     * @param parent
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // In JFace, createDialogArea runs before the button bar exists, so validation waits until
        // createButtonsForButtonBar.
        container = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.swtDefaults().applyTo(container);

        styleDialog();

        createControls();
        setInput();

        // A read-only dialog gets no validators, decorations or listeners, and its OK button stays
        // enabled.
        if (editable) {
            createValidators();
            decorateControls();
            hookListeners();
        }

        return container;
    }

    private void styleDialog() {
        // The shell title, header image, title and message all depend on whether a snippet was
        // injected: with none the dialog creates, otherwise it edits.
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);

        getShell().setText(snippet == null ? messages.new_snippet : messages.edit_snippet);

        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, snippet == null ? icons.new_snippet_dialog : icons.edit_snippet_dialog));
        setTitle(snippet == null ? messages.new_snippet : messages.edit_snippet);
        setMessage(snippet == null ? messages.create_a_new_snippet : messages.edit_snippet, IMessageProvider.NONE);
    }

    private void createControls() {

        // Every widget is a single-column child of the inner composite and is passed through
        // addWidget, so that the context is injected into it.
        GridLayoutFactory.fillDefaults().applyTo(container);

        /* Layout container */
        Composite composite = new Composite(container, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(MARGIN, MARGIN).spacing(SPACING, 0).applyTo(composite);

        /* Name Label */
        Label nameLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false).applyTo(nameLabel);
        nameLabel.setText(messages.name);

        /* Name Text */
        nameText = addWidget(new Text(composite, SWT.BORDER | (editable ? SWT.NONE : SWT.READ_ONLY)));
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(nameText);

        /* Repository Label */
        Label repositoryLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false).applyTo(repositoryLabel);
        repositoryLabel.setText(messages.repository);

        Composite repositoryComposite = addWidget(new Composite(composite, SWT.NONE));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(repositoryComposite);
        GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).spacing(SPACING, 0).applyTo(repositoryComposite);

        /* Repository Combo */
        repositoryCombo = addWidget(new Combo(repositoryComposite, SWT.BORDER | SWT.READ_ONLY));
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(repositoryCombo);
        repositoryCombo.setItems(repositoryComboItems);

        /* Open Repository Dlg Button */
        Button repositoryButton = addWidget(new Button(repositoryComposite, SWT.PUSH));
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).grab(false, false).applyTo(repositoryButton);
        repositoryButton.setText(messages.open_button);
        // This opens a read-only view of the repository that is selected.
        repositoryButton.addListener(SWT.Selection, e -> { openRepositoryDialog(); });

        /* Description Label */
        Label descriptionLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false).applyTo(descriptionLabel);
        descriptionLabel.setText(messages.description);

        /* Description Text */
        descriptionText = addWidget(new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | (editable ? SWT.NONE : SWT.READ_ONLY)));
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).minSize(0, DESCRIPTION_HEIGHT).grab(true, true).applyTo(descriptionText);
        descriptionLabel.setText(messages.description);

        /* Code Label */
        Label codeLabel = addWidget(new Label(composite, SWT.LEFT));
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.BOTTOM).indent(0, SPACING).grab(true, false).applyTo(codeLabel);
        codeLabel.setText(messages.code);

        /* Code Text Editor */
        codeEditor = addWidget(new JavaScriptEditor(composite, editable ? SWT.NONE : SWT.READ_ONLY));
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).minSize(0, CODE_HEIGHT).applyTo(codeEditor);
    }

    /**
     * This performs field and method injection from the dialog's context on the widget and returns
     * it unchanged, so a widget can be created, injected and assigned in one expression.
     */
    private <T> T addWidget(T widget) {
        ContextInjectionFactory.inject(widget, context);
        return widget;
    }

    private void openRepositoryDialog() {
        // A child context keeps the keys set for the repository dialog from leaking into this
        // dialog's context, and disposing it afterwards discards them.
        IEclipseContext dialogContext = context.createChild();
        RepositoryDialog repositoryDialog = generateDialogElements(dialogContext);
        repositoryDialog = repositoryDialog.open() == Dialog.OK ? repositoryDialog : null;
        dialogContext.dispose();
    }

    private RepositoryDialog generateDialogElements(IEclipseContext context) {
        // The repository is shown with no reserved names and with editing disabled. It is looked
        // up by the last combo value read by checkRepository, and falls back to the snippet's
        // category before any check has run; an unknown name is stored as null.
        context.set("reserved.repository.names", new HashSet<>());
        context.set(EDITABLE, false);
        context.set(Repository.class, repositoryByName(repository == null ? snippet.getCategory() : repository).orElse(null));
        return ContextInjectionFactory.make(RepositoryDialog.class, context);
    }

    /**
     * The service result is wrapped so that a missing repository comes back as an empty Optional
     * rather than as null.
     */
    private java.util.Optional<Repository> repositoryByName(String name) {
        return java.util.Optional.ofNullable(aseService.getRepositoryByName(name));
    }

    private void createValidators() {
        nameInputValidator = createValidatorForNameText();
        repositoryInputValidator = createValidatorForRepositoryCombo();
        descriptionInputValidator = createValidatorForDescriptionText();
        codeInputValidator = createValidatorForCodeEditor();
    }

    private IInputValidator createValidatorForNameText() {
        return (newText) -> {
            // The name is trimmed before it is checked. The first failing rule decides the
            // message: empty, then reserved, then a disallowed character.
            newText = newText.trim();
            return (newText.isEmpty()) ? messages.snippet_invalid_name_empty :
                   (reservedNames.contains(newText)) ? messages.snippet_invalid_name_reserved :
                   Pattern.compile(NAMES_PATTERN).matcher(newText).find() ? MessageFormat.format(messages.snippet_invalid_name_character, SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private IInputValidator createValidatorForRepositoryCombo() {
        return (newText) -> {
            // checkRepository passes "" when nothing is selected, so this rule is the one that
            // rejects a missing selection.
            return (newText.trim().isEmpty()) ? messages.snippet_invalid_repository_empty : null;
        };
    }

    private IInputValidator createValidatorForDescriptionText() {
        return (newText) -> {
            // An empty description is accepted. Only characters are checked, and a line break
            // inside the text counts as a disallowed character, since the negated class does not
            // include it.
            newText = newText.trim();
            return Pattern.compile(NAMES_PATTERN).matcher(newText).find() ? MessageFormat.format(messages.snippet_invalid_description_character, SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private IInputValidator createValidatorForCodeEditor() {
        return (newText) -> {
            // Code consisting only of whitespace is rejected, and any other text is accepted.
            return (newText.trim().isEmpty()) ? messages.snippet_invalid_code_empty : null;
        };
    }

    private void decorateControls() {
        nameTextControlDecoration = createControlDecorator(nameText);
        repositoryComboControlDecoration = createControlDecorator(repositoryCombo);
        descriptionTextControlDecoration = createControlDecorator(descriptionText);
        codeEditorControlDecoration = createControlDecorator(codeEditor);
    }

    private static ControlDecoration createControlDecorator(Control control) {
        // A new decoration is shown until it is hidden, and the first call to checkInput hides or
        // sets it before the dialog opens.
        ControlDecoration controlDecoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
        controlDecoration.setMarginWidth(DECORATOR_MARGIN);
        return controlDecoration;
    }

    private void setInput() {

        /* Edit mode */
        if (snippet != null) {
            // In edit mode the fields start with the snippet's values.
            nameText.setText(snippet.getName());
            descriptionText.setText(snippet.getDescription());
            codeEditor.setText(snippet.getCode());
            reservedNames.remove(snippet.getName());
        }

        if (defaultRepository != null) {
            // indexOf returns -1 when the default is not among the combo items, and SWT ignores an
            // out-of-range index, so nothing is selected.
            repositoryCombo.select(Arrays.asList(repositoryComboItems).indexOf(defaultRepository));
        }

        // Code given through the context replaces the snippet's code in the editor.
        if (code != null) {
            codeEditor.setText(code);
        }

        // Everything starts as invalid until the first checkInput recomputes the flags.
        validName = false;
        validRepository = false;
        validDescription = false;
        validCode = false;
    }

    private void hookListeners() {

        // One listener serves all four widgets, so any edit revalidates every field at once.
        ModifyListener modifyListener = (e) -> {
            checkInput();
        };

        nameText.addModifyListener(modifyListener);
        repositoryCombo.addModifyListener(modifyListener);
        descriptionText.addModifyListener(modifyListener);
        codeEditor.addModifyListener(modifyListener);
    }

    /**
     * Create contents of the button bar.
     *
     * @param parent
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button. Cancel is offered only when editing is possible.
        createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);
        if (editable) {
            createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, false);
            // This is the first point at which getButton(OK_ID) exists, so the first validation
            // runs here, which sets the initial decorations, message and OK state.
            checkInput();
        }
    }

    /**
     * The order matters: the state and valid fields written by checkState are what the
     * decorations, message and button steps read.
     */
    private void checkInput() {
        checkState();
        controlTextDecorationsState();
        controlDialogMessage();
        configureButtons();
    }

    private void checkState() {
        checkName();
        checkRepository();
        checkDescription();
        checkCode();
    }

    private void checkName() {
        // The raw untrimmed text is stored, so okPressed saves a name with any surrounding spaces
        // even though validation ignores them.
        name = nameText.getText();
        stateName = nameInputValidator.isValid(name);
        validName = stateName == null;
    }

    private void checkRepository() {
        int index = repositoryCombo.getSelectionIndex();
        // An index of -1 means no selection, and it is mapped to "" so that the validator reports
        // it as empty.
        repository = index == -1 ? "" : repositoryCombo.getItem(index);
        stateRepository = repositoryInputValidator.isValid(repository);
        validRepository = stateRepository == null;
    }

    private void checkDescription() {
        description = descriptionText.getText();
        stateDescription = descriptionInputValidator.isValid(description);
        validDescription = stateDescription == null;
    }

    private void checkCode() {
        // This overwrites the code value injected from the context with the editor's current text,
        // which okPressed then saves.
        code = codeEditor.getText();
        stateCode = codeInputValidator.isValid(code);
        validCode = stateCode == null;
    }

    private void controlTextDecorationsState() {
        controlNameControlDecorationState();
        controlRepositoryControlDecorationState();
        controlDescriptionControlDecorationState();
        controlCodeControlDecorationState();
    }

    private void controlNameControlDecorationState() {
        // A valid field passes a null decoration id, but its state is then null as well, so
        // configureControlDecoration hides the decoration without looking up an image.
        configureControlDecoration(nameTextControlDecoration, stateName, validName ? null : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlRepositoryControlDecorationState() {
        configureControlDecoration(repositoryComboControlDecoration, stateRepository, validRepository ? null : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlDescriptionControlDecorationState() {
        configureControlDecoration(descriptionTextControlDecoration, stateDescription, validDescription ? null : FieldDecorationRegistry.DEC_ERROR);
    }

    private void controlCodeControlDecorationState() {
        configureControlDecoration(codeEditorControlDecoration, stateCode, validCode ? null : FieldDecorationRegistry.DEC_ERROR);
    }

    /**
     * The description doubles as the visibility switch: null or empty hides the icon, while any
     * other text shows the registry image for decorationId, which must then be non-null.
     */
    private static void configureControlDecoration(ControlDecoration controlDecoration, String description, String decorationId) {
        controlDecoration.setDescriptionText(description);
        if (description == null || description.isEmpty()) {
            controlDecoration.hide();
        }
        else {
            FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
            controlDecoration.setImage(fieldDecoration.getImage());
            controlDecoration.show();
        }
    }

    /**
     * With exactly one invalid field, its specific message is shown. With more than one, the
     * generic message wins; for example, an invalid name and code give a count of 2. A null
     * message clears the title-area error.
     */
    private void controlDialogMessage() {
        int invalidFields = 0;
        String errorMessage = null;
        if (!validName) {
            invalidFields++;
            errorMessage = messages.invalid_name;
        }
        if (!validRepository) {
            invalidFields++;
            errorMessage = messages.invalid_repository;
        }
        if (!validDescription) {
            invalidFields++;
            errorMessage = messages.invalid_description;
        }
        if (!validCode) {
            invalidFields++;
            errorMessage = messages.invalid_code;
        }
        if (invalidFields > 1) {
            errorMessage = messages.there_are_invalid_fields;
        }
        setErrorMessage(errorMessage);
    }

    private void configureButtons() {
        // The OK button is enabled only when all four fields pass their checks.
        getButton(IDialogConstants.OK_ID).setEnabled(validName && validRepository && validDescription && validCode);
    }

    @Override
    protected void okPressed() {

        // After OK, the snippet field holds what the caller should save. A new snippet has a null
        // first constructor argument; an edited snippet becomes a changed copy; and null means
        // either read-only mode or no change. In editable mode, checkInput has already run, so the
        // four values are set.
        if (editable) {
            if (snippet == null) {
                snippet = new Snippet(null, repository, name, description, code);
            }
            else if (snippetHasChanges()) {
                // The injected snippet is copied rather than changed, and only the properties that
                // differ are set on the copy.
                snippet = snippet.copy();
                if (!name.equals(snippet.getName())) {
                    snippet.setName(name);
                }
                if (!repository.equals(snippet.getCategory())) {
                    snippet.setCategory(repository);
                }
                if (!description.equals(snippet.getDescription())) {
                    snippet.setDescription(description);
                }
                if (!code.equals(snippet.getCode())) {
                    snippet.setCode(code);
                }
            }
            else {
                snippet = null;
            }
        }
        else {
            snippet = null;
        }

        super.okPressed();
    }

    /**
     * This compares the values read from the widgets with the original snippet's properties. Any
     * single difference counts as a change, and equals() is case-sensitive.
     */
    private boolean snippetHasChanges() {
        String currentName = snippet.getName();
        String currentRepository = snippet.getCategory();
        String currentDescription = snippet.getDescription();
        String currentCode = snippet.getCode();

        return !name.equals(currentName) ||
               !repository.equals(currentRepository) ||
               !description.equals(currentDescription) ||
               !code.equals(currentCode);
    }

    /**
     * Callers read this after the dialog closes; null means there is nothing to save.
     */
    public Snippet getSnippet() {
        return snippet;
    }

    @Override
    protected Point getInitialSize() {
        // Each dimension is the larger of the computed size and the minimum converted from dialog
        // units, so the dialog can grow beyond the minimum but never opens smaller than it.
        Point shellSize = super.getInitialSize();
        return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH), shellSize.x),
                Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT), shellSize.y));
    }

}
