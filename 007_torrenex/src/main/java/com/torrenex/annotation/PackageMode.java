package com.torrenex.annotation;

/**
 * How the package of a class name is written in a transaction name.
 */
public enum PackageMode {
	/** com.foo.Bar */
	FULL,
	/** c.f.Bar */
	ABBREVIATED,
	/** Bar */
	NONE
}
