package com.torrenex.agent.base.conversion;

import com.torrenex.agent.base.descriptors.MetricType;

/**
 * Converts a telemetry value to the long that the telemetry column stores.
 */
public class NumberConverter {

	/**
	 * The value times ten to the power of the scale, rounded; percentages are given as fractions
	 * (0.5 is 50 %).
	 */
	public static long convert(Number value, MetricType unit, int scale) {
		double factor = Math.pow(10, scale);
		if (unit == MetricType.PERCENT) {
			factor *= 100;
		}
		if (value instanceof Double || value instanceof Float) {
			return Math.round(value.doubleValue() * factor);
		}
		return scale >= 0 && unit != MetricType.PERCENT ? value.longValue() * (long) factor : Math.round(value.longValue() * factor);
	}
}
