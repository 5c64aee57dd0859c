package com.torrenex.agent.base.jfr;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds up the reference counts that a garbage collection reports per reference type (soft, weak, final,
 * phantom), one event each. Called from the recording stream's thread only.
 */
class ReferenceStatistics {

	private static final int TYPE_COUNT = 4;

	private static int currentGcId = -1;
	private static long sum;
	private static final Set<String> types = new HashSet<String>();

	/**
	 * The sum of the collection's counts once all its types have been reported, else 0. A collection whose
	 * events are not complete when the next one starts is dropped.
	 */
	static long aggregate(int gcId, String type, long count) {
		if (gcId != currentGcId) {
			currentGcId = gcId;
			sum = 0;
			types.clear();
		}
		sum += count;
		types.add(type);
		if (types.size() == TYPE_COUNT) {
			long result = sum;
			sum = 0;
			types.clear();
			return result;
		}
		return 0;
	}
}
