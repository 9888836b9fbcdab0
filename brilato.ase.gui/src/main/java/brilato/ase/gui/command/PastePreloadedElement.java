/*
 * Pastes a short readable form of the preloaded element, obtained through get_preloaded_element,
 * into the editor via paste_in_editor. adaptToEditor chooses the form by runtime type. Unlike the
 * instructions generated in PasteInstruction, these forms carry no variable, no class prefix for
 * members and no trailing newline. Any other type, or no element, yields null and nothing is
 * pasted, though canExecute enables the command for any non-null element.
 */
package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.log.ILoggerProvider;
import org.eclipse.e4.core.services.log.Logger;
import org.eclipse.e4.core.services.nls.Translation;

/**
 * Paste a readable form of the preloaded element in editor.
 *
 */
public class PastePreloadedElement {

    public static final String ID = "brilato.ase.gui.command.paste_preloaded_element";

    private Logger logger;
    /**
     * Last canExecute result, null before the first check so that check is always logged.
     */
    private Boolean lastCheckCanExecute;
    @Inject
    private EHandlerService handlerService;
    @Inject
    private ECommandService commandService;
    @Inject
    @Translation
    private Messages messages;

    @Inject
    public void instantiateLogger(final ILoggerProvider loggerProvider) {
        this.logger = loggerProvider.getClassLogger(getClass());
    }

    @Execute
    private void execute() {
        this.logger.info(this.messages.command_executed, ID);
        this.pastePreloadedElementInEditor();
    }

    private void pastePreloadedElementInEditor() {
        String element = this.getReadablePreloadedElement();
        if (element != null) {
            this.pasteInEditor(element);
        }
    }

    private String getReadablePreloadedElement() {
        // Nothing is pasted when adaptToEditor returns null, which also covers a null element,
        // since instanceof is false for null.
        return adaptToEditor(this.getPreloadedElement());
    }

    private Object getPreloadedElement() {
        ParameterizedCommand command = this.commandService
            .createCommand("brilato.ase.gui.command.get_preloaded_element", null);
        return this.handlerService.executeHandler(command);
    }

    /**
     * Create ready to paste in editor representation for element.
     *
     * @param element a class, constructor, field or method
     * @return the representation, or null for any other element
     */
    public static String adaptToEditor(Object element) {
        if (element instanceof Class) {
            return ((Class<?>) element).getSimpleName();
        }
        if (element instanceof Constructor) {
            return formatConstructor((Constructor<?>) element);
        }
        if (element instanceof Field) {
            return formatField((Field) element);
        }
        if (element instanceof Method) {
            return formatMethod((Method) element);
        }
        return null;
    }

    private static String formatConstructor(Constructor<?> constructor) {
        // A constructor of Foo taking a String and an int renders as "Foo(String,int)".
        return MessageFormat.format("{0}({1})", constructor.getDeclaringClass().getSimpleName(),
            formatParameters(constructor.getParameterTypes()));
    }

    private static String formatParameters(Class<?>[] parameters) {
        // Joins simple names with a comma and no space. A member with no parameters gives an empty
        // string, so a no-argument method bar renders as "bar()".
        return Arrays.stream(parameters).map(parameter -> parameter.getSimpleName()).reduce((p1, p2) -> p1 + "," + p2)
            .orElse("");
    }

    private static String formatField(Field field) {
        // Only the bare name is returned, so nothing tells a static field from an instance one.
        return field.getName();
    }

    private static String formatMethod(Method method) {
        // Method forms omit the declaring class, so same-named methods of different classes with
        // matching parameter types paste identically.
        return MessageFormat.format("{0}({1})", method.getName(), formatParameters(method.getParameterTypes()));
    }

    private void pasteInEditor(final String text) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(PasteInEditor.FIELD_TEXT, text);
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute() {
        final boolean can = this.getPreloadedElement() != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        // Logs the first check and every change of result, and skips repeats.
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
