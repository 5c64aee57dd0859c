package com.torrenex.agent.instrument.definition;

/**
 * The class that a handler is asked for while a class is read: the class itself and the class that
 * declares the instrumented method.
 */
public class TypeCache {

	public Context forClass(String className) {
		return new Context().forMethod(className, className);
	}

	/**
	 * Reused for the lookups of one class.
	 */
	public static class Context {
		private String className;
		private String declaringClassName;

		public Context forMethod(String className, String declaringClassName) {
			this.className = className;
			this.declaringClassName = declaringClassName;
			return this;
		}

		public String getClassName() {
			return className;
		}

		public String getDeclaringClassName() {
			return declaringClassName;
		}
	}
}
