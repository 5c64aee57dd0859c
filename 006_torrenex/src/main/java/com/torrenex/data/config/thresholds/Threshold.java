package com.torrenex.data.config.thresholds;

import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;

import java.io.Serializable;

/**
 * A limit on a telemetry: it is violated while the telemetry's value is above the limit. The custom name tells
 * several thresholds on one telemetry apart.
 */
public class Threshold implements Serializable {

	/**
	 * The custom name as entered.
	 */
	public static class CustomName implements Serializable {
		private final String value;

		public CustomName(final String value) {
			this.value = value;
		}

		/**
		 * The name, or null when none is used.
		 */
		public String getUsedValue() {
			return value;
		}
	}

	private final PersistentTelemetryIdentifier telemetryIdentifier;
	private final CustomName customName;
	private final long limit;
	private boolean enabled = true;

	public Threshold(final PersistentTelemetryIdentifier telemetryIdentifier, final String customName, final long limit) {
		this.telemetryIdentifier = telemetryIdentifier;
		this.customName = new CustomName(customName);
		this.limit = limit;
	}

	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}

	public CustomName getCustomName() {
		return customName;
	}

	public long getLimit() {
		return limit;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
