/*
 * Names a threshold by the telemetry it applies to plus an optional custom name. Equality and the
 * hash code use both fields, and ordering compares the telemetry identifiers first and looks at
 * the custom names only on a tie.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.util.Comparables;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ThresholdIdentifier implements Serializable, Comparable<ThresholdIdentifier> {
	private PersistentTelemetryIdentifier telemetryIdentifier;
	private String customName;

	@BeanConstructor
	public ThresholdIdentifier() {
	}

	public ThresholdIdentifier(final PersistentTelemetryIdentifier telemetryIdentifier, final String customName) {
		this.telemetryIdentifier = telemetryIdentifier;
		setCustomName(customName);
	}

	public ThresholdIdentifier(final PersistentTelemetryIdentifier tid) {
		telemetryIdentifier = tid;
	}

	public void setCustomName(final String customName) {
		// An empty name is stored as null, so a name of "" and a null name produce equal
		// identifiers with the same hash code.
		this.customName = customName == null || customName.isEmpty()
				? null
				: customName;
	}

	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}

	public void setTelemetryIdentifier(final PersistentTelemetryIdentifier telemetryIdentifier) {
		this.telemetryIdentifier = telemetryIdentifier;
	}

	public String getCustomName() {
		return customName;
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}
		// Using getClass rather than instanceof means an instance of a subclass never equals a
		// plain ThresholdIdentifier.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ThresholdIdentifier that = (ThresholdIdentifier) o;

		if (!Objects.equals(customName, that.customName)) {
			return false;
		}
		if (!Objects.equals(telemetryIdentifier, that.telemetryIdentifier)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int result = telemetryIdentifier != null
				? telemetryIdentifier.hashCode()
				: 0;
		// Combines the two field hashes with the multiplier 31; a null field contributes 0, which
		// matches the null-tolerant Objects.equals checks in equals.
		return 31 * result + (customName != null
				? customName.hashCode()
				: 0);
	}

	@Override
	public int compareTo(@NotNull final ThresholdIdentifier o) {
		// The argument is compared against this, which reverses the order, so sorted collections
		// list identifiers in descending order.
		int result = Comparables.compare(o.getTelemetryIdentifier(), getTelemetryIdentifier());
		if (result == 0) {
			result = Comparables.compare(o.getCustomName(), getCustomName());
		}
		return result;
	}

	@Override
	public String toString() {
		return "ThresholdIdentifier{" +
				"telemetryIdentifier=" + telemetryIdentifier +
				", customName='" + customName + "'" +
				"}";
	}
}
