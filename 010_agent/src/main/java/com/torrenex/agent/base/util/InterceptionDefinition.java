/*
 * Describes one method to intercept: the inherited class name, method name and descriptor, plus
 * one int of flags and the settings an instrumenter reads. The low flag bits use the JVM
 * access-flag values, and the higher single-bit constants select options read by the is and uses
 * helpers. Most setters return this, so a definition can be built in one chained expression.
 * withFilterIndex checks values that earlier calls in such a chain must already have set. Equality
 * and hashing cover the flags and parameter data, so changing them after storing an instance in a
 * hash set moves it.
 */
package com.torrenex.agent.base.util;

import com.torrenex.agent.base.core.model.method.MethodReference;
import com.torrenex.agent.base.instrumentation.target.InstrumentationTarget;

import java.util.Arrays;
import java.util.Set;

public class InterceptionDefinition extends MethodReference implements Cloneable {
	/**
	 * Shared empty default, so the index arrays are non-null until clearEnterParameterIndices sets
	 * one to null.
	 */
	private static final int[] EMPTY_INTS = new int[0];

	private int flags;
	private int[] enterParameterIndices = EMPTY_INTS;
	private int[] parameterIndices = EMPTY_INTS;
	private String[] parameterNames = null;
	private int interceptorId = Integer.MAX_VALUE;
	private MethodReference[] enterRules;
	private MethodReference[] exitRules;
	private String targetClassName;
	private String targetMethodName;
	private InstrumentationTarget instrumentationTarget;
	private boolean enabled;
	private InterceptionFilter filter;
	private Set<MethodReference> dependencies;
	/**
	 * Stays -1 until withFilterIndex stores a value.
	 */
	private int filterIndex = -1;
	private int order;
	
	public static final int ACC_PRIVATE = 2;
	public static final int ACC_PROTECTED = 4;
	public static final int ACC_FINAL = 16;
	public static final int ACC_SYNCHRONIZED = 32;
	public static final int ACC_BRIDGE = 64;
	public static final int ACC_NATIVE = 256;
	public static final int ACC_INTERFACE = 512;
	public static final int ACC_ABSTRACT = 1024;
	public static final int ACC_STRICT = 2048;
	public static final int ACC_SYNTHETIC = 4096;
	public static final int MASK_STRICT_SYNTHETIC = ACC_SYNTHETIC | ACC_STRICT;
	public static final int MASK_ABSTRACT_SYNTHETIC = ACC_ABSTRACT | ACC_SYNTHETIC;
	public static final int ACC_ANNOTATION = 8192;
	public static final int ACC_ENUM = 16384;
	
	/**
	 * Single bits from 0x10000 upward, above the bits used by the access-flag constants, so both
	 * kinds can share the one flags int.
	 */
	public static final int FLAG_0x10000 = 65536;
	public static final int FLAG_0x20000 = 131072;
	public static final int FLAG_0X40000 = 262144;
	public static final int FLAG_0X80000 = 524288;
	public static final int FLAG_0X100000 = 1048576;
	public static final int MASK_INTERCEPT_FLAGS = 2104320;
	public static final int FLAG_0X400000 = 4194304;
	public static final int FLAG_0X800000 = 8388608;
	public static final int FLAG_0X1000000 = 16777216;
	public static final int FLAG_0X2000000 = 33554432;
	public static final int FLAG_0X4000000 = 67108864;
	public static final int FLAG_0X8000000 = 134217728;
	public static final int FLAG_0X10000000 = 268435456;
	public static final int FLAG_0X20000000 = 536870912;
	public static final int FLAG_0X40000000 = 1073741824;
	public static final int FLAG_SIGN_BIT = 0x80000000;
	
	/**
	 * All 32 bits set.
	 */
	public static final int ALL_FLAGS = -1;

	public InterceptionDefinition(String className, String methodName, String descriptor, int flags) {
		super(className, methodName, descriptor);
		this.flags = flags;
	}

	/**
	 * Leaves the class name null, so isFullyTargeted is false and isFinalWithoutTarget depends
	 * only on ACC_FINAL.
	 */
	public InterceptionDefinition(String methodName, String descriptor, int flags) {
		this(null, methodName, descriptor, flags);
	}

	public String getTargetClassName() {
		return targetClassName;
	}

	public void setTargetClassName(String targetClassName) {
		this.targetClassName = targetClassName;
	}

	public int[] getParameterIndices() {
		return parameterIndices;
	}

	/**
	 * After this call, withFilterIndex throws until new enter parameter indices are set.
	 */
	public InterceptionDefinition clearEnterParameterIndices() {
		this.enterParameterIndices = null;
		return this;
	}
	
	public InterceptionDefinition setParameterIndices(int ... parameterIndices) {
		this.parameterIndices = parameterIndices;
		return this;
	}

	public InterceptionDefinition setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public MethodReference[] getEnterRules() {
		return enterRules;
	}

	public InterceptionDefinition setEnterRules(MethodReference ... rules) {
		this.enterRules = rules;
		return this;
	}

	public MethodReference[] getExitRules() {
		return exitRules;
	}

	public InterceptionDefinition setExitRules(MethodReference ... rules) {
		this.exitRules = rules;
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

	public InterceptionDefinition setFilter(InterceptionFilter filter) {
		this.filter = filter;
		return this;
	}
	
	public InterceptionFilter getFilter() {
		return filter;
	}

	public int getFlags() {
		return flags;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public boolean isNotAnnotation() {
		return (getFlags() & ACC_ANNOTATION) == 0;
	}

	public boolean isNotAbstract() {
		return (getFlags() & ACC_ABSTRACT) == 0;
	}

	public boolean isNotStrict() {
		return (getFlags() & ACC_STRICT) == 0;
	}

	public boolean isNotSynthetic() {
		return (getFlags() & ACC_SYNTHETIC) == 0;
	}

	public boolean isEnum() {
		return (getFlags() & ACC_ENUM) > 0;
	}

	public boolean isMarked() {
		return (getFlags() & FLAG_0x10000) > 0;
	}

	public boolean isReserved() {
		return (getFlags() & FLAG_0X10000000) != 0;
	}

	public int[] getEnterParameterIndices() {
		return enterParameterIndices;
	}

	public InterceptionDefinition setEnterParameterIndices(int ... parameterIndices) {
		this.enterParameterIndices = parameterIndices;
		return this;
	}

	public String[] getParameterNames() {
		return parameterNames;
	}

	public InterceptionDefinition setParameterNames(String ... parameterNames) {
		this.parameterNames = parameterNames;
		return this;
	}

	public int getInterceptorId() {
		return interceptorId;
	}

	public void setInterceptorId(int interceptorId) {
		this.interceptorId = interceptorId;
	}

	public InstrumentationTarget getInstrumentationTarget() {
		return instrumentationTarget;
	}

	public void setInstrumentationTarget(InstrumentationTarget instrumentationTarget) {
		this.instrumentationTarget = instrumentationTarget;
	}

	public Set<MethodReference> getDependencies() {
		return dependencies;
	}
	
	public void setDependencies(Set<MethodReference> dependencies) {
		this.dependencies = dependencies;
	}

	public boolean isSynchronized() {
		return (getFlags() & ACC_SYNCHRONIZED) > 0;
	}

	public boolean isNative() {
		return (getFlags() & ACC_NATIVE) > 0;
	}

	public boolean hasAnyOfMethodMask() {
		// True when any one of the four bits is set; for example, a synchronized method (flags 32)
		// alone is enough.
		return (getFlags() & (ACC_INTERFACE | ACC_BRIDGE | ACC_SYNCHRONIZED | ACC_FINAL)) > 0;
	}

	/**
	 * Needs both names to be non-null and non-empty; an empty class name counts the same as none.
	 */
	public boolean isFullyTargeted() {
		return getClassName() != null && getClassName().length() > 0 
				&& getMethodName() != null && getMethodName().length() > 0;
	}
	
	public boolean isFinalWithoutTarget() {
		return (getFlags() & ACC_FINAL) > 0
				&& (getClassName() == null || getClassName().length() == 0);
	}

	public boolean usesFilterIndex() {
		return (getFlags() & FLAG_0X400000) > 0;
	}

	public static enum MatchType {
		COMPLETE, STARTS_WITH, ENDS_WITH;
	}
	
	public MatchType getMatchType() {
		// STARTS_WITH is checked first, so flags with both 0x2000000 and 0x1000000 set give
		// STARTS_WITH, and flags with neither give COMPLETE.
		if ((getFlags() & FLAG_0X2000000) > 0) {
			return MatchType.STARTS_WITH;
		}
		if ((getFlags() & FLAG_0X1000000) > 0) {
			return MatchType.ENDS_WITH;
		}
		return MatchType.COMPLETE;
	}

	/**
	 * usesMethodId and usesFilterIndex test the two bits that withFilterIndex refuses to combine
	 * with.
	 */
	public boolean usesMethodId() {
		return (getFlags() & FLAG_0X40000) > 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		InterceptionDefinition that = (InterceptionDefinition)obj;
		if (this.flags != that.flags) {
			return false;
		}
		if (this.filterIndex != that.filterIndex) {
			return false;
		}
		if (this.order != that.order) {
			return false;
		}
		if (!Arrays.equals(this.enterParameterIndices, that.enterParameterIndices)) {
			return false;
		}
		if (!Arrays.equals(this.parameterNames, that.parameterNames)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields compared in equals, so equal definitions always hash alike.
		int result = super.hashCode();
		result = 31 * result + this.flags;
		result = 31 * result + Arrays.hashCode(this.enterParameterIndices);
		result = 31 * result + Arrays.hashCode(this.parameterNames);
		return result;
	}

	@Override
	public String toString() {
		// Lists only some fields, followed by the inherited reference's own text.
		return "InterceptionDefinition{"
				+ "flags=" + this.flags
				+ ", enterParameterIndices=" + Arrays.toString(this.enterParameterIndices)
				+ ", interceptorId=" + this.interceptorId
				+ ", instrumentationTarget=" + this.instrumentationTarget
				+ "} " + super.toString();
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public InterceptionDefinition withFilterIndex(int filterIndex) {
		// Each failed requirement throws a RuntimeException carrying its message and leaves
		// filterIndex unchanged. For example, a definition whose enter parameter indices are still
		// the empty default fails the fourth check. The method sets no flag itself.
		requireCondition((this.flags & FLAG_0X40000) == 0, 
				"cannot combine with USE_METHOD_ID");
		requireCondition((this.flags & FLAG_0X400000) == 0, 
				"cannot combine with FILTER_INDEX");
		requireCondition(this.targetMethodName != null, 
				"must use targetMethodName");
		requireCondition(this.enterParameterIndices != null && this.enterParameterIndices.length > 0, 
				"must use explicit enter parameters");
		this.filterIndex = filterIndex;
		return this;
	}
	
	public InterceptionDefinition setOrder(int order) {
		this.order = order;
		return this;
	}
	
	public int getOrder() {
		return order;
	}
	
	/**
	 * Shared check for withFilterIndex: throws an unchecked RuntimeException with the given detail
	 * when value is false.
	 */
	private static void requireCondition(boolean value, String detail) {
		if (!value) {
			throw new RuntimeException(detail);
		}
	}

	public int getFilterIndex() {
		return filterIndex;
	}
	
	/**
	 * Relies on the superclass clone and adds no deep copying of its own. A
	 * CloneNotSupportedException from the superclass is rethrown unchecked.
	 */
	public InterceptionDefinition copy() {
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
}
