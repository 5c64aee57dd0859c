/*
 * Turns a ClassTransaction or MethodTransaction annotation into a single definition type that
 * answers naming, grouping, reentry and inheritance questions, and decides which class names it
 * applies to. The two static factories return anonymous subclasses that read most values straight
 * from the annotation and differ in fixed policy: the method form always counts as
 * implementing-only, covers static methods and is marked as a DevOps definition. The constructor
 * compiles the inheritance filter once into a shared pattern that matchesClass then uses. Identity
 * rests on the annotation alone, and a set of defined methods can be attached afterward, but only
 * for implementing-only definitions.
 */
package com.torrenex.agent.matcher;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.instrument.transaction.naming.DisplayPrefixes;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.util.text.WildcardPattern;
import com.torrenex.annotation.ReentryInhibition;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.FilterType;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class ClassTransactionDefinition {
    /**
     * Null means "match any class": this covers a "*" wildcard, as well as a filter that failed to
     * compile.
     */
    private final Pattern pattern;
    private final String className;
    /**
     * Volatile so that a set assigned by one thread is seen by other threads that read it; it
     * stays null until setDefinedMethods stores one.
     */
    private volatile Set<InterceptionMethod> definedMethods;
    
    public static ClassTransactionDefinition fromClassAnnotation(
            final ClassTransaction classTransaction,
            String className) {
        return new ClassTransactionDefinition(classTransaction.inheritance(), className) {
            
            @Override
            public Inheritance getInheritance() {
                return classTransaction.inheritance();
            }
            
            @Override
            public Part[] getNaming() {
                return classTransaction.naming();
            }
            
            @Override
            public String getGroup() {
                return classTransaction.group();
            }
            
            @Override
            public ReentryInhibition getReentryInhibition() {
                return classTransaction.reentryInhibition();
            }
            
            @Override
            protected boolean isImplementingOnly() {
                // For a class annotation, this depends on the annotation's inheritance setting, so
                // setDefinedMethods may ignore its argument.
                return getInheritance().implementingOnly();
            }
            
            @Override
            public String getDisplayName() {
                return DisplayPrefixes.CLASS_ANNOTATION_PREFIX + getGroup();
            }

            @Override
            public Annotation getAnnotation() {
                return classTransaction;
            }

            @Override
            public boolean isStaticMethods() {
                return classTransaction.staticMethods();
            }

            @Override
            public boolean isDevOpsDefinition() {
                return false;
            }
        };
    }

    public static ClassTransactionDefinition fromMethodAnnotation(
            final MethodTransaction methodTransaction,
            String className) {
        return new ClassTransactionDefinition(methodTransaction.inheritance(), className) {
            
            @Override
            public Inheritance getInheritance() {
                return methodTransaction.inheritance();
            }
            
            @Override
            public Part[] getNaming() {
                return methodTransaction.naming();
            }
            
            @Override
            public String getGroup() {
                return methodTransaction.group();
            }
            
            @Override
            public ReentryInhibition getReentryInhibition() {
                return methodTransaction.reentryInhibition();
            }
            
            @Override
            protected boolean isImplementingOnly() {
                // Always true for a method annotation, so setDefinedMethods always stores the set.
                return true;
            }
            
            @Override
            public String getDisplayName() {
                return DisplayPrefixes.METHOD_ANNOTATION_PREFIX + getGroup();
            }

            @Override
            public Annotation getAnnotation() {
                return methodTransaction;
            }

            @Override
            public boolean isStaticMethods() {
                return true;
            }

            @Override
            public boolean isDevOpsDefinition() {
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
    
    public abstract String getDisplayName();
    public abstract boolean isStaticMethods();
    public abstract boolean isDevOpsDefinition();
    
    /**
     * className may be in internal form; slashes become dots so that it compares against dotted
     * names in matchesClass. A null className would fail here, before the try block.
     */
    public ClassTransactionDefinition(Inheritance inheritance, String className) {
        this.className = className.replace('/', '.');
        
        Pattern pattern = null;
        try {
            String filter = inheritance.filter();
            // Only wildcard filters are converted: a lone "*" becomes null (match all), any other
            // wildcard goes through WildcardPattern.toRegex, and a filter of any other type is
            // compiled as a regex unchanged.
            if (inheritance.filterType() == FilterType.WILDCARD) {
                if (filter.equals("*"))
                    filter = null;
                else
                    filter = WildcardPattern.toRegex(inheritance.filter(), true);
            }
            
            pattern = filter == null ? null : Pattern.compile(filter);
        } catch (Throwable e) {
            AgentLog.error(e);
        }
        
        this.pattern = pattern;
    }
    
    /**
     * Matches every class when no pattern is defined; otherwise the class name
     * must equal the annotated class name or match the pattern.
     */
    public boolean matchesClass(String className) {
        try {
            if (pattern == null)
                return true;
            
            // matches() must cover the whole name, so a pattern for "com.a.B" does not match
            // "com.a.BImpl"; the exact-name check lets the annotated class itself match even when
            // the pattern would not.
            return className.equals(this.className) || this.pattern.matcher(className).matches();
        } catch (Throwable e) {
            AgentLog.error(e);
            // An error while matching is logged and counted as a match rather than a rejection.
            return true;
        }
    }
    
    /**
     * For definitions that are not implementing-only, the call is ignored and getDefinedMethods
     * keeps returning the earlier value, null if none was stored.
     */
    public void setDefinedMethods(Set<InterceptionMethod> definedMethods) {
        if (isImplementingOnly())
            this.definedMethods = definedMethods;
    }
    
    public Set<InterceptionMethod> getDefinedMethods() {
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
        if (this == o) return true;
        if (!(o instanceof ClassTransactionDefinition)) return false;

        ClassTransactionDefinition that = (ClassTransactionDefinition) o;

        if (!getAnnotation().equals(that.getAnnotation())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return getAnnotation().hashCode();
    }
}
