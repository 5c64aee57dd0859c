package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe.Aggregation;
import com.torrenex.agent.base.probe.ControlObjectType;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * What a probe tracks for a set of keys (method names or descriptions): the kind of control object
 * and the aggregation of its values. A map key; the codes are the enum ordinals.
 */
public class FlagCodes {

	private String[] keys = new String[0];
	private ControlObjectType type = ControlObjectType.CONTROL_OBJECT_FROM_ID;
	private Aggregation aggregation = Aggregation.TIMES;

	public FlagCodes() {
	}

	public FlagCodes(String[] keys, ControlObjectType type, Aggregation aggregation) {
		this.keys = keys == null ? new String[0] : keys;
		this.type = type;
		this.aggregation = aggregation;
	}

	/**
	 * Sets the control object type or the aggregation.
	 */
	public void addCode(Enum<?> code) {
		if (code instanceof ControlObjectType) {
			type = (ControlObjectType) code;
		} else {
			aggregation = (Aggregation) code;
		}
	}

	public ControlObjectType getType() {
		return type;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	/**
	 * Reads the control object type code, the aggregation code and the keys (a count, then the
	 * strings), at most maxKeys of them.
	 */
	public void read(DataInput in, int maxKeys) throws IOException {
		type = fromCode(in.readInt());
		aggregation = valueCode(in.readInt());
		int count = in.readInt();
		keys = new String[Math.min(count, maxKeys)];
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			if (i < keys.length) {
				keys[i] = key;
			}
		}
	}

	public static int toCode(Enum<?> code) {
		return code.ordinal();
	}

	public static ControlObjectType fromCode(int code) {
		if (code < 0 || code >= ControlObjectType.values().length) {
			throw new IllegalArgumentException("unknown control object type " + code);
		}
		return ControlObjectType.values()[code];
	}

	public static Aggregation valueCode(int code) {
		if (code < 0 || code >= Aggregation.values().length) {
			throw new IllegalArgumentException("unknown aggregation " + code);
		}
		return Aggregation.values()[code];
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlagCodes)) {
			return false;
		}
		FlagCodes other = (FlagCodes) o;
		return type == other.type && aggregation == other.aggregation && Arrays.equals(keys, other.keys);
	}

	@Override
	public int hashCode() {
		return (31 * type.hashCode() + aggregation.hashCode()) * 31 + Arrays.hashCode(keys);
	}
}
