/*
 * Lists the built-in probes, each with a probe name, numeric probe type, display text, id, graph
 * character and telemetry id, and finds them by these keys. A static block fills two maps from
 * values(), keyed by probe type and by graph character, so getByType and getByGraphChar are map
 * lookups. The lookups by telemetry id, name and id scan all constants and return null when
 * nothing matches. Names and types match the probe contexts TorrenexProbeCallee builds, for
 * example builtin.JdbcProbe with -1.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProbeSerializable;
import com.torrenex.agent.protocol.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Defines the common attributes for probes.
 */
public enum TorrenexProbe implements ProbeSerializable {
  JDBC("builtin.JdbcProbe", 
      -1, 
      "JDBC", //$NON-NLS-1$
      "jdbc", //$NON-NLS-1$
      'a', 
      "db", //$NON-NLS-1$
      "JDBC"), //$NON-NLS-1$
  /**
   * Its default graph description is null, so isShowInGraph returns false for PERSISTENCE.
   */
  PERSISTENCE("builtin.PersistenceProbe", 
      -14, 
      "JPA/Hibernate", //$NON-NLS-1$
      "jpaHibernate", //$NON-NLS-1$
      'b', 
      "pe", //$NON-NLS-1$
      null),
  MONGO_DB("builtin.MongoDbProbe",
      -35,
      "Mongo DB", //$NON-NLS-1$
      "mongodb", //$NON-NLS-1$
      'e', 
      "mo", //$NON-NLS-1$
      "MongoDB"), //$NON-NLS-1$
  CASSANDRA("builtin.CassandraProbe",
      -36,
      "Cassandra", //$NON-NLS-1$
      "cassandra", //$NON-NLS-1$
      'f', 
      "ca", //$NON-NLS-1$
      "Cassandra"), //$NON-NLS-1$
  /**
   * Only HTTP_CLIENT uses the full constructor; it is asynchronous and requires
   * ProtocolVersion.V7, while the others get false and V1.
   */
  HTTP_CLIENT("builtin.HttpClientProbe",
      -21, 
      "HTTP Client", //$NON-NLS-1$
      "http", //$NON-NLS-1$
      'h', 
      "ht", //$NON-NLS-1$
      "HTTP Client", //$NON-NLS-1$
      true,
      ProtocolVersion.V7);
  
  /**
   * The constructor prepends this to each telemetry id, so JDBC's "db" becomes "pdb".
   */
  public static final String TELEMETRY_MAIN_ID_PREFIX = "p";
  
  private static final HashIntMap<TorrenexProbe> graphCharToProbe = new HashIntMap<TorrenexProbe>();
  
  private static final HashIntMap<TorrenexProbe> typeToProbe = new HashIntMap<TorrenexProbe>();
  
  /**
   * Compares against the prefixed value, so "db" returns null while "pdb" returns JDBC.
   */
  public static TorrenexProbe getByTelemetryMainId(String id) {
    for (TorrenexProbe probe : values()) {
      if (probe.getTelemetryMainId().equals(id)) {
        return probe;
      }
    }
    return null;
  }
  
  public static TorrenexProbe getByType(int type) {
    return typeToProbe.get(type);
  }
  
  static {
    // The char graphChar is widened to an int key, so JDBC's 'a' is stored under 97;
    // getByGraphChar widens its argument the same way.
    for (TorrenexProbe probe : values()) {
      typeToProbe.put(probe.getProbeType(), probe);
      graphCharToProbe.put(probe.getGraphChar(), probe);
    }
  }
  
  public static TorrenexProbe getByGraphChar(char c) {
    return graphCharToProbe.get(c);
  }

  public static TorrenexProbe getByName(String name) {
    for (TorrenexProbe probe : values()) {
      if (probe.name().equals(name)) {
        return probe;
      }
    }
    return null;
  }

  public static TorrenexProbe getById(String id) {
    for (TorrenexProbe probe : values()) {
      if (probe.getId().equals(id)) {
        return probe;
      }
    }
    return null;
  }

  private final String probeName;
  private final int probeType;
  private final String verbose;
  private final String id;
  private final char graphChar;
  private final String telemetryMainId;
  
  private final String graphDefaultDescription;
  private final boolean async;
  private final ProtocolVersion protocolRequirement;

  /**
   * Delegates with async false and ProtocolVersion.V1; keyChar becomes graphChar and
   * eveentSourceId becomes the unprefixed telemetry id.
   */
  TorrenexProbe(String probeName, int probeType, String verbose, String id, char keyChar, String eveentSourceId, String graphDefaultDescription) {
    this(probeName, probeType, verbose, id, keyChar, eveentSourceId, graphDefaultDescription, false, ProtocolVersion.V1);
  }
  
  TorrenexProbe(String probeName, int probeType, String verbose, String id, char graphChar, String telemetryMainId, String graphDefaultDescription, boolean async, ProtocolVersion protocolRequirement) {
    this.probeName = probeName;
    this.probeType = probeType;
    this.verbose = verbose;
    this.id = id;
    this.graphChar = graphChar;
    this.telemetryMainId = TELEMETRY_MAIN_ID_PREFIX + telemetryMainId;
    
    this.graphDefaultDescription = graphDefaultDescription;
    this.async = async;
    this.protocolRequirement = protocolRequirement;
  }
  
  public boolean isShowInGraph() {
    return graphDefaultDescription != null;
  }
  
  public char getGraphChar() {
    return graphChar;
  }
  
  public String getTelemetryMainId() {
    return telemetryMainId;
  }

  public String getProbeName() {
    return probeName;
  }
  
  public int getProbeType() {
    return probeType;
  }

  public boolean isAsync() {
    return async;
  }

  public String getVerbose() {
    return verbose;
  }

  public String getId() {
    return id;
  }

  @Override
  public void read(ConfigContext context, DataInputStream dis) throws IOException {
  }
  
  @Override
  public void write(ConfigContext context, DataOutputStream dos) throws IOException {
  }

  @Override
  public ProtocolVersion getProtocolRequirement() {
    return protocolRequirement;
  }
  
  /**
   * Each call returns a new ProbeConfig, of the same kind for every constant.
   */
  public ProbeConfig createProbeRecordingOptions() {
    return new ProbeConfig();
  }
  
  /**
   * Falls back to the constant's default, so PERSISTENCE with a null argument gives null, while
   * JDBC gives "JDBC".
   */
  public String getVerboseGraphDescription(String graphDescription) {
    return graphDescription != null ? graphDescription : graphDefaultDescription;
  }
}
