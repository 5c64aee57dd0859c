/*
 * Lists the built-in probes, each with a probe name, a negative numeric type, a one-letter graph
 * character and an optional graph description. A static block indexes the constants by type and by
 * graph character. Both keys are unique across the constants, so no lookup entry overwrites
 * another. getByName scans values instead. A constant carries no data of its own on the wire, so
 * read and write do nothing.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.agent.util.common.collect.primitive.HashIdMap;
import com.torrenex.agent.util.common.collect.primitive.IdMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum TorrenexProbe implements Transferable {
	JDBC("builtin.JdbcProbe", -1, 'a', "JDBC"),
	PERSISTENCE("builtin.PersistenceProbe", -14, 'b', null),
	MONGO_DB("builtin.MongoDbProbe", -35, 'e', "MongoDB"),
	CASSANDRA("builtin.CassandraProbe", -36, 'f', "Cassandra"),
	HBASE("builtin.HbaseProbe", -37, 'g', "HBase");

	private static IdMap<TorrenexProbe> graphCharToProbe = new HashIdMap<TorrenexProbe>();

	private static IdMap<TorrenexProbe> typeToProbe = new HashIdMap<TorrenexProbe>();
	static {
		for (TorrenexProbe torrenexProbe : values()) {
			typeToProbe.put(torrenexProbe.getProbeType(), torrenexProbe);
			graphCharToProbe.put(torrenexProbe.getGraphChar(), torrenexProbe);
		}
	}

	public static TorrenexProbe getByType(final int type) {
		return typeToProbe.get(type);
	}

	public static TorrenexProbe getByGraphChar(final char graphChar) {
		return graphCharToProbe.get(graphChar);
	}

	/**
	 * Unlike valueOf, an unknown or null name returns null instead of throwing.
	 */
	public static TorrenexProbe getByName(final String name) {
		for (TorrenexProbe torrenexProbe : values()) {
			if (torrenexProbe.name().equals(name)) {
				return torrenexProbe;
			}
		}
		return null;
	}

	private final String probeName;

	private final int probeType;

	private char graphChar;

	private final String graphDefaultDescription;

	TorrenexProbe(final String probeName, final int probeType, final char graphChar, final String graphDefaultDescription) {
		this.probeName = probeName;
		this.probeType = probeType;
		this.graphChar = graphChar;
		this.graphDefaultDescription = graphDefaultDescription;
	}

	/**
	 * Only PERSISTENCE has no default description, so it is the one constant kept out of the
	 * graph.
	 */
	public boolean isShowInGraph() {
		return graphDefaultDescription != null;
	}

	public char getGraphChar() {
		return graphChar;
	}

	public String getProbeName() {
		return probeName;
	}

	public int getProbeType() {
		return probeType;
	}

	@Override
	public void read(SerializationContext serializationContext, DataInputStream dis) throws IOException {
	}

	@Override
	public void write(SerializationContext serializationContext, DataOutputStream dos) throws IOException {
	}

	@Override
	public boolean isAvailable(SerializationContext serializationContext) {
		return true;
	}

	/**
	 * Each call builds a new ProbeConfig with both flags true, so maps filled from it never share
	 * instances.
	 */
	public ProbeConfig createProbeRecordingOptions() {
		return new ProbeConfig();
	}

	/**
	 * A non-null name wins. With null, the default applies: MONGO_DB gives "MongoDB" and
	 * PERSISTENCE gives null.
	 */
	public String getVerboseGraphDescription(String name) {
		return name == null ? graphDefaultDescription : name;
	}
}
