/*
 * Holds two recording flags for one probe and transfers them as two booleans, record first and
 * sampleRecord second. It fires no change events. equals and hashCode compare both flags, so
 * configs with the same settings match as map values or set members.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ProbeConfig implements Transferable, Serializable {

	private boolean record = true;

	private boolean sampleRecord = true;

	/**
	 * Starts with both flags true. The one-argument form only sets record, and sampleRecord stays
	 * true.
	 */
	public ProbeConfig() {
		this(true);
	}

	public ProbeConfig(final boolean enabled) {
		this.record = enabled;
	}

	public boolean isSampleRecord() {
		return sampleRecord;
	}

	public void setSampleRecord(boolean sampleRecord) {
		this.sampleRecord = sampleRecord;
	}

	public boolean isRecord() {
		return record;
	}

	public void setRecord(final boolean enabled) {
		this.record = enabled;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ProbeConfig that = (ProbeConfig) o;

		if (record != that.record) {
			return false;
		}
		if (sampleRecord != that.sampleRecord) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// For example, record true and sampleRecord false give 31*1+0 = 31, both true give 32, and
		// both false give 0.
		int result = record ? 1 : 0;
		result = 31 * result + (sampleRecord ? 1 : 0);
		return result;
	}

	@Override
	public void read(SerializationContext serializationContext, DataInputStream dis) throws IOException {
		record = dis.readBoolean();
		sampleRecord = dis.readBoolean();

	}

	@Override
	public void write(SerializationContext serializationContext, DataOutputStream dos) throws IOException {
		dos.writeBoolean(record);
		dos.writeBoolean(sampleRecord);
	}

	@Override
	public boolean isAvailable(SerializationContext serializationContext) {
		return true;
	}

	@Override
	public String toString() {
		return "ProbeConfig{" +
				"record=" + record + ", " +
				"sampleRecord=" + sampleRecord +
				'}';
	}
}
