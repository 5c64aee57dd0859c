package com.torrenex.agent.base.callee.context.mongo;

import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads namespaces and values of the MongoDB driver by reflection, for the driver's accessors.
 */
class MongoCommonContext {

    /**
     * "database.collection" of a MongoNamespace.
     */
    static String formatNamespace(Object namespace) {
        if (namespace == null) {
            return null;
        }
        Method fullName = Reflect.findMethodHierarchy(namespace.getClass(), "getFullName").value;
        try {
            if (fullName != null) {
                return (String) fullName.invoke(namespace, Reflect.NO_ARGS);
            }
        } catch (Throwable t) {
        }
        return namespace.toString();
    }

    /**
     * The namespace that the driver's operations object works on.
     */
    static String getOperationsNamespace(Object operations) throws IllegalAccessException {
        Field namespace = Reflect.findField(operations.getClass(), "namespace").value;
        return namespace == null ? null : formatNamespace(namespace.get(operations));
    }

    /**
     * A BSON value as JSON, other values as their string.
     */
    static String toDisplayString(Object value) {
        if (value == null) {
            return null;
        }
        Method toJson = Reflect.findMethodHierarchy(value.getClass(), "toJson").value;
        try {
            if (toJson != null) {
                return (String) toJson.invoke(value, Reflect.NO_ARGS);
            }
        } catch (Throwable t) {
        }
        return String.valueOf(value);
    }

    /**
     * A filter as it is shown: the filter itself.
     */
    static Object convertValue(Object value) {
        return value;
    }
}
