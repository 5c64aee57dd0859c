package com.torrenex.agent.util;

import java.util.Comparator;

/**
 * Comparison that takes null: null sorts before any value.
 */
public final class Comparables {

	private Comparables() {
	}

	public static <T extends Comparable<? super T>> int compare(T first, T second) {
		return Comparator.nullsFirst(Comparator.<T>naturalOrder()).compare(first, second);
	}
}
