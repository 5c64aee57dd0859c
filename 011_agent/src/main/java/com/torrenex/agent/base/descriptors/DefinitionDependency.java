package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.marker.KeepMembers;

import java.util.Objects;

/**
 * A method that an interception refers to: class, method name and signature. The class may be
 * null where only a method of the intercepted class is meant. The native instrumenter reads the
 * fields by name.
 */
@KeepMembers
public class DefinitionDependency {
	protected String methodName;
	protected String className;
	protected String signature;

	public DefinitionDependency(String className, String methodName, String signature) {
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
	}

	public DefinitionDependency(String methodName, String signature) {
		this(null, methodName, signature);
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DefinitionDependency that = (DefinitionDependency) o;
		return Objects.equals(className, that.className) && Objects.equals(methodName, that.methodName)
				&& Objects.equals(signature, that.signature);
	}

	@Override
	public int hashCode() {
		return Objects.hash(className, methodName, signature);
	}

	@Override
	public String toString() {
		return "DefinitionDependency{" + className + "." + methodName + signature + "}";
	}
}
