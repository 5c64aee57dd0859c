/*
 * Converts each primitive type to its wrapper through the wrapper's valueOf. Values inside the
 * standard caches, such as the Boolean constants or small Integers, therefore come back as shared
 * instances rather than new objects. box and wrap are two identical sets of overloads.
 */
package com.torrenex.agent.base.util;

public class Boxing {
	public static Boolean box(boolean x) {
		return Boolean.valueOf(x);
	}

	public static Byte box(byte x) {
		return Byte.valueOf(x);
	}

	public static Short box(short x) {
		return Short.valueOf(x);
	}

	public static Integer box(int x) {
		return Integer.valueOf(x);
	}

	public static Long box(long x) {
		return Long.valueOf(x);
	}

	public static Character box(char x) {
		return Character.valueOf(x);
	}

	public static Float box(float x) {
		return Float.valueOf(x);
	}

	public static Double box(double x) {
		return Double.valueOf(x);
	}

	/**
	 * The Object overloads return their argument unchanged, so a call site can pass any value,
	 * boxed or not, to the same method name.
	 */
	public static Object box(Object x) {
		return x;
	}

	public static Boolean wrap(boolean x) {
		return Boolean.valueOf(x);
	}

	public static Byte wrap(byte x) {
		return Byte.valueOf(x);
	}

	public static Short wrap(short x) {
		return Short.valueOf(x);
	}

	public static Integer wrap(int x) {
		return Integer.valueOf(x);
	}

	public static Long wrap(long x) {
		return Long.valueOf(x);
	}

	public static Character wrap(char x) {
		return Character.valueOf(x);
	}

	public static Float wrap(float x) {
		return Float.valueOf(x);
	}

	public static Double wrap(double x) {
		return Double.valueOf(x);
	}

	public static Object wrap(Object x) {
		return x;
	}
}
