/*
 * Describes one metric series, with its kind code, name, unit, scale factor, empty or
 * two-character id, and default and stacked flags, and writes it to or reads it from a binary
 * stream. The kind and unit constants are the integer codes used on the stream, and unitToInt and
 * intToUnit convert between unit codes and Unit values. ChartDescriptor builds these in its add
 * methods and calls write and read for each entry of its series list.
 */
package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe2.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TelemetryDescriptor {

	public static final int TYPE_COUNTER = 1;

	public static final int TYPE_GAUGE = 2;

	public static final int TYPE_TIMER = 3;

	public static final int TYPE_RATE = 4;

	public static final int TYPE_HISTOGRAM = 5;

	public static final int UNIT_NONE = 0;

	public static final int UNIT_BYTES = 1;

	public static final int UNIT_MILLIS = 2;

	public static final int UNIT_PERCENT = 3;

	public static final int UNIT_COUNT = 4;

	public static final int UNIT_SECONDS = 5;

	private int kind;

	/**
	 * Not written to the stream, so descriptors from read keep 0.
	 */
	protected transient int index;

	private String metricName;

	private Unit unit;

	private float factor;

	private String id = "";

	private boolean isDefault;
	
	private boolean stacked;
	
	/**
	 * The id must be non-null, and any length other than 0 or 2 throws IllegalArgumentException.
	 */
	public TelemetryDescriptor(int kind, int index, String metricName, Unit unit, float factor, String id, boolean isDefault) {
		if (id.length() != 0 && id.length() != 2) {
			throw new IllegalArgumentException("id must have length 0 or 2");
		}
		this.kind = kind;
		this.index = index;
		this.metricName = metricName;
		this.unit = unit;
		this.factor = factor;
		this.id = id;
		this.isDefault = isDefault;
	}

	private TelemetryDescriptor() {

	}

	/**
	 * Plain series get kind 0, which matches no TYPE constant, and index -1, below any value a
	 * ChartDescriptor count hands out.
	 */
	public TelemetryDescriptor(String metricName, boolean stacked, String id, boolean isDefault) {
		this(0, -1, metricName, Unit.BYTES, 1, id, isDefault);
		this.stacked = stacked;
	}

	public String getMetricName() {
		return metricName;
	}

	public Unit getUnit() {
		return unit;
	}

	public float getFactor() {
		return factor;
	}

	public String getId() {
		return id;
	}

	public boolean isDefault() {
		return isDefault;
	}
	
	public boolean isStacked() {
		return stacked;
	}

	public int getKind() {
		return kind;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return "TelemetryDescriptor{" + "type=" + kind + ", index=" + index + ", name='" + metricName + '\'' + ", unit=" + unit + ", factor=" + factor + ", stacked=" + stacked + ", id='" + id + '\'' + '}';
	}

	/**
	 * Field order must match read.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeInt(kind);
		out.writeUTF(metricName);
		out.writeInt(unitToInt(unit));
		out.writeFloat(factor);
		out.writeUTF(id);
		out.writeBoolean(isDefault);
		out.writeBoolean(stacked);
	}

	/**
	 * Streams before version 35 lack id, isDefault and stacked, which then stay "", false and
	 * false.
	 */
	public static TelemetryDescriptor read(DataInput in, int version) throws IOException {
		TelemetryDescriptor proto = new TelemetryDescriptor();
		proto.kind = in.readInt();
		proto.metricName = in.readUTF();
		proto.unit = intToUnit(in.readInt());
		proto.factor = in.readFloat();
		if (version >= 35) {
			proto.id = in.readUTF();
			proto.isDefault = in.readBoolean();
			proto.stacked = in.readBoolean();
		}
		return proto;
	}
	
	/**
	 * No Unit maps to UNIT_NONE; any unit outside the five handled, or null, throws.
	 */
	public static int unitToInt(Unit unit) {
		if (unit == Unit.BYTES) {
			return TelemetryDescriptor.UNIT_BYTES;
		} else if (unit == Unit.MILLIS) {
			return TelemetryDescriptor.UNIT_MILLIS;
		} else if (unit == Unit.PERCENT) {
			return TelemetryDescriptor.UNIT_PERCENT;
		} else if (unit == Unit.COUNT) {
			return TelemetryDescriptor.UNIT_COUNT;
		} else if (unit == Unit.SECONDS) {
			return TelemetryDescriptor.UNIT_SECONDS;
		} else {
			throw new RuntimeException("unknown unit " + unit);
		}
	}

	public static Unit intToUnit(int unit) {
		if (unit == TelemetryDescriptor.UNIT_BYTES) {
			return Unit.BYTES;
		} else if (unit == TelemetryDescriptor.UNIT_MILLIS) {
			return Unit.MILLIS;
		} else if (unit == TelemetryDescriptor.UNIT_PERCENT) {
			return Unit.PERCENT;
		} else if (unit == TelemetryDescriptor.UNIT_COUNT) {
			return Unit.COUNT;
		} else if (unit == TelemetryDescriptor.UNIT_SECONDS) {
			return Unit.SECONDS;
		} else {
			throw new RuntimeException("unknown unit " + unit);
		}
	}

	/**
	 * Only factor, kind, name and unit are compared; id, index, isDefault and stacked are ignored,
	 * and hashCode uses the same four fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TelemetryDescriptor proto = (TelemetryDescriptor) o;

		if (Float.compare(proto.factor, factor) != 0) return false;
		if (kind != proto.kind) return false;
		if (!metricName.equals(proto.metricName)) return false;
		if (!unit.equals(proto.unit)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = kind;
		result = 31 * result + metricName.hashCode();
		result = 31 * result + unit.hashCode();
		// +0.0f hashes to 0 while -0.0f hashes to its bit pattern; Float.compare in equals also
		// tells them apart, so the two stay consistent.
		result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
		return result;
	}

}
