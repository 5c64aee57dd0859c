package com.torrenex.agent.base.probe2;

/**
 * Helpers for class names.
 */
public final class ClassNames {

	private ClassNames() {
	}

	/**
	 * The package of a qualified class name, "" for the default package.
	 */
	public static String packageOf(String className) {
		int dot = className.lastIndexOf('.');
		return dot < 0 ? "" : className.substring(0, dot);
	}
}
