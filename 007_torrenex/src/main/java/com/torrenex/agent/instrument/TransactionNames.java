package com.torrenex.agent.instrument;

/**
 * The class and method names that transactions are named by (dotted class names).
 */
public class TransactionNames {

	/**
	 * Classes that frameworks generate at run time carry their origin's name followed by "$$" and a generated
	 * part, which is cut off: "com.shop.Cart$$EnhancerByCGLIB$$1a2b" gives "com.shop.Cart".
	 */
	public static String normalizeClassName(String className) {
		int generated = className.indexOf("$$");
		return generated > 0 ? className.substring(0, generated) : className;
	}

	/**
	 * "class.method"; the descriptor names no overload apart.
	 */
	public static String fullMethodName(String className, String methodName, String methodDesc) {
		return className + "." + methodName;
	}
}
