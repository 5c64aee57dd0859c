package com.welneria.framework.reflect;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the classes of a package on the class path.
 */
public class ClassFinder {

	private ClassFinder() {
	}

	/**
	 * The concrete classes of the package that are of the given type, looked up through the class loader of
	 * the anchor class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<? extends T>> findClasses(Class<T> type, String packageName, Class<?> anchor) throws IOException {
		List<Class<? extends T>> result = new ArrayList<>();
		for (ClassPath.ClassInfo info : ClassPath.from(anchor.getClassLoader()).getTopLevelClasses(packageName)) {
			Class<?> found = info.load();
			if (type.isAssignableFrom(found) && !found.isInterface() && !Modifier.isAbstract(found.getModifiers())) {
				result.add((Class<? extends T>)found);
			}
		}
		return result;
	}
}
