package com.torrenex.services.tables;

import java.util.Arrays;
import java.util.List;

/**
 * Tables that the optimizer handles besides those it names itself; none so far.
 */
public enum OptimizableTable {
	;

	public static List<OptimizableTable> getAll() {
		return Arrays.asList(values());
	}

	public String getName() {
		return name().toLowerCase();
	}
}
