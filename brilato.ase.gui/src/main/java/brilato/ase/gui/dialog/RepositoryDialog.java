/*
 * Lets the user create a repository of snippets, or view or edit an injected one, through a name
 * field and a multi-line description field. Dependency injection supplies the shell, texts, icons
 * and styling engine, plus the optional reserved names, editable flag and repository.
 * createDialogArea builds and fills the fields, and adds validators, decorations and modify
 * listeners only when the dialog is editable. In editable mode each keystroke reruns both
 * validators and updates the decorations, the error line and the OK button. okPressed then yields
 * a new or changed Repository through getRepository, or null when nothing changed or the dialog is
 * read-only.
 */
package brilato.ase.gui.dialog;

import brilato.ase.Repository;
import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;

import java.text.MessageFormat;
import java.util.HashSet;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class RepositoryDialog extends TitleAreaDialog {

    // **********************
    // ** Public fields
    // **********************
    public static final String RESERVED_REPOSITORY_NAMES = "reserved.repository.names";
    /**
     * Context key of an optional Boolean; false opens the dialog as a read-only view with only an
     * OK button.
     */
    public static final String EDITABLE = "editable";

    // **********************
    // ** Private static final fields
    // **********************
    private static final String PLUGIN_ID = "brilato.ase.gui";
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    /**
     * Characters allowed beyond ASCII letters, digits and space: hyphen, underscore, square
     * brackets, and a fixed set of accented vowels and ñ in both cases.
     */
    private static final String SPECIAL_CHARACTERS_PATTERN = "\\-\\_\\[\\]"
            + "áéíóúÁÉÍÓÚàèìòùÀÈÌÒÙäëïöüÄËÏÖÜâêîôûÂÊÎÔÛñÑ";
    /**
     * Negated class matching any one disallowed character, so find() rejects on the first one:
     * "Mis Snippets [v2]" passes and "snippets!" fails at the exclamation mark.
     */
    private static final String NAMES_PATTERN = "[^a-zA-Z0-9 "
            + SPECIAL_CHARACTERS_PATTERN + "]";
    /**
     * Readable list put into the invalid-character messages; it names only the punctuation, not
     * the accented letters the pattern also accepts.
     */
    private static final String SPECIAL_CHARACTERS_READABLE = "-_[]";
    /**
     * Minimum initial size in dialog units, which getInitialSize converts to pixels.
     */
    private static final int MIN_DIALOG_WIDTH = 350;
    private static final int MIN_DIALOG_HEIGHT = 200;
    private static final int MARGIN = 10;
    private static final int SPACING = 10;
    private static final int DECORATOR_MARGIN = 2;

    // **********************
    // ** Private fields
    // **********************
    private Composite container;
    /**
     * This and description hold the raw, untrimmed texts from the last check; okPressed builds or
     * updates the repository from them.
     */
    private String name;
    private String description;

    // **********************
    // ** Private fields
    // **********************
    private Text nameText;
    private Text descriptionText;
    /**
     * Created only when editable; in read-only mode they stay null and nothing calls them.
     */
    private IInputValidator nameInputValidator;
    private IInputValidator descriptionInputValidator;

    // **********************
    // ** Private fields
    // **********************
    private ControlDecoration nameTextControlDecoration;
    private ControlDecoration descriptionTextControlDecoration;

    // **********************
    // ** Private fields
    // **********************
    private String stateName;
    /**
     * This and stateName hold the validator messages from the last check, null for a field that
     * passed.
     */
    private String stateDescription;

    private boolean validName;
    private boolean validDescription;

    // **********************
    // ** Private injected fields
    // **********************
    @Inject @Translation private Messages messages;
    @Inject @Translation private Icons icons;
    @Inject private IStylingEngine engine;
    /**
     * All three injections here are optional. initialize supplies defaults for the first two,
     * while a null repository means creation mode.
     */
    @Inject @Optional @Named(RESERVED_REPOSITORY_NAMES) private Set<String> reservedNames;
    @Inject @Optional @Named(EDITABLE) private Boolean editable;
    @Inject @Optional private Repository repository;

    // **********************
    // ** Constructor
    // **********************
    @Inject
    public RepositoryDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
        super(shell);
    }

    /**
     * Runs after field injection: a missing reserved set becomes empty and a missing editable flag
     * becomes true, so later code can unbox editable directly.
     */
    @PostConstruct
    private void initialize() {
        if (reservedNames == null) reservedNames = new HashSet<String>();
        if (editable == null) editable = true;
    }

    // **********************
    // ** Overridden methods
    // **********************
    @Override
    protected Control createDialogArea(Composite parent) {
        container = (Composite) super.createDialogArea(parent);

        GridLayoutFactory.swtDefaults().applyTo(container);
        styleDialog();
        createControls();
        // The fields are filled before listeners are hooked, so these setText calls do not run
        // checkInput before the OK button exists.
        setInput();

        // In read-only mode nothing validates, decorates or listens, and the flags that setInput
        // resets are never read.
        if (editable) {
            createValidators();
            decorateControls();
            hookListeners();
        }

        return container;
    }

    private void styleDialog() {
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);

        // Edit mode is chosen by whether a repository was injected; a read-only view also gets the
        // edit texts and icon.
        getShell().setText(repository == null ? messages.new_repository :
                messages.edit_repository);

        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID,
                repository == null ? icons.new_repository_dialog :
                icons.edit_repository_dialog));

        setTitle(repository == null ? messages.new_repository :
                messages.edit_repository);

        setMessage(repository == null ? messages.create_a_new_repository_of_snippets :
                messages.edit_repository_of_snippets, IMessageProvider.NONE);
    }

    private void createControls() {
        GridLayoutFactory.fillDefaults().applyTo(container);

        Composite composite = new Composite(container, SWT.NONE);
        GridDataFactory.fillDefaults()
                .grab(true, true).applyTo(composite);

        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
                .margins(MARGIN, MARGIN).spacing(SPACING, 0).applyTo(composite);

        Label nameLabel = new Label(composite, SWT.LEFT);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.BOTTOM)
                .indent(0, MARGIN)
                .grab(true, false).applyTo(nameLabel);
        nameLabel.setText(messages.name);

        // READ_ONLY blocks typing when the dialog is not editable, while the text still shows the
        // injected values.
        nameText = new Text(composite, SWT.BORDER
                | (editable ? SWT.NONE : SWT.READ_ONLY));
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
                .grab(true, false).applyTo(nameText);

        Label descriptionLabel = new Label(composite, SWT.LEFT);
        GridDataFactory.swtDefaults()
                .align(SWT.LEFT, SWT.BOTTOM)
                .indent(0, MARGIN)
                .grab(true, false).applyTo(descriptionLabel);
        descriptionLabel.setText(messages.description);

        // The description field takes up the extra vertical space and wraps text with a vertical
        // scrollbar.
        descriptionText = new Text(composite, SWT.MULTI | SWT.BORDER |
                SWT.V_SCROLL | SWT.WRAP | (editable ? SWT.NONE : SWT.READ_ONLY));
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
                .grab(true, true).applyTo(descriptionText);
    }

    private void createValidators() {
        nameInputValidator = createValidatorForNameText();
        descriptionInputValidator = createValidatorForDescriptionText();
    }

    private IInputValidator createValidatorForNameText() {
        return newText -> {
            newText = newText.trim();

            if (newText.isEmpty())
                return messages.repository_invalid_name_empty;

            // Exact, case-sensitive match against the trimmed name.
            if (reservedNames.contains(newText))
                return messages.repository_invalid_name_reserved;

            Pattern pattern = Pattern.compile(NAMES_PATTERN);
            Matcher matcher = pattern.matcher(newText);

            // Checks run as empty, then reserved, then characters, so only the first failing rule
            // is reported.
            return matcher.find() ?
                    MessageFormat.format(messages
                                    .repository_invalid_name_character,
                            SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private IInputValidator createValidatorForDescriptionText() {
        return newText -> {
            // There is no empty check here, so an empty description is valid. It uses the name
            // pattern, so "Utils, misc." fails at the comma, and so does a line break between
            // lines; leading and trailing breaks are trimmed away.
            newText = newText.trim();

            Pattern pattern = Pattern.compile(NAMES_PATTERN);
            Matcher matcher = pattern.matcher(newText);

            return matcher.find() ? MessageFormat.format(
                    messages.repository_invalid_description_character,
                    SPECIAL_CHARACTERS_READABLE) : null;
        };
    }

    private void decorateControls() {
        nameTextControlDecoration = createTextControlDecorator(nameText);
        descriptionTextControlDecoration = createTextControlDecorator(descriptionText);
    }

    private static ControlDecoration createTextControlDecorator(Text text) {
        ControlDecoration controlDecoration = new ControlDecoration(text,
                SWT.TOP | SWT.LEFT);
        controlDecoration.setMarginWidth(DECORATOR_MARGIN);

        return controlDecoration;
    }

    private void setInput() {
        if (repository != null) {
            nameText.setText(repository.getName());
            descriptionText.setText(repository.getDescription());
            // The name being edited must not count as reserved
            reservedNames.remove(repository.getName());
        }

        // Both flags start false; in editable mode the checkInput from createButtonsForButtonBar
        // replaces them with real values.
        validName = false;
        validDescription = false;
    }

    private void hookListeners() {
        ModifyListener modifyListener = modifyEvent -> checkInput();

        nameText.addModifyListener(modifyListener);
        descriptionText.addModifyListener(modifyListener);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, messages.button_ok,
                true);
        // A read-only dialog gets only OK, which stays enabled because checkInput never runs;
        // pressing it closes the dialog with a null result.
        if (editable) {
            createButton(parent, IDialogConstants.CANCEL_ID,
                    messages.button_cancel, false);
            // This needs the OK button to exist, so it runs here rather than in createDialogArea;
            // a new dialog opens with the name flagged empty and OK disabled.
            checkInput();
        }
    }

    private void checkInput() {
        // checkState must run first; the other three steps only read the flags and messages it
        // sets.
        checkState();
        controlTextDecorationsState();
        controlDialogMessage();
        configureButtons();
    }

    private void checkState() {
        checkName();
        checkDescription();
    }

    private void checkName() {
        name = nameText.getText();

        stateName = nameInputValidator.isValid(name);
        validName = stateName == null;
    }

    private void checkDescription() {
        description = descriptionText.getText();

        stateDescription = descriptionInputValidator.isValid(description);
        validDescription = stateDescription == null;
    }

    private void controlTextDecorationsState() {
        controlNameControlDecorationState();
        controlDescriptionControlDecorationState();
    }

    private void controlNameControlDecorationState() {
        // A null id always comes with a null stateName, so configureControlDecoration hides the
        // decoration instead of looking up the id.
        String decorationId = validName ? null :
                FieldDecorationRegistry.DEC_ERROR;
        configureControlDecoration(nameTextControlDecoration,
                stateName, decorationId);
    }

    private void controlDescriptionControlDecorationState() {
        String decorationId = validDescription ? null :
                FieldDecorationRegistry.DEC_ERROR;
        configureControlDecoration(descriptionTextControlDecoration,
                stateDescription, decorationId);
    }

    private static void configureControlDecoration(ControlDecoration
                                                          controlDecoration,
                                                   String description,
                                                   String decorationId) {
        controlDecoration.setDescriptionText(description);

        // Only a non-empty message shows the error image; null or empty hides the decoration after
        // the tooltip has been replaced.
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
        // Both fields invalid gives a combined message and one invalid field names that field.
        // Both valid passes null, which clears the error line so the title area's message from
        // styleDialog shows again.
        setErrorMessage(
                (! validName && ! validDescription) ?
                        messages.there_are_invalid_fields :

                        ! validName ?
                                messages.invalid_name :

                                ! validDescription ?
                                        messages.invalid_description :

                                        null
        );
    }

    private void configureButtons() {
        getButton(IDialogConstants.OK_ID).setEnabled(
                validName && validDescription);
    }

    @Override
    protected void okPressed() {
        // Read-only or unchanged dialogs leave no repository as result
        if (editable) {
            if (repository == null) {
                // The first constructor argument is passed as null; name and description are the
                // raw field texts.
                repository = new Repository(null, name, description);
            }
            else if (repositoryHasChanges()) {
                // Changes are applied to repository.copy(), and only fields that differ are set:
                // renaming "Utils" to "Tools" with the same description calls only setName.
                repository = repository.copy();

                if (!name.equals(repository.getName()))
                    repository.setName(name);

                if (!description.equals(repository.getDescription()))
                    repository.setDescription(description);
            }
            else
                repository = null;
        }
        else
            repository = null;

        // Closes the dialog with the OK return code once repository holds the result that
        // getRepository reads.
        super.okPressed();
    }

    private boolean repositoryHasChanges() {
        String currentName = repository.getName();
        String currentDescription = repository.getDescription();

        // Compares raw text, so an edit that only adds whitespace counts as a change.
        return !name.equals(currentName) ||
                !description.equals(currentDescription);
    }

    // **********************
    // ** Public getters
    // **********************
    public Repository getRepository() {
        // Before the dialog opens this is the injected repository. After OK it is the new or
        // changed copy, or null. After cancel it is still the injected one.
        return repository;
    }

    @Override
    protected Point getInitialSize() {
        Point shellSize = super.getInitialSize();
        // Each dimension is the larger of the computed size and the minimum converted from dialog
        // units with the dialog font, so a small layout still opens at least that big and a larger
        // one is kept.
        return new Point(Math.max(convertHorizontalDLUsToPixels(MIN_DIALOG_WIDTH),
                shellSize.x), Math.max(convertVerticalDLUsToPixels(MIN_DIALOG_HEIGHT),
                shellSize.y));
    }
}
