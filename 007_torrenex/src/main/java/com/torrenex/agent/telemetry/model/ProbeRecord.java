package com.torrenex.agent.telemetry.model;

import com.torrenex.agent.probe.ControlSource;
import com.torrenex.agent.probe.MeasurementUnit;

import java.util.Arrays;

/**
 * A request for a telemetry of a probe: the names it tracks, its object type (the control source) and its
 * value type (the measurement), with descriptions of its lines.
 */
public class ProbeRecord {

	private static final ControlSource[] OBJECT_TYPES = {ControlSource.fromId, ControlSource.fromDescription,
			ControlSource.hotspot, ControlSource.RATE, ControlSource.RATIO};

	private static final MeasurementUnit[] VALUE_TYPES = {MeasurementUnit.times, MeasurementUnit.counts,
			MeasurementUnit.throughput};

	private String[] names = new String[0];
	private ControlSource objectType = ControlSource.hotspot;
	private MeasurementUnit valueType = MeasurementUnit.times;
	private String[] descriptions = new String[0];

	public ProbeRecord() {
	}

	public ProbeRecord(String[] names, ControlSource objectType, MeasurementUnit valueType) {
		this.names = names;
		this.objectType = objectType;
		this.valueType = valueType;
	}

	public String[] getNames() {
		return names;
	}

	public ControlSource getObjectType() {
		return objectType;
	}

	public void setObjectType(ControlSource objectType) {
		this.objectType = objectType;
	}

	public MeasurementUnit getValueType() {
		return valueType;
	}

	public void setValueType(MeasurementUnit valueType) {
		this.valueType = valueType;
	}

	public String[] getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String[] descriptions) {
		this.descriptions = descriptions;
	}

	/**
	 * The stored code of an object type, 1 for the first; -1 for an unknown one.
	 */
	public static int idOf(ControlSource objectType) {
		return Arrays.asList(OBJECT_TYPES).indexOf(objectType) + 1;
	}

	public static int idOf(MeasurementUnit valueType) {
		return Arrays.asList(VALUE_TYPES).indexOf(valueType) + 1;
	}

	public static ControlSource objectTypeForId(int id) {
		if (id < 1 || id > OBJECT_TYPES.length) {
			throw new IllegalArgumentException("unknown object type " + id);
		}
		return OBJECT_TYPES[id - 1];
	}

	public static MeasurementUnit valueTypeForId(int id) {
		if (id < 1 || id > VALUE_TYPES.length) {
			throw new IllegalArgumentException("unknown value type " + id);
		}
		return VALUE_TYPES[id - 1];
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProbeRecord)) {
			return false;
		}
		ProbeRecord that = (ProbeRecord)o;
		return Arrays.equals(names, that.names) && objectType == that.objectType && valueType == that.valueType;
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(names) + objectType.hashCode();
	}
}
