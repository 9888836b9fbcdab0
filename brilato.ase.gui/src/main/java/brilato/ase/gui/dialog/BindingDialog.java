/*
 * Modal dialog that lets the user pick one binding name from a read-only combo listing the ASE
 * service's binding names in sorted order. createDialogArea builds it in a fixed sequence:
 * styling, controls, initial state, validator, decoration, then listener. Each selection change,
 * and the creation of the button bar, runs checkInput. That reads the selected item into binding,
 * validates it, then updates the error decoration, the title-area error message and the OK button.
 * OK is enabled only while a non-blank item is selected, and getBinding returns the value from the
 * last check.
 */
package brilato.ase.gui.dialog;

import brilato.ase.gui.icons.Icons;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class BindingDialog extends TitleAreaDialog {

    private static final String PLUGIN_ID = "brilato.ase.gui";
    /**
     * CSS class name that the styling engine assigns to the dialog shell.
     */
    private static final String DIALOG_CLASS_SHELL = "DialogClassShell";
    // UI
    private static final int MARGIN = 10;
    private static final int SPACING = 10;
    private static final int DECORATOR_MARGIN = 2;
    // containers
    private Composite container;
    // controls
    private Combo bindingCombo;
    // validators
    private IInputValidator bindingInputValidator;
    // decorations
    private ControlDecoration bindingControlDecoration;
    // state
    private String stateBinding;
    /**
     * True exactly when stateBinding is null, meaning the validator accepted the current
     * selection.
     */
    private boolean validBinding;

    @Inject
    @Translation
    private Messages messages;
    @Inject
    @Translation
    private Icons icons;
    @Inject
    private IStylingEngine engine;
    @Inject
    private IASEService aseService;

    @Inject
    public BindingDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        container = (Composite) super.createDialogArea(parent);
        GridLayoutFactory.swtDefaults().applyTo(container);
        styleDialog();
        createControls();
        setInput();
        // Validator and decoration are created here because JFace builds the dialog area before
        // the button bar, and createButtonsForButtonBar calls checkInput, which uses both.
        createValidators();
        decorateControls();
        hookListeners();
        return container;
    }

    /**
     * Set style and layout to dialog.
     */
    private void styleDialog() {
        // styling
        engine.setClassname(getShell(), DIALOG_CLASS_SHELL);
        // messages
        getShell().setText(messages.select_binding);
        setTitleImage(ResourceManager.getPluginImage(PLUGIN_ID, icons.select_binding));
        setTitle(messages.select_binding);
        setMessage(messages.select_binding);
    }

    /**
     * Create all the controls.<br>
     */
    private void createControls() {
        // Replaces the swtDefaults layout applied in createDialogArea with a fill layout that has
        // no margins.
        GridLayoutFactory.fillDefaults().applyTo(container);
        Composite composite = new Composite(container, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(MARGIN, MARGIN).spacing(SPACING, 0)
                .applyTo(composite);
        bindingCombo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).applyTo(bindingCombo);
        // Only the keys of the bindings map become items, sorted ascending; the map's values are
        // not used here.
        bindingCombo.setItems(aseService.getBindings().keySet().stream().sorted().toArray(String[]::new));
    }

    private void createValidators() {
        bindingInputValidator = newText -> {
            // A null result means valid; blank or whitespace-only text returns the localized error
            // text.
            return newText.trim().isEmpty() ? messages.binding_invalid_binding_empty : null;
        };
    }

    private void decorateControls() {
        bindingControlDecoration = new ControlDecoration(bindingCombo,
                SWT.TOP | SWT.LEFT);
        bindingControlDecoration.setMarginWidth(DECORATOR_MARGIN);
    }

    /**
     * Initialize the dialog state.
     */
    private void setInput() {
        // Starts invalid; the real state is set by the first checkInput when the buttons are
        // created.
        validBinding = false;
    }

    private void hookListeners() {
        bindingCombo.addModifyListener(modifyEvent -> checkInput());
    }

    /**
     * Create custom buttons for the button bar.<br>
     * It calls <code>checkInput()</code> after creating the buttons.
     * @param parent the parent composite.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, messages.button_ok, true);
        createButton(parent, IDialogConstants.CANCEL_ID, messages.button_cancel, false);
        // The buttons must exist before this call, since configureButtons looks up the OK button
        // by id.
        checkInput();
    }

    /**
     * Check all inputs, control decorations state, dialog message, and buttons.
     */
    private void checkInput() {
        checkBinding();
        controlTextDecorationsState();
        controlDialogMessage();
        configureButtons();
    }

    private void checkBinding() {
        int index = bindingCombo.getSelectionIndex();
        // Index -1 means nothing is selected and becomes "", which the validator rejects, so OK
        // stays disabled until a choice is made.
        binding = index == -1 ? "" : bindingCombo.getItem(index);
        stateBinding = bindingInputValidator.isValid(binding);
        validBinding = stateBinding == null;
    }

    private void controlTextDecorationsState() {
        configureControlDecoration(bindingControlDecoration, stateBinding,
                validBinding ? null : FieldDecorationRegistry.DEC_ERROR);
    }

    private static void configureControlDecoration(ControlDecoration controlDecoration, String description,
            String decorationId) {
        controlDecoration.setDescriptionText(description);
        // When valid, the description is null and the decoration is hidden; the image lookup runs
        // only in the invalid case, with DEC_ERROR as the id.
        if (description != null && !description.isEmpty()) {
            FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(decorationId);
            controlDecoration.setImage(fieldDecoration.getImage());
            controlDecoration.show();
        } else {
            controlDecoration.hide();
        }
    }

    private void controlDialogMessage() {
        // Shows a general error in the title area while the selection is invalid; null clears it.
        setErrorMessage(validBinding ? null : messages.invalid_binding);
    }

    /**
     * Cancel button is enabled all the time, so is not necessary to control its state.
     */
    private void configureButtons() {
        getButton(IDialogConstants.OK_ID).setEnabled(validBinding);
    }

    /**
     * Set by checkBinding to the selected item, or "" when nothing is selected; null before the
     * first check.
     */
    private String binding;

    /**
     * @return the binding
     */
    public String getBinding() {
        return binding;
    }
}
