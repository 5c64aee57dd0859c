package com.torrenex.agent.base.callee.context.mongo;

import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helpers of the MongoDB accessors for the driver objects that all driver versions share: namespaces and
 * the operations that hold one. Driver documents are maps already and are passed on as they are.
 */
class MongoCommonContext {

	/**
	 * "db.collection" for a namespace object, its text for anything else; null for null.
	 */
	static String formatNamespace(Object namespace) {
		if (namespace == null) {
			return null;
		}
		try {
			Method fullName = Reflect.findMethod(namespace.getClass(), "getFullName").value;
			if (fullName != null) {
				return String.valueOf(fullName.invoke(namespace));
			}
		} catch (Throwable t) {
			// the object's text
		}
		return namespace.toString();
	}

	/**
	 * The namespace of an operations object, which keeps it in its field "namespace".
	 */
	static String getOperationsNamespace(Object operations) {
		try {
			Field namespace = Reflect.findField(operations.getClass(), "namespace").value;
			if (namespace != null) {
				return formatNamespace(namespace.get(operations));
			}
		} catch (Throwable t) {
			// none
		}
		return null;
	}

	static String toDisplayString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * A filter or command as the statement text shows it: documents are maps, whose values it masks.
	 */
	static Object convertValue(Object value) {
		return value;
	}
}
