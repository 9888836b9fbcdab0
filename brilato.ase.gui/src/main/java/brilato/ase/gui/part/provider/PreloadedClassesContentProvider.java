/*
 * Feeds a tree of classes whose children are their public constructors, fields and methods, found
 * by reflection. The input is a List of Class objects that forms the top level. Expanding a class
 * lists its constructors, then its fields, then its methods, with each group sorted on its own.
 * Each member reports its declaring class as its parent.
 */
package brilato.ase.gui.part.provider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ITreeContentProvider;

@Creatable
public class PreloadedClassesContentProvider implements ITreeContentProvider {
	
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			// Copying into a Class array means a list holding anything other than Class objects
			// throws ArrayStoreException.
			return ((List<?>) inputElement).toArray(new Class[0]);
		}
		return new Object[0];
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Class) {
			return extractClassInformation((Class<?>) parentElement);
		}
		return new Object[0];
	}
	
	private Object[] extractClassInformation(Class<?> c) {
		List<Object> result = new ArrayList<>();
		// getConstructors, getFields and getMethods return only public members, and the last two
		// include inherited ones.
		result.addAll(Arrays.stream(c.getConstructors())
				.sorted((c1, c2) -> c1.toGenericString().compareTo(c2.toGenericString()))
				.collect(Collectors.toList()));
		result.addAll(Arrays.stream(c.getFields())
				.sorted((c1, c2) -> c1.getName().compareTo(c2.getName()))
				.collect(Collectors.toList()));
		// Methods sort by name, and overloads of the same name sort by full generic signature.
		result.addAll(Arrays.stream(c.getMethods())
				.sorted((c1, c2) -> c1.getName().equals(c2.getName()) 
						? c1.toGenericString().compareTo(c2.toGenericString()) 
						: c1.getName().compareTo(c2.getName()))
				.collect(Collectors.toList()));
		return result.toArray(new Object[0]);
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Constructor 
		|| element instanceof Field 
		|| element instanceof Method) {
			return ((Member) element).getDeclaringClass();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Every class reports children, even one with no public members, so each class row can be
		// expanded.
		if (element instanceof Class) {
			return true;
		}
		return false;
	}

}
