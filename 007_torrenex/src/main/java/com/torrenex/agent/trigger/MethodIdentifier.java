/*
 * Value key for a method, made of class name, method name and signature, used to register and look
 * up dispatchers in a hash map. The constructors that take names or a config node turn dots in the
 * class name into slashes. set stores the names as given, so that one instance can be reused as a
 * lookup key.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.xml.ConfigNode;

public class MethodIdentifier {
	private String className;
	private String methodName;
	private String signature;

	public MethodIdentifier(ConfigNode node) {
		className = node.getAttribute("className").replace('.', '/');
		methodName = node.getAttribute("methodName");
		signature = node.getAttribute("signature");
	}

	public MethodIdentifier() {
	}

	public MethodIdentifier(String className, String methodName, String signature) {
		this.className = className.replace('.', '/');
		this.methodName = methodName;
		this.signature = signature;
	}

	public MethodIdentifier(MethodIdentifier original) {
		this.className = original.className;
		this.methodName = original.methodName;
		this.signature = original.signature;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getMethodSignature() {
		return signature;
	}

	/**
	 * An instance must not be changed by set while it is stored as a key in a map, since that
	 * would change its hashCode.
	 */
	public void set(String className, String methodName, String signature) {
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
	}

	@Override
	public boolean equals(Object o) {
		MethodIdentifier that = (MethodIdentifier) o;
		if (className != null ? !className.equals(that.className) : that.className != null) {
			return false;
		}
		if (!methodName.equals(that.methodName)) {
			return false;
		}
		if (!signature.equals(that.signature)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int code = className != null ? className.hashCode() : 0;
		code = 31 * code + methodName.hashCode();
		code = 31 * code + signature.hashCode();
		return code;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("MethodIdentifier");
		sb.append("{className='").append(className).append('\'');
		sb.append(", methodName='").append(methodName).append('\'');
		sb.append(", signature='").append(signature).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
