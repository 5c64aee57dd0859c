/*
 * Describes one interception rule: the class, method and signature kept by DefinitionDependency,
 * plus a 64-bit flag word and settings such as parameter indices, target names, hooks, scope and
 * ids. Most settings are set through setters that return this. Many boolean queries test bits of
 * the flag word, and a second group of getters exposes the same fields under other names. relocate
 * derives a copy with class names and descriptors rewritten through a package remap table, and
 * copy clones the object. equals compares the inherited identity, flags, filterIndex, methodId,
 * enter parameter indices and target names; hashCode uses a subset of these.
 */
package com.torrenex.agent.base.util;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.events.buffer.ProbeCallback;
import com.torrenex.agent.marker.KeepMembers;

@KeepMembers
public class InterceptionDefinition extends DefinitionDependency implements Cloneable {
	/**
	 * Bit masks over the flags word, each named after its decimal value. Most are single bits, but
	 * FLAG_6144, FLAG_5120 and FLAG_2104320 cover several; for example, FLAG_6144 (0x1800) equals
	 * FLAG_4096 | FLAG_2048.
	 */
	public static final long FLAG_2 = 0x2;
	public static final long FLAG_4 = 0x4;
	public static final long FLAG_16 = 0x10;
	public static final long FLAG_32 = 0x20;
	public static final long FLAG_64 = 0x40;
	public static final long FLAG_128 = 0x80;
	public static final long FLAG_256 = 0x100;
	public static final long FLAG_512 = 0x200;
	public static final long FLAG_1024 = 0x400;
	public static final long FLAG_2048 = 0x800;
	public static final long FLAG_4096 = 0x1000;
	public static final long FLAG_6144 = 0x1800;
	public static final long FLAG_5120 = 0x1400;
	public static final long FLAG_8192 = 0x2000;
	public static final long FLAG_16384 = 0x4000;
	public static final long FLAG_65536 = 0x10000;
	public static final long FLAG_131072 = 0x20000;
	public static final long FLAG_262144 = 0x40000;
	public static final long FLAG_524288 = 0x80000L;
	public static final long FLAG_1048576 = 0x100000L;
	public static final long FLAG_2104320 = 0x201C00L;
	public static final long FLAG_4194304 = 0x400000L;
	public static final long FLAG_8388608 = 0x800000L;
	public static final long FLAG_16777216 = 0x1000000L;
	public static final long FLAG_33554432 = 0x2000000L;
	public static final long FLAG_67108864 = 0x4000000L;
	public static final long FLAG_134217728 = 0x8000000L;
	public static final long FLAG_268435456 = 0x10000000L;
	public static final long FLAG_536870912 = 0x20000000L;
	public static final long FLAG_1073741824 = 0x40000000L;
	public static final long FLAG_2147483648L = 0x80000000L;
	public static final long FLAG_4294967296L = 0x100000000L;
	public static final long FLAG_8589934592L = 0x200000000L;
	public static final long FLAG_17179869184L = 0x400000000L;
	public static final long FLAG_34359738368L = 0x800000000L;
	public static final long FLAG_68719476736L = 0x1000000000L;
	public static final long FLAG_137438953472L = 0x2000000000L;
	public static final long FLAG_274877906944L = 0x4000000000L;
	public static final long FLAG_549755813888L = 0x8000000000L;
	public static final long FLAG_1099511627776L = 0x10000000000L;

	/**
	 * The unset value of filterIndex, so getPriority and getFilterIndex report -1 until
	 * setFilterIndex succeeds.
	 */
	public static final int NONE = -1;

	/**
	 * Both parameter index fields start as this shared empty array rather than null. They become
	 * null only through clearEnterParameterIndices or an explicit null.
	 */
	private static final int[] EMPTY_INTS = new int[0];
	private long flags;
	private int[] enterParameterIndices = EMPTY_INTS;
	private int[] exitParameterIndices = EMPTY_INTS;
	private String[] targetNames = null;
	/**
	 * Holds Integer.MAX_VALUE until setInterceptorId is called; getId and getInterceptorId read
	 * this same field.
	 */
	private int interceptorId = Integer.MAX_VALUE;
	/**
	 * A non-null value makes isRunsOnCallee true.
	 */
	private ProbeCallback instrumentationTarget;
	/**
	 * A non-null set, even an empty one, makes requiresDefinedMethods true.
	 */
	private Set<DefinitionDependency> relatedDefinitions;
	private String targetMethodName;
	private String targetDescriptor;
	/**
	 * relocate compares this by identity with its originalLibrary argument.
	 */
	private InstrumentedLibrary scope;
	private boolean enabled;
	private int filterIndex = NONE;
	private int methodId;
	/**
	 * A null hooks array means that hook is off, as isEnterHookEnabled and isExitHookEnabled
	 * report.
	 */
	private DefinitionDependency[] enterHooks;
	private DefinitionDependency[] exitHooks;
	/**
	 * Starts true while enabled starts false; the two are set independently.
	 */
	private boolean defaultEnabled = true;
	private boolean inlined;
	private boolean sealed;

	public InterceptionDefinition(String className, String methodName, String signature, long flags) {
		super(className, methodName, signature);
		this.flags = flags;
	}

	/**
	 * Passes a null class name, so getDeclaringClassName returns null and remapPrefix leaves the
	 * name untouched during relocate. s becomes the method name and s1 the signature.
	 */
	public InterceptionDefinition(String s, String s1, long flags) {
		this(null, s, s1, flags);
	}

	/**
	 * remapTable holds pairs: the old package prefix at an even index and the new one at the next
	 * odd index. An odd length throws ArrayIndexOutOfBoundsException in the helpers. The scope is
	 * swapped only when it is the very originalLibrary instance, and hooks are rebuilt with
	 * remapped names. Every other field, including the parameter arrays, target names and
	 * related-definition set, is assigned the same objects this definition holds.
	 */
	public InterceptionDefinition relocate(String[] remapTable, InstrumentedLibrary originalLibrary, InstrumentedLibrary relocatedLibrary) {
		InterceptionDefinition definition = new InterceptionDefinition(remapPrefix(remapTable, getClassName()), getMethodName(),
				relocateDescriptor(remapTable, getSignature()), getFlags());
		// The check runs after the new definition is constructed but before anything is assigned
		// to it or changed here, so a refused relocation leaves no state changed.
		if ((this.flags & FLAG_524288) != 0) {
			throw new IllegalArgumentException("package selection not yet supported for shading");
		}
		definition.scope = (this.scope == originalLibrary) ? relocatedLibrary : this.scope;
		definition.enterParameterIndices = this.enterParameterIndices;
		definition.exitParameterIndices = this.exitParameterIndices;
		definition.targetNames = this.targetNames;
		definition.interceptorId = this.interceptorId;
		definition.instrumentationTarget = this.instrumentationTarget;
		definition.relatedDefinitions = this.relatedDefinitions;
		definition.targetMethodName = this.targetMethodName;
		definition.targetDescriptor = this.targetDescriptor;
		definition.enabled = this.enabled;
		definition.filterIndex = this.filterIndex;
		definition.methodId = this.methodId;
		definition.enterHooks = relocateHooks(remapTable, this.enterHooks);
		definition.exitHooks = relocateHooks(remapTable, this.exitHooks);
		definition.defaultEnabled = this.defaultEnabled;
		definition.inlined = this.inlined;
		definition.sealed = this.sealed;
		return definition;
	}

	private static DefinitionDependency[] relocateHooks(String[] remap, DefinitionDependency[] hooks) {
		// A null hooks array stays null, keeping that hook disabled in the copy. Otherwise each
		// hook becomes a new DefinitionDependency with a remapped class name and signature and the
		// same method name.
		if (hooks == null) {
			return null;
		}
		DefinitionDependency[] result = new DefinitionDependency[hooks.length];
		for (int i = 0; i < hooks.length; i++) {
			result[i] = new DefinitionDependency(remapPrefix(remap, hooks[i].getClassName()), hooks[i].getMethodName(), relocateDescriptor(remap, hooks[i].getSignature()));
		}
		return result;
	}

	@Nullable
	private static String relocateDescriptor(String[] remapTable, String descriptor) {
		if (descriptor != null) {
			for (int i = 0; i < remapTable.length; i += 2) {
				String oldPackage = remapTable[i];
				String newPackage = remapTable[i + 1];
				descriptor = descriptor.replace("L" + oldPackage, "L" + newPackage);
			}
		}
		return descriptor;
	}

	@Nullable
	private static String remapPrefix(String[] remapTable, String className) {
		if (className != null) {
			for (int i = 0; i < remapTable.length; i += 2) {
				String oldPackage = remapTable[i];
				String newPackage = remapTable[i + 1];
				if (className.startsWith(oldPackage)) {
					className = newPackage + className.substring(oldPackage.length());
				}
			}
		}
		return className;
	}

	public String getTargetDescriptor() {
		return targetDescriptor;
	}

	public void setTargetDescriptor(String targetDescriptor) {
		this.targetDescriptor = targetDescriptor;
	}

	public int[] getExitParameterIndices() {
		return exitParameterIndices;
	}

	/**
	 * Leaves null rather than the empty default, so isRetainsArguments becomes false and any later
	 * setFilterIndex throws.
	 */
	public InterceptionDefinition clearEnterParameterIndices() {
		enterParameterIndices = null;
		return this;
	}

	/**
	 * Stores the varargs array itself; a call with no arguments stores an empty array.
	 */
	public InterceptionDefinition setExitParameterIndices(int... exitParameterIndices) {
		this.exitParameterIndices = exitParameterIndices;
		return this;
	}

	public InterceptionDefinition setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public DefinitionDependency[] getEnterHooks() {
		return enterHooks;
	}

	public InterceptionDefinition setEnterHooks(DefinitionDependency... enterHooks) {
		this.enterHooks = enterHooks;
		return this;
	}

	public DefinitionDependency[] getExitHooks() {
		return exitHooks;
	}

	public InterceptionDefinition setExitHooks(DefinitionDependency... exitHooks) {
		this.exitHooks = exitHooks;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTargetMethodName() {
		return targetMethodName;
	}

	public InterceptionDefinition setTargetMethodName(String targetMethodName) {
		this.targetMethodName = targetMethodName;
		return this;
	}

	public InterceptionDefinition setScope(InstrumentedLibrary scope) {
		this.scope = scope;
		return this;
	}

	public InstrumentedLibrary getScope() {
		return scope;
	}

	/**
	 * True while the bit is clear, so a flags value of 0 passes this and the other isNot checks.
	 */
	public boolean isNotSuppressed() {
		return (getFlags() & FLAG_8192) == 0;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public boolean isNotIgnored() {
		return (getFlags() & FLAG_1024) == 0;
	}

	public boolean isNotSynthetic() {
		return (getFlags() & FLAG_2048) == 0;
	}

	public boolean isNotBridged() {
		return (getFlags() & FLAG_4096) == 0;
	}

	/**
	 * Testing > 0 matches != 0 here because every mask lies below bit 63, so the masked value is
	 * never negative.
	 */
	public boolean isLongRunning() {
		return (getFlags() & FLAG_16384) > 0;
	}

	public boolean isAsync() {
		return (getFlags() & FLAG_65536) > 0;
	}

	public boolean isDeferred() {
		return (getFlags() & FLAG_268435456) != 0;
	}

	public int[] getEnterParameterIndices() {
		return enterParameterIndices;
	}

	public InterceptionDefinition setEnterParameterIndices(int... activateIndices) {
		this.enterParameterIndices = activateIndices;
		return this;
	}

	public String[] getTargetNames() {
		return targetNames;
	}

	public InterceptionDefinition setTargetNames(String... targetNames) {
		this.targetNames = targetNames;
		return this;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public void setInterceptorId(int interceptorId) {
		this.interceptorId = interceptorId;
	}

	public ProbeCallback getInstrumentationTarget() {
		return instrumentationTarget;
	}

	public void setInstrumentationTarget(ProbeCallback instrumentationTarget) {
		this.instrumentationTarget = instrumentationTarget;
	}

	public Set<DefinitionDependency> getRelatedDefinitions() {
		return relatedDefinitions;
	}

	public void setRelatedDefinitions(Set<DefinitionDependency> relatedDefinitions) {
		this.relatedDefinitions = relatedDefinitions;
	}

	// The views below are what a fixed copy of the definition (interception.ProbeInterception)
	// reads.

	public int getId() {
		return interceptorId;
	}

	public String getDeclaringClassName() {
		return getClassName();
	}

	/**
	 * Exactly the negation of the FLAG_256 test in isReturnValueUsed.
	 */
	public boolean isNoReturnValue() {
		return !isReturnValueUsed();
	}

	/**
	 * The callee class that the instrumented method calls, in internal form.
	 */
	public String getTargetClassName() {
		// Reads targetDescriptor, so setTargetDescriptor also changes this value.
		return targetDescriptor;
	}

	public boolean isEnterHookEnabled() {
		// Only nullness counts: setEnterHooks() with no arguments stores an empty array and still
		// reports true.
		return enterHooks != null;
	}

	public boolean isExitHookEnabled() {
		return exitHooks != null;
	}

	/**
	 * A thrown exception leaves through the exit hooks.
	 */
	public boolean isThrowHookEnabled() {
		// Always gives the same answer as isExitHookEnabled.
		return exitHooks != null;
	}

	/**
	 * Whether a probe is the target of the callee calls.
	 */
	public boolean isRunsOnCallee() {
		return instrumentationTarget != null;
	}

	public boolean isStaticMethods() {
		// Only a null method name counts; an empty name gives false here.
		return getMethodName() == null;
	}

	public int getPriority() {
		return filterIndex;
	}

	public boolean isRetainsArguments() {
		// False both for the empty default and for null after clearEnterParameterIndices.
		return enterParameterIndices != null && enterParameterIndices.length > 0;
	}

	public String[] getParameterNames() {
		return targetNames;
	}

	public InstrumentedLibrary getSourceScope() {
		return scope;
	}

	public int getOrder() {
		// Reads methodId, the same value getMethodId returns.
		return methodId;
	}

	/**
	 * Whether the definition applies only to the methods that its related definitions name.
	 */
	public boolean requiresDefinedMethods() {
		return relatedDefinitions != null;
	}

	public Set<DefinitionDependency> getDefinedMethods() {
		return relatedDefinitions;
	}

	/**
	 * The related definitions as an array, null without them.
	 */
	public DefinitionDependency[] getDefinedMethodSignatures() {
		// Builds a new array on each call, in the set's iteration order.
		return relatedDefinitions == null ? null : relatedDefinitions.toArray(new DefinitionDependency[0]);
	}

	public boolean isStrictMatch() {
		return (getFlags() & FLAG_32) > 0;
	}

	public boolean isReturnValueUsed() {
		return (getFlags() & FLAG_256) > 0;
	}

	public boolean usesHookFlags() {
		// True if any of the four bits is set. For example, FLAG_64 alone gives true, and FLAG_32
		// also drives isStrictMatch.
		return (getFlags() & (FLAG_512 | FLAG_64 | FLAG_32 | FLAG_16)) > 0;
	}

	public boolean isFullyQualified() {
		return getMethodName() != null && getMethodName().length() > 0 && getSignature() != null && getSignature().length() > 0;
	}

	public boolean isConstructorHook() {
		// Requires FLAG_16 and a null or empty method name, so it never holds together with
		// isFullyQualified, which needs a non-empty one.
		return (getFlags() & FLAG_16) > 0 && (getMethodName() == null || getMethodName().length() == 0);
	}

	public boolean isAnnotated() {
		return (getFlags() & FLAG_4194304) > 0;
	}

	public MatchType getMatchType() {
		// FLAG_33554432 wins when both bits are set. For example, flags 0x3000000 give
		// STARTS_WITH, 0x1000000 gives ENDS_WITH, and neither bit gives COMPLETE.
		return (getFlags() & FLAG_33554432) > 0
				? MatchType.STARTS_WITH
				: (getFlags() & FLAG_16777216) > 0
				? MatchType.ENDS_WITH
				: MatchType.COMPLETE;
	}

	public boolean isRequiresNull() {
		return (getFlags() & FLAG_262144) > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Because the classes are compared with getClass, an instance of a subclass never equals
		// an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		InterceptionDefinition that = (InterceptionDefinition) o;

		// Fields not checked here, such as interceptorId, scope, hooks, exit indices and enabled,
		// do not affect equality; arrays are compared by content.
		if (flags != that.flags) {
			return false;
		}
		if (filterIndex != that.filterIndex) {
			return false;
		}
		if (methodId != that.methodId) {
			return false;
		}
		if (!Arrays.equals(enterParameterIndices, that.enterParameterIndices)) {
			return false;
		}
		if (!Arrays.equals(targetNames, that.targetNames)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit flags into an int by xoring its two halves; for example, 0x100000001L
		// gives 0x1 ^ 0x1 = 0. filterIndex and methodId are left out, and equal objects still hash
		// alike because equals checks every field used here.
		result = 31 * result + (int) (flags ^ (flags >>> 32));
		result = 31 * result + Arrays.hashCode(enterParameterIndices);
		result = 31 * result + Arrays.hashCode(targetNames);
		return result;
	}

	@Override
	public String toString() {
		return "InterceptionDefinition{" +
				"flags=" + flags +
				", enterParameterIndices=" + Arrays.toString(enterParameterIndices) +
				", interceptorId=" + interceptorId +
				", instrumentationTarget=" + instrumentationTarget +
				"} " + super.toString();
	}

	/**
	 * Writes the inherited signature field directly; getSignature, isFullyQualified and relocate
	 * then read the new value.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public InterceptionDefinition setFilterIndex(int filterIndex) {
		// The checks run in this order, and the first failure throws RuntimeException with its
		// message while filterIndex keeps its old value. So before this call, FLAG_262144 and
		// FLAG_4194304 must be clear, targetMethodName must be set, and the enter indices must be
		// non-empty.
		check((this.flags & FLAG_262144) == 0, "cannot combine with USE_METHOD_ID");
		check((this.flags & FLAG_4194304) == 0, "cannot combine with FILTER_INDEX");
		check(targetMethodName != null, "must use targetMethodName");
		check(enterParameterIndices != null && enterParameterIndices.length > 0, "must use explicit enter parameters");
		this.filterIndex = filterIndex;
		return this;
	}

	public InterceptionDefinition setMethodId(int methodId) {
		this.methodId = methodId;
		return this;
	}

	public int getMethodId() {
		return methodId;
	}

	private static void check(boolean b, String message) {
		if (!b) {
			throw new RuntimeException(message);
		}
	}

	public int getFilterIndex() {
		return filterIndex;
	}

	public boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	public InterceptionDefinition setDefaultEnabled(boolean defaultEnabled) {
		this.defaultEnabled = defaultEnabled;
		return this;
	}

	public boolean isInlined() {
		return inlined;
	}

	public InterceptionDefinition setInlined(boolean inlined) {
		this.inlined = inlined;
		return this;
	}

	public boolean isSealed() {
		return sealed;
	}

	public InterceptionDefinition setSealed(boolean sealed) {
		this.sealed = sealed;
		return this;
	}

	public InterceptionDefinition copy() {
		// Wraps the checked CloneNotSupportedException in a RuntimeException so callers need no
		// try block.
		try {
			return (InterceptionDefinition) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * getMatchType selects one of these from two flag bits.
	 */
	public enum MatchType {
		COMPLETE, STARTS_WITH, ENDS_WITH
	}
}
