package com.torrenex.agent.base.jfr;

import java.util.HashSet;
import java.util.Set;

/**
 * Sums the reference counts that a collection reports, one event per reference type (soft, weak, final,
 * phantom), into one value per collection.
 */
class ReferenceStatistics {
	private static final int TYPE_COUNT = 4;

	private static int gcId = -1;
	private static long sum;
	private static final Set<String> types = new HashSet<String>();

	/**
	 * @return the sum of the collection's counts once all its types arrived, 0 before
	 */
	static synchronized long aggregate(int id, String type, long count) {
		if (id != gcId) {
			gcId = id;
			sum = 0;
			types.clear();
		}
		sum += count;
		types.add(type);
		return types.size() == TYPE_COUNT ? sum : 0;
	}
}
