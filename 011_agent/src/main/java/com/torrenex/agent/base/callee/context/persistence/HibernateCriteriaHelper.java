package com.torrenex.agent.base.callee.context.persistence;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

/**
 * Describes a Hibernate criteria query as text: the entity and alias, the subcriteria, the criterion
 * entries and the projection.
 */
class HibernateCriteriaHelper {

	/**
	 * Reads the parts of criteria objects.
	 */
	interface CriteriaImplProvider {
		/**
		 * The text of the criterion of a criterion entry.
		 */
		String getCriterionString(Object criterionEntry) throws InvocationTargetException, IllegalAccessException;

		/**
		 * The text of a whole criteria query, null if it can't be read.
		 */
		String buildCriteriaString(Object criteria);
	}

	/**
	 * A criteria query is described by its parts, a criterion entry by its criterion, anything else by its
	 * own text.
	 */
	static String describe(Object object, CriteriaImplProvider provider) {
		if (object == null) {
			return null;
		}
		String className = object.getClass().getName();
		try {
			if (className.endsWith("CriterionEntry")) {
				return provider.getCriterionString(object);
			}
			if (className.endsWith("CriteriaImpl")) {
				String text = provider.buildCriteriaString(object);
				if (text != null) {
					return text;
				}
			}
		} catch (Throwable t) {
			// described by its own text
		}
		return object.toString();
	}

	/**
	 * Each element as " " followed by its description.
	 */
	static String describeAll(Iterator<Object> elements, CriteriaImplProvider provider) {
		StringBuilder text = new StringBuilder();
		while (elements.hasNext()) {
			text.append(' ').append(describe(elements.next(), provider));
		}
		return text.toString();
	}
}
