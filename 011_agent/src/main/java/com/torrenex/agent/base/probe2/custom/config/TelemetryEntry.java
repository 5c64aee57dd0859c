package com.torrenex.agent.base.probe2.custom.config;

import com.torrenex.agent.base.descriptors.MetricType;

import java.lang.reflect.Method;

/**
 * One telemetry of a custom probe: the static method that gives its value, its unit and its
 * decimal scale.
 */
public class TelemetryEntry {

	private final String name;
	private final String methodName;
	private final MetricType unit;
	private final int scale;
	private Method method;

	public TelemetryEntry(String name, String methodName, MetricType unit, int scale) {
		this.name = name;
		this.methodName = methodName;
		this.unit = unit;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public MetricType getUnit() {
		return unit;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * The method of the probe class, looked up once; null without a class or method.
	 */
	public Method resolveMethod(Class<?> cls) {
		if (method == null && cls != null) {
			try {
				method = cls.getDeclaredMethod(methodName);
				method.setAccessible(true);
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		return method;
	}
}
