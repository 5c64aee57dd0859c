/*
 * Gives callers a few properties of objects from the org.apache.openjpa packages without linking
 * against them. A static initializer looks up five no-argument methods by reflection, once, and
 * each accessor invokes one of them on the object it is given. Each lookup sits in its own try
 * block, so a class or method that is absent leaves only its own field null while the rest still
 * load. Every accessor returns null instead of throwing when its method is missing, the target is
 * of the wrong type, or the call fails.
 */
package com.torrenex.agent.base.callee.context.persistence;

import com.torrenex.agent.base.hibernate.PersistenceSupport2;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;

public class OpenJpaContextImpl implements PersistenceSupport2.JpaContext {

    /**
     * Shared stateless instance: all state lives in the static method handles, so every caller can
     * use this one object.
     */
    public static final OpenJpaContextImpl INSTANCE = new OpenJpaContextImpl();

    private static final Method languageMethod;
    private static final Method managedInstanceMethod;
    private static final Method actionMethod;
    private static final Method primaryKeyMethod;

    private static final Method associationTypeMethod;

    static {
        Method languageMethod_ = null;
        try {
            languageMethod_ = Reflect.findMethod(Class.forName("org.apache.openjpa.persistence.QueryImpl"), "getLanguage", new Class[0]).value;
        } catch (final Throwable ignore) {
            // ignore
        }
        languageMethod = languageMethod_;

        Method managedInstanceMethod_ = null;
        try {
            managedInstanceMethod_ = Reflect.findMethod(Class.forName("org.apache.openjpa.kernel.OpenJPAStateManager"), "getManagedInstance", new Class[0]).value;
        } catch (final Throwable ignore) {
            // ignore
        }
        managedInstanceMethod = managedInstanceMethod_;

        Method actionMethod_ = null;
        Method primaryKeyMethod_ = null;
        // Both Row lookups share one try block and getPrimaryKey is resolved first. If getAction
        // then fails, the primary-key method is kept and only the action method stays null. If the
        // Row class is missing, both stay null.
        try {
            Class<?> rowClass = Class.forName("org.apache.openjpa.jdbc.sql.Row");
            primaryKeyMethod_ = Reflect.findMethod(rowClass, "getPrimaryKey", new Class[0]).value;
            actionMethod_ = Reflect.findMethod(rowClass, "getAction", new Class[0]).value;
        } catch (final Throwable ignore) {
            // ignore
        }
        primaryKeyMethod = primaryKeyMethod_;
        actionMethod = actionMethod_;

        Method associationTypeMethod_ = null;
        try {
            associationTypeMethod_ = Reflect.findMethod(Class.forName("org.apache.openjpa.meta.FieldMetaData"), "getAssociationType", new Class[0]).value;
        } catch (final Throwable ignore) {
            // ignore
        }
        associationTypeMethod = associationTypeMethod_;

    }

    /**
     * Returns the boxed result of getAssociationType. A non-Integer result fails the cast, which
     * is caught, so that case also yields null.
     */
    @Override
    public Integer getAssociationType(final Object target) {
        if (associationTypeMethod != null) {
            try {
                return (Integer) associationTypeMethod.invoke(target, Reflect.NO_ARGS);
            } catch (final Throwable ignore) {
            }
        }
        return null;
    }

    @Override
    public Object getManagedInstance(final Object target) {
        if (managedInstanceMethod != null) {
            try {
                return managedInstanceMethod.invoke(target, Reflect.NO_ARGS);
            } catch (final Throwable ignore) {
            }
        }
        return null;
    }

    @Override
    public Object getLanguage(final Object target) {
        if (languageMethod != null) {
            try {
                return languageMethod.invoke(target, Reflect.NO_ARGS);
            } catch (final Throwable ignore) {
            }
        }
        return null;
    }

    @Override
    public Object getPrimaryKey(final Object target) {
        if (primaryKeyMethod != null) {
            try {
                return primaryKeyMethod.invoke(target, Reflect.NO_ARGS);
            } catch (final Throwable ignore) {
            }
        }
        return null;
    }

    @Override
    public Integer getAction(final Object target) {
        if (actionMethod != null) {
            try {
                return (Integer) actionMethod.invoke(target, Reflect.NO_ARGS);
            } catch (final Throwable ignore) {
            }
        }
        return null;
    }

}
