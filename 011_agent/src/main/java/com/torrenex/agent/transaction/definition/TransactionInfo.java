/*
 * Describes a transaction defined by a class annotation or a method annotation, through one
 * abstract type with two anonymous variants built by the factories. The constructor turns the
 * annotation's inheritance filter into a regular expression once, and matchesName then tests
 * candidate class names against it. setDefinedMethods keeps the defined methods only for variants
 * that are implementing-only. Equality and hashing depend on the annotation alone.
 */
package com.torrenex.agent.transaction.definition;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.util.text.WildcardPattern;
import com.torrenex.agent.transaction.owner.type.ClassOwnerType;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.FilterType;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class TransactionInfo {
    /**
     * Null means every class name matches. This happens for a "*" wildcard, a null filter of
     * non-wildcard type, or a failure while building the pattern.
     */
    private final Pattern pattern;
    private final String className;
    /**
     * Declared volatile, so a set stored by setDefinedMethods is visible to other threads that
     * read it afterwards.
     */
    private volatile Set<DefinitionDependency> definedMethods;
    
    public static TransactionInfo fromClassAnnotation(final ClassTransaction annotation, String className) {
        // Class variant: implementing-only follows the inheritance setting, the prefix uses the
        // class group prefix, static methods follow the annotation, and it is not a method
        // interception.
        return new TransactionInfo(annotation.inheritance(), className) {
            @Override
            public Inheritance getInheritance() {
                return annotation.inheritance();
            }

            @Override
            public Part[] getNaming() {
                return annotation.naming();
            }

            @Override
            public String getGroup() {
                return annotation.group();
            }

            @Override
            public ReentryInhibition getReentryInhibition() {
                return annotation.reentryInhibition();
            }

            @Override
            protected boolean isImplementingOnly() {
                return getInheritance().implementingOnly();
            }

            @Override
            public String getTransactionPrefix() {
                return ClassOwnerType.CLASS_GROUP_PREFIX + getGroup();
            }

            @Override
            public Annotation getAnnotation() {
                return annotation;
            }

            @Override
            public boolean isStaticMethods() {
                return annotation.staticMethods();
            }

            @Override
            public boolean isMethodInterception() {
                return false;
            }
        };
    }

    public static TransactionInfo fromMethodAnnotation(final MethodTransaction annotation, String className) {
        // Method variant: always implementing-only, always covering static methods and always a
        // method interception, with the method group prefix placed before the group.
        return new TransactionInfo(annotation.inheritance(), className) {
            @Override
            public Inheritance getInheritance() {
                return annotation.inheritance();
            }

            @Override
            public Part[] getNaming() {
                return annotation.naming();
            }

            @Override
            public String getGroup() {
                return annotation.group();
            }

            @Override
            public ReentryInhibition getReentryInhibition() {
                return annotation.reentryInhibition();
            }

            @Override
            protected boolean isImplementingOnly() {
                return true;
            }

            @Override
            public String getTransactionPrefix() {
                return ClassOwnerType.METHOD_GROUP_PREFIX + getGroup();
            }

            @Override
            public Annotation getAnnotation() {
                return annotation;
            }

            @Override
            public boolean isStaticMethods() {
                return true;
            }

            @Override
            public boolean isMethodInterception() {
                return true;
            }
        };
    }

    public abstract Inheritance getInheritance();

    public abstract Part[] getNaming();

    public abstract String getGroup();

    public abstract ReentryInhibition getReentryInhibition();

    public abstract Annotation getAnnotation();

    protected abstract boolean isImplementingOnly();

    public abstract String getTransactionPrefix();

    public abstract boolean isStaticMethods();

    public abstract boolean isMethodInterception();

    public TransactionInfo(Inheritance inheritance, String className) {
        // A null class name throws here before the filter is read; otherwise "a/b/C" becomes
        // "a.b.C".
        this.className = className.replace('/', '.');
        Pattern pattern = null;
        try {
            String filter = inheritance.filter();
            // Only wildcard filters are converted; a filter of any other type is compiled as a
            // regular expression exactly as given.
            if (inheritance.filterType() == FilterType.WILDCARD) {
                if (filter.equals("*")) {
                    filter = null;
                } else {
                    filter = WildcardPattern.toRegex(inheritance.filter(), true);
                }
            }
            pattern = filter == null ? null : Pattern.compile(filter);
        } catch (Throwable e) {
            AgentLog.error(e);
        }
        this.pattern = pattern;
    }

    public boolean matchesName(String className) {
        try {
            if (pattern == null) {
                return true;
            }
            // the declaring class itself always matches
            return className.equals(this.className) || pattern.matcher(className).matches();
        } catch (Throwable e) {
            // An error during matching is logged and treated as a match.
            AgentLog.error(e);
            return true;
        }
    }

    public void setDefinedMethods(Set<DefinitionDependency> definedMethods) {
        // Variants that are not implementing-only ignore the call, so getDefinedMethods stays
        // null; for example, a class annotation whose inheritance is not implementing-only never
        // records defined methods.
        if (isImplementingOnly()) {
            this.definedMethods = definedMethods;
        }
    }

    public Set<DefinitionDependency> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public String toString() {
        return "DevOpsClassTransactionInfo{" +
                "annotation=" + getAnnotation() +
                ", pattern=" + pattern +
                ", definedMethods=" + definedMethods +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TransactionInfo)) {
            return false;
        }
        TransactionInfo that = (TransactionInfo) o;
        // Two infos with equal annotations are equal even when they were built for different class
        // names or hold different defined methods.
        if (!getAnnotation().equals(that.getAnnotation())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return getAnnotation().hashCode();
    }
}
