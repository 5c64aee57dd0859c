/*
 * Captures an InterceptionDefinition as a fixed set of values that are consulted while a method is
 * instrumented. The constructor reads every setting once. Plain properties are copied, single bits
 * of the flag word become booleans, and defined method signatures become a list used by
 * matchesAnyDefinedMethod. The defined-method set is demanded when the definition says it is
 * required. After construction the object only answers queries, and equality and hashing rest on
 * the id and the target method name.
 */
package com.torrenex.agent.interception;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ProbeInterception extends BaseInterception {
    private final int id;
    private final int[] enterParameterIndices;
    /**
     * Null and empty arrays mean different things here; see hasExitParameters.
     */
    private final int[] exitParameterIndices;
    private final int priority;
    private final boolean retainsArguments;
    private final InstrumentedLibrary sourceScope;
    private final String targetClassName;
    private final String targetMethodName;
    private final String declaringClassName;
    /**
     * Null unless the definition requires defined methods; in that case it holds the definition's
     * set, which the constructor has checked is not null.
     */
    private final Set<DefinitionDependency> definedMethods;
    private final boolean noReturnValue;
    private final boolean enterHookEnabled;
    private final boolean exitHookEnabled;
    private final boolean throwHookEnabled;
    private final boolean runsOnCallee;
    private final boolean staticMethods;
    private final boolean inlineDisabled;
    private final boolean sharedState;
    private final boolean rawCallback;
    private final boolean skipsConstructor;
    private final boolean catchesAll;
    private final boolean isolated;
    private final boolean callsAllowed;
    private final boolean oncePerCall;
    private final boolean byMethodName;
    private final boolean hasStackInfo;
    private final int order;
    /**
     * Method name and signature pairs taken from the definition, or null when it has none; only
     * matchesAnyDefinedMethod reads this list.
     */
    private final List<DefinitionDependency> definedMethodsList;
    private final String[] parameterNames;

    public ProbeInterception(InterceptionDefinition interceptionDefinition) {
        this.id = interceptionDefinition.getId();
        // A null declaring class name stays null; otherwise slashes become dots, so "a/b/C"
        // becomes "a.b.C".
        this.declaringClassName = interceptionDefinition.getDeclaringClassName() == null ? null : interceptionDefinition.getDeclaringClassName().replace('/', '.');
        this.enterParameterIndices = interceptionDefinition.getEnterParameterIndices();
        this.exitParameterIndices = interceptionDefinition.getExitParameterIndices();
        this.noReturnValue = interceptionDefinition.isNoReturnValue();
        this.targetClassName = interceptionDefinition.getTargetClassName();
        this.targetMethodName = interceptionDefinition.getTargetMethodName();
        this.enterHookEnabled = interceptionDefinition.isEnterHookEnabled();
        this.exitHookEnabled = interceptionDefinition.isExitHookEnabled();
        this.throwHookEnabled = interceptionDefinition.isThrowHookEnabled();
        this.runsOnCallee = interceptionDefinition.isRunsOnCallee();
        this.staticMethods = interceptionDefinition.isStaticMethods();
        // single bits of the definition's flag word
        this.inlineDisabled = (interceptionDefinition.getFlags() & 1L << 35) != 0;
        // Bit 16 of the flag word, tested with an int mask that widens to long; the other flags
        // sit above bit 31.
        this.rawCallback = (interceptionDefinition.getFlags() & 1 << 16) != 0;
        this.hasStackInfo = (interceptionDefinition.getFlags() & 1L << 40) != 0;
        this.skipsConstructor = (interceptionDefinition.getFlags() & 1L << 32) != 0;
        this.isolated = (interceptionDefinition.getFlags() & 1L << 33) != 0;
        this.catchesAll = (interceptionDefinition.getFlags() & 1L << 34) != 0;
        // Inverted: callsAllowed is true while bit 39 is clear, so a flag word of zero allows
        // calls and leaves every other flag false.
        this.callsAllowed = (interceptionDefinition.getFlags() & 1L << 39) == 0;
        this.oncePerCall = (interceptionDefinition.getFlags() & 1L << 37) != 0;
        this.byMethodName = (interceptionDefinition.getFlags() & 1L << 38) != 0;
        this.sharedState = (interceptionDefinition.getFlags() & 1L << 36) != 0;
        this.priority = interceptionDefinition.getPriority();
        this.retainsArguments = interceptionDefinition.isRetainsArguments();
        this.parameterNames = interceptionDefinition.getParameterNames();
        this.sourceScope = interceptionDefinition.getSourceScope();
        // Built here once; later matching reads only this list and never the definition.
        this.definedMethodsList = toMethodSignatures(interceptionDefinition);
        this.order = interceptionDefinition.getOrder();

        Set<DefinitionDependency> definedMethods = null;
        // When defined methods are required, a null set is rejected with IllegalArgumentException.
        // When they are not required, the field stays null even if the definition carries a set.
        if (interceptionDefinition.requiresDefinedMethods()) {
            if (interceptionDefinition.getDefinedMethods() == null) {
                throw new IllegalArgumentException("defined methods must be known");
            }
            definedMethods = interceptionDefinition.getDefinedMethods();
        }
        this.definedMethods = definedMethods;
    }

    @Nullable
    private static List<DefinitionDependency> toMethodSignatures(InterceptionDefinition interceptionDefinition) {
        if (interceptionDefinition.getDefinedMethodSignatures() != null) {
            List<DefinitionDependency> result = new ArrayList<>(interceptionDefinition.getDefinedMethodSignatures().length);
            for (DefinitionDependency definedMethod : interceptionDefinition.getDefinedMethodSignatures()) {
                result.add(new DefinitionDependency(definedMethod.getMethodName(), definedMethod.getSignature()));
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public boolean isRawCallback() {
        return rawCallback;
    }

    public boolean isInlineDisabled() {
        return inlineDisabled;
    }

    public boolean hasStackInfo() {
        return hasStackInfo;
    }

    public boolean isSkipsConstructor() {
        return skipsConstructor;
    }

    public boolean isCatchesAll() {
        return catchesAll;
    }

    public boolean isIsolated() {
        return isolated;
    }

    public boolean isCallsAllowed() {
        return callsAllowed;
    }

    public boolean isOncePerCall() {
        return oncePerCall;
    }

    public boolean isByMethodName() {
        return byMethodName;
    }

    public boolean isSharedState() {
        return sharedState;
    }

    public boolean hasBothNames() {
        // True only when both the target class name and the target method name are set; either
        // null gives false.
        return targetClassName != null && targetMethodName != null;
    }

    public int[] getEnterParameterIndices() {
        return enterParameterIndices;
    }

    public int[] getExitParameterIndices() {
        return exitParameterIndices;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRetainsArguments() {
        return retainsArguments;
    }

    public String[] getParameterNames() {
        return parameterNames;
    }

    public InstrumentedLibrary getSourceScope() {
        return sourceScope;
    }

    public String getTargetClassName() {
        return targetClassName;
    }

    public String getTargetMethodName() {
        return targetMethodName;
    }

    public int getId() {
        return id;
    }

    public boolean isNoReturnValue() {
        return noReturnValue;
    }

    public boolean isRunsOnCallee() {
        return runsOnCallee;
    }

    @Override
    public boolean hasExitParameters() {
        // A null index array counts as having exit parameters, while an empty one does not: null
        // gives true, {} gives false and {1} gives true.
        return exitParameterIndices == null || exitParameterIndices.length > 0;
    }

    @Override
    public boolean isStaticMethods() {
        return staticMethods;
    }

    @Override
    public boolean isMethodInterception() {
        return true;
    }

    @Override
    public boolean isEnterHookEnabled() {
        return enterHookEnabled;
    }

    @Override
    public boolean isExitHookEnabled() {
        return exitHookEnabled;
    }

    @Override
    public boolean isThrowHookEnabled() {
        return throwHookEnabled;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean matchesAnyDefinedMethod(Set<DefinitionDependency> definedMethods) {
        // A null list means no match; otherwise the first listed signature found in the given set
        // returns true. The given set must not be null whenever the list exists.
        if (this.definedMethodsList != null) {
            for (DefinitionDependency definedMethod : definedMethodsList) {
                if (definedMethods.contains(definedMethod)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set<DefinitionDependency> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public String getDeclaringClassName() {
        return declaringClassName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProbeInterception)) {
            return false;
        }

        ProbeInterception that = (ProbeInterception) o;

        // Only the id and the target method name take part; hooks, flags, indices and defined
        // methods are ignored, so two probes that differ only in those are equal.
        if (id != that.id) {
            return false;
        }
        if (!Objects.equals(targetMethodName, that.targetMethodName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        // Uses the same two fields as equals; for example, id 7 with no target method name gives
        // 31 * 7 + 0 = 217.
        result = 31 * result + (targetMethodName != null ? targetMethodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ProbeInterception{" +
                "id=" + id +
                ", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
                ", exitParameterIndices=" + Arrays.toString(exitParameterIndices) +
                ", targetClassName='" + targetClassName + '\'' +
                ", targetMethodName='" + targetMethodName + '\'' +
                ", noReturnValue=" + noReturnValue +
                ", definedMethods=" + definedMethods +
                '}';
    }
}
