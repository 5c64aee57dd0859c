/*
 * Identifies a telemetry by a main id plus an optional sub id, and bases equality, hashing,
 * ordering and toString only on their concatenation. The concatenation is cached in combinedId and
 * rebuilt on demand after either setter clears it, so the no-arg bean constructor and the setters
 * can fill the fields in any order.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class TelemetryIdentifier implements Serializable, Comparable<TelemetryIdentifier> {
	private String mainId;
	private String subId;
	// lazily computed from mainId and subId, reset by the setters
	private String combinedId;

	@BeanConstructor
	public TelemetryIdentifier() {
	}

	public TelemetryIdentifier(final String mainId, final String subId) {
		this.mainId = mainId;
		// A null sub id is stored as an empty string, so ("cpu", null) and ("cpu", "") both give
		// the combined id "cpu".
		this.subId = Objects.requireNonNullElse(subId, "");
		updateCombinedId();
	}

	public String getMainId() {
		return mainId;
	}

	@BeanAccessor
	public void setMainId(final String mainId) {
		combinedId = null;
		this.mainId = mainId;
	}

	public String getSubId() {
		return subId;
	}

	@BeanAccessor
	public void setSubId(final String subId) {
		combinedId = null;
		this.subId = subId;
	}

	public String getCombinedId() {
		updateCombinedId();
		return combinedId;
	}

	private void updateCombinedId() {
		if (combinedId == null) {
			combinedId = mainId + Objects.requireNonNullElse(subId, "");
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof TelemetryIdentifier that) {
			if (!getCombinedId().equals(that.getCombinedId())) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return getCombinedId().hashCode();
	}

	@Override
	public String toString() {
		return getCombinedId();
	}

	@Override
	public int compareTo(@NotNull final TelemetryIdentifier o) {
		// The argument is compared against this, which reverses the natural order, so sorting puts
		// larger combined ids first, e.g. "b" before "a".
		return o.getCombinedId().compareTo(getCombinedId());
	}
}
