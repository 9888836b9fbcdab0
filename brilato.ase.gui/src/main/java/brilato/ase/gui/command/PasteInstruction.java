/*
 * Turns the preloaded element, fetched through the get_preloaded_element command, into a line of
 * script and pastes it via paste_in_editor. generateInstruction picks a format by the element's
 * runtime type: class, constructor, field or method. Static members are written against the class
 * name. Other members are written against a variable named after the lowercased class name with an
 * Instance suffix. canExecute only checks that some element is present, so an element of another
 * type leaves the command enabled, but execute then pastes nothing.
 */
package brilato.ase.gui.command;

import brilato.ase.gui.l10n.Messages;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
 * Paste an instruction for the preloaded element in editor.
 *
 */
public class PasteInstruction {

    public static final String ID = "brilato.ase.gui.command.paste_instruction";

    private Logger logger;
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
        this.pasteInstructionInEditor();
    }

    private void pasteInstructionInEditor() {
        String instruction = this.getInstruction();
        if (instruction != null) {
            this.pasteInEditor(instruction);
        }
    }

    private String getInstruction() {
        // A null element fails every instanceof test in generateInstruction and yields null, so
        // nothing is pasted.
        return generateInstruction(this.getPreloadedElement());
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
     * @return the instruction, or null for any other element
     */
    public static String generateInstruction(Object element) {
        if (element instanceof Class) {
            // A class yields only its simple name, with no statement around it.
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
        // The variable name is the whole simple name lowercased. For a constructor of Foo taking a
        // String and an int this gives "var foo = new Foo(String,int);" followed by a newline.
        return MessageFormat.format("var {0} = new {1}({2});\n",
            constructor.getDeclaringClass().getSimpleName().toLowerCase(),
            constructor.getDeclaringClass().getSimpleName(), formatParameters(constructor.getParameterTypes()));
    }

    private static String formatParameters(Class<?>[] parameters) {
        // Joins parameter simple names with a comma and no space. For a member with no parameters,
        // reduce returns an empty Optional, which orElse turns into an empty string, giving "new
        // Foo()".
        return Arrays.stream(parameters).map(parameter -> parameter.getSimpleName()).reduce((p1, p2) -> p1 + "," + p2)
            .orElse("");
    }

    private static String formatField(Field field) {
        // For a static field MAX of Foo this gives "var max_value = Foo.MAX;". For an instance
        // field name of Foo it gives "var name_value = fooInstance.name;".
        return Modifier.isStatic(field.getModifiers())
            ? MessageFormat.format("var {0}_value = {1}.{2};\n", field.getName().toLowerCase(),
                field.getDeclaringClass().getSimpleName(), field.getName())
            : MessageFormat.format("var {0}_value = {1}Instance.{2};\n", field.getName().toLowerCase(),
                field.getDeclaringClass().getSimpleName().toLowerCase(), field.getName());
    }

    private static String formatMethod(Method method) {
        // The variable is always named result. A static method bar(String) of Foo gives "var
        // result = Foo.bar(String);", and an instance method gives "var result =
        // fooInstance.bar(String);".
        return Modifier.isStatic(method.getModifiers())
            ? MessageFormat.format("var result = {0}.{1}({2});\n", method.getDeclaringClass().getSimpleName(),
                method.getName(), formatParameters(method.getParameterTypes()))
            : MessageFormat.format("var result = {0}Instance.{1}({2});\n",
                method.getDeclaringClass().getSimpleName().toLowerCase(), method.getName(),
                formatParameters(method.getParameterTypes()));
    }

    private void pasteInEditor(final String text) {
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put(PasteInEditor.FIELD_TEXT, text);
        final ParameterizedCommand command = this.commandService.createCommand(PasteInEditor.ID, parameters);
        this.handlerService.executeHandler(command);
    }

    @CanExecute
    public boolean canExecute() {
        // Each check fetches the element anew, so enablement tracks the current preloaded element.
        final boolean can = this.getPreloadedElement() != null;
        this.tryToLogCanExecute(can);
        return can;
    }

    private void tryToLogCanExecute(final boolean can) {
        final boolean log = this.lastCheckCanExecute != null ? this.lastCheckCanExecute ^ can : true;
        this.lastCheckCanExecute = can;
        if (log) {
            this.logger.info(this.messages.command_can_executed_result, ID, can);
        }
    }

}
