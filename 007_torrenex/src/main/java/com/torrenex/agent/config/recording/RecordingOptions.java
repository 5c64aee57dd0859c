/*
 * Groups recording settings: the retransformation type, whether heap is recorded and for how many
 * hours, a per-probe ProbeConfig map, and a JDBC statement flag. Setters fire named property
 * events through the base bean, which marks it modified. The constructor fills every field and
 * gives each probe a fresh ProbeConfig, so a newly built instance can be written straight away.
 * read and write share one fixed field order.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.transfer.PortAllocator;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;

public class RecordingOptions extends OptionalXmlBean implements Transferable {

	public static final String PROPERTY_RETRANSFORMATION_TYPE = "retransformationType";

	public static final String PROPERTY_PROBE_CONFIGS = "probeConfigs";

	public static final String PROPERTY_JDBC_RESOLVE_STATEMENTS = "jdbcResolveStatements";

	public static final String PROPERTY_RECORD_HEAP = "recordHeap";

	public static final String PROPERTY_HEAP_HOURS = "heapHours";

	private RetransformationType retransformationType;

	private boolean recordHeap;

	private int heapHours;

	/**
	 * Keyed by TorrenexProbe. The getter hands out this live map, and edits made through it fire
	 * no events.
	 */
	private EnumMap<TorrenexProbe, ProbeConfig> probeConfigs;

	private boolean jdbcResolveStatements = false;

	public RetransformationType getRetransformationType() {
		return retransformationType;
	}

	@BeanAccessor
	public void setRetransformationType(RetransformationType retransformationType) {
		RetransformationType oldRetransformationType = this.retransformationType;
		this.retransformationType = retransformationType;
		// Enum values use the Object overload, whose support skips the event when old and new are
		// equal and non-null.
		firePropertyChange(PROPERTY_RETRANSFORMATION_TYPE, oldRetransformationType, retransformationType);
	}

	public boolean isRecordHeap() {
		return recordHeap;
	}

	@BeanAccessor
	public void setRecordHeap(boolean recordHeap) {
		boolean oldRecordHeap = this.recordHeap;
		this.recordHeap = recordHeap;
		firePropertyChange(PROPERTY_RECORD_HEAP, oldRecordHeap, recordHeap);
	}

	public int getHeapHours() {
		return heapHours;
	}

	@BeanAccessor
	public void setHeapHours(int heapPeriod) {
		int oldHeapPeriod = this.heapHours;
		this.heapHours = heapPeriod;
		firePropertyChange(PROPERTY_HEAP_HOURS, oldHeapPeriod, heapHours);
	}

	public RecordingOptions() {
		retransformationType = RetransformationType.ALWAYS;
		recordHeap = true;
		heapHours = 24;
		probeConfigs = new EnumMap<TorrenexProbe, ProbeConfig>(TorrenexProbe.class);
		resetProbeConfigs();
	}

	public EnumMap<TorrenexProbe, ProbeConfig> getProbeConfigs() {
		return probeConfigs;
	}

	public void setProbeConfigs(final EnumMap<TorrenexProbe, ProbeConfig> probeConfigs) {
		EnumMap<TorrenexProbe, ProbeConfig> oldProbeRecordingOptionsMap = this.probeConfigs;
		this.probeConfigs = probeConfigs;
		// Maps compare by content, so replacing the map with an equal one fires nothing and does
		// not mark the bean modified.
		firePropertyChange(PROPERTY_PROBE_CONFIGS, oldProbeRecordingOptionsMap, probeConfigs);
	}

	public boolean isJdbcResolveStatements() {
		return jdbcResolveStatements;
	}

	public void setJdbcResolveStatements(boolean activateJdbcProbeRecordGetConnection) {
		boolean oldJdbcResolveStatements = this.jdbcResolveStatements;
		jdbcResolveStatements = activateJdbcProbeRecordGetConnection;
		firePropertyChange(PROPERTY_JDBC_RESOLVE_STATEMENTS, oldJdbcResolveStatements, jdbcResolveStatements);
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dis) throws IOException {
		// Fills the existing map in place. The order must be map, recordHeap, heapHours, type
		// name, then JDBC flag, exactly as write emits it.
		PortAllocator.readMap(serializationContext, dis, probeConfigs);
		recordHeap = dis.readBoolean();
		heapHours = dis.readInt();
		// valueOf throws IllegalArgumentException if the name read matches no constant.
		retransformationType = RetransformationType.valueOf(dis.readUTF());
		jdbcResolveStatements = dis.readBoolean();
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dos) throws IOException {
		PortAllocator.writeMap(serializationContext, dos, probeConfigs);
		dos.writeBoolean(recordHeap);
		dos.writeInt(heapHours);
		// Needs a non-null type, since name() on null throws NullPointerException.
		dos.writeUTF(retransformationType.name());
		dos.writeBoolean(jdbcResolveStatements);
	}

	@Override
	public boolean isAvailable(SerializationContext serializationContext) {
		return true;
	}

	/**
	 * Replaces every entry with a new ProbeConfig whose flags are both true, discarding custom
	 * settings. The puts go straight to the map and fire no event.
	 */
	public void resetProbeConfigs() {
		for (TorrenexProbe torrenexProbe : TorrenexProbe.values()) {
			probeConfigs.put(torrenexProbe, torrenexProbe.createProbeRecordingOptions());
		}
	}
}
