package com.common.util.beans;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Copies bean properties between beans of one class.
 */
public class PropertyUtil {

	private PropertyUtil() {
	}

	/**
	 * Sets each property of the target that has a getter and a setter to the source's value, except the
	 * excluded ones.
	 */
	public static void copyProperties(Object source, Object target, List<String> excludedProperties) {
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
				if (property.getReadMethod() != null && property.getWriteMethod() != null && !excludedProperties.contains(property.getName())) {
					property.getWriteMethod().invoke(target, property.getReadMethod().invoke(source));
				}
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalArgumentException("could not copy the properties of " + source, e);
		}
	}
}
