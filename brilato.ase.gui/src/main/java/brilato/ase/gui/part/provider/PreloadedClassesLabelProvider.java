/*
 * Gives short text and an icon for each node of the class tree. Classes show their simple name,
 * and members show a compact signature built from simple type names. The icons tell interfaces
 * from classes and static from instance fields and methods. They are loaded from the plugin
 * through ResourceManager, using names held by the injected Icons object.
 */
package brilato.ase.gui.part.provider;

import brilato.ase.gui.icons.Icons;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.nls.Translation;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wb.swt.ResourceManager;

@Creatable
public class PreloadedClassesLabelProvider extends LabelProvider {
	
	private static final String PLUGIN_ID = "brilato.ase.gui";
	
	@Inject @Translation 
	private Icons icons;

	@Override
	public String getText(Object element) {
		if (element != null) {
			if (element instanceof Class<?>) {
				Class<?> c = (Class<?>) element;
				// getSimpleName drops the package, so classes of the same name from different
				// packages look alike, and anonymous classes get an empty name.
				return c.getSimpleName();
			} else if (element instanceof Constructor) {
				return formatConstructor((Constructor<?>) element);
			} else if (element instanceof Field) {
				return formatField((Field) element);
			} else if (element instanceof Method) {
				return formatMethod((Method) element);
			}
		}
		return null;
	}

	private static String formatConstructor(Constructor<?> constructor) {
		// A String constructor taking a char array and two ints yields String(char[],int,int).
		return MessageFormat.format("{0}({1})", 
				constructor.getDeclaringClass().getSimpleName(), 
				formatParameters(constructor.getParameterTypes()));
	}
	
	private static String formatParameters(Class<?>[] parameters) {
		// Joins simple names with commas and no spaces; with no parameters the result is empty, so
		// a no-argument method shows as name().
		return Arrays.stream(parameters)
				.map(parameter -> parameter.getSimpleName())
				.reduce((p1, p2) -> p1 + "," + p2)
				.orElse("");
	}
	
	private static String formatField(Field field) {
		// A field MAX_VALUE of type int shows as MAX_VALUE:int.
		return MessageFormat.format("{0}:{1}", 
				field.getName(), 
				field.getType().getSimpleName());
	}
	
	private static String formatMethod(Method method) {
		// String.indexOf(String, int) shows as indexOf(String,int):int.
		return MessageFormat.format("{0}({1}):{2}", 
				method.getName(), 
				formatParameters(method.getParameterTypes()), 
				method.getReturnType().getSimpleName());
	}
	
	@Override
	public Image getImage(Object element) {
		if (element instanceof Class) {
			if (((Class<?>) element).isInterface()) {
				return ResourceManager.getPluginImage(PLUGIN_ID, icons.interfaceIcon);
			}
			return ResourceManager.getPluginImage(PLUGIN_ID, icons.classIcon);
		} else if (element instanceof Constructor) {
			return ResourceManager.getPluginImage(PLUGIN_ID, icons.constructor);
		} else if (element instanceof Field) {
			// Fields and methods each have a separate static icon, while constructors share a
			// single icon.
			return Modifier.isStatic(((Field) element).getModifiers()) ? 
					ResourceManager.getPluginImage(PLUGIN_ID, icons.static_field) : 
					ResourceManager.getPluginImage(PLUGIN_ID, icons.field);
		} else if (element instanceof Method) {
			return Modifier.isStatic(((Method) element).getModifiers()) ? 
					ResourceManager.getPluginImage(PLUGIN_ID, icons.static_method) : 
					ResourceManager.getPluginImage(PLUGIN_ID, icons.method);
		}

		return null;
	}

}
