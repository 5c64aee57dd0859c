/*
 * Shared constants for the agent: log and cache-file naming, a loopback address and default port,
 * numeric message, mode, error and option codes, system property keys and built-in probe names. As
 * interface fields they are implicitly public, static and final. Each int, boolean or String set
 * by a constant expression is copied into the classes that read it, so a changed value only takes
 * effect where those classes are recompiled. Several names share one value (ERROR_CODE_4 and
 * ERROR_NEG_4, MODE_1 and MSG_TYPE_1), so two such names cannot both label cases in one switch.
 */
package com.torrenex.agent.base;

public interface AgentConstants
{

	int MAGIC_BYTE = 69;

	/**
	 * Not a constant expression because of the method call, so it is read at run time rather than
	 * copied into callers; its value is the decimal text "69".
	 */
	String MAGIC_STRING = String.valueOf(MAGIC_BYTE);

	String LOG_PREFIX = "JProfiler> ";

	int KEY_LENGTH = 16;

	/**
	 * Built from KEY_LENGTH, so the suffix ends in the digits "16"; changing KEY_LENGTH changes
	 * this suffix as well.
	 */
	String CACHE_FILE_SUFFIX = ".jprofiler" + KEY_LENGTH;
	String LOOPBACK_ADDRESS = "127.0.0.1";
	int DEFAULT_PORT = 8849;
	int HANDSHAKE_MAGIC = -889270259;
	int MSG_TYPE_1 = 1;
	int MSG_TYPE_2 = 2;
	int MSG_TYPE_3 = 3;
	int MSG_TYPE_4 = 4;
	int MSG_TYPE_5 = 5;
	int MSG_TYPE_10 = 10;
	int MSG_TYPE_11 = 11;
	int MSG_TYPE_12 = 12;
	int MSG_TYPE_13 = 13;
	int MODE_1 = 1;
	int MODE_2 = 2;
	int MODE_3 = 3;
	int MODE_0 = 0;
	int ERROR_NEG_1 = -1;
	int ERROR_NEG_2 = -2;
	int ERROR_NEG_3 = -3;
	int ERROR_NEG_4 = -4;
	int ERROR_NEG_5 = -5;
	int ERROR_NEG_6 = -6;
	int ERROR_NEG_7 = -7;
	int ERROR_NEG_9 = -9;
	int ERROR_NEG_10 = -10;
	int ERROR_NEG_11 = -11;
	int ERROR_NEG_12 = -12;
	int ERROR_NEG_13 = -13;
	int ERROR_NEG_14 = -14;
	int ERROR_NEG_15 = -15;
	int ERROR_NEG_16 = -16;
	int ERROR_NEG_17 = -17;
	int ERROR_NEG_18 = -18;
	int ERROR_NEG_19 = -19;
	int ERROR_NEG_20 = -20;
	int ERROR_NEG_21 = -21;
	int ERROR_NEG_22 = -22;
	int ERROR_NEG_23 = -23;
	int ERROR_NEG_24 = -24;
	int ERROR_NEG_32 = -32;
	int ERROR_NEG_33 = -33;
	int ERROR_NEG_34 = -34;
	int ERROR_NEG_35 = -35;
	int ERROR_NEG_36 = -36;
	int ERROR_NEG_38 = -38;
	int ERROR_NEG_39 = -39;
	int ERROR_NEG_40 = -40;
	int ERROR_NEG_41 = -41;
	int ERROR_NEG_42 = -42;
	int ERROR_NEG_43 = -43;
	int ERROR_NEG_44 = -44;
	int ERROR_NEG_45 = -45;
	int ERROR_NEG_46 = -46;
	int ERROR_NEG_47 = -47;
	int ERROR_NEG_48 = -48;
	int ERROR_NEG_49 = -49;
	int ERROR_NEG_50 = -50;
	int CODE_0 = 0;
	int CODE_1 = 1;
	int CODE_2 = 2;
	int CODE_3 = 3;
	int CODE_4 = 4;
	int CODE_5 = 5;
	int CODE_6 = 6;
	int CODE_7 = 7;
	int CODE_8 = 8;
	int CODE_9 = 9;
	int CODE_10 = 10;
	int CODE_11 = 11;
	int CODE_12 = 12;
	int CODE_13 = 13;
	int CODE_14 = 14;
	int CODE_15 = 15;
	int CODE_50 = 50;
	int CODE_51 = 51;
	int CODE_52 = 52;
	int CODE_53 = 53;
	int CODE_80 = 80;
	int CODE_81 = 81;
	int CODE_82 = 82;
	int CODE_83 = 83;
	int CODE_84 = 84;
	int CODE_85 = 85;
	int CODE_86 = 86;
	int CODE_ALT_0 = 0;
	int CODE_ALT_1 = 1;
	int CODE_ALT_2 = 2;
	int CODE_ALT_3 = 3;
	int CODE_B_1 = 1;
	int CODE_B_3 = 3;
	int CODE_B_4 = 4;
	int CODE_B_5 = 5;
	int CODE_C_1 = 1;
	int CODE_C_2 = 2;
	int CODE_D_1 = 1;
	int CODE_D_2 = 2;
	int CODE_D_3 = 3;
	int CODE_E_1 = 1;
	int CODE_E_2 = 2;
	int CODE_E_3 = 3;
	/**
	 * System property keys, all under one shared prefix.
	 */
	String PROP_LOADED = "jprofiler.loaded";
	String PROP_GUI_CONNECTED = "jprofiler.guiConnected";
	String PROP_OFFLINE = "jprofiler.offline";
	String PROP_PORT = "jprofiler.port";
	String PROP_PROTOCOL = "jprofiler.protocol";
	String PROP_IPV6 = "jprofiler.ipv6";
	int OPTION_1 = 1;
	int OPTION_2 = 2;
	int OPTION_4 = 4;
	int OPTION_5 = 5;
	int OPTION_7 = 7;
	int OPTION_8 = 8;
	int OPTION_10 = 10;
	int OPTION_11 = 11;
	int OPTION_12 = 12;
	int OPTION_13 = 13;
	int BUFFER_SIZE_LIMIT = 10000;
	int ERROR_CODE_4 = -4;
	int ERROR_CODE_5 = -5;
	int ERROR_CODE_505 = -505;
	int ERROR_CODE_6 = -6;
	String SCRIPT_PACKAGE_PREFIX = "script.";
	/**
	 * Every PROBE_ name below and INTERCEPTOR_TRACKING start with this prefix, but each is written
	 * out in full rather than concatenated, so renaming the prefix does not rename them.
	 */
	String BUILTIN_PREFIX = "builtin.";
	String PROBE_PERSISTENCE = "builtin.PersistenceProbe";
	String PROBE_JDBC = "builtin.JdbcProbe";
	String PROBE_JMS = "builtin.JmsProbe";
	String PROBE_JNDI = "builtin.JndiProbe";
	String PROBE_SERVLET = "builtin.ServletProbe";
	String PROBE_HTTP_SERVER = "builtin.HttpServerProbe";
	String PROBE_HTTP_CLIENT = "builtin.HttpClientProbe";
	String PROBE_RMI = "builtin.RmiProbe";
	String PROBE_GRPC = "builtin.GrpcProbe";
	String PROBE_WS = "builtin.WsProbe";
	String PROBE_MONGODB = "builtin.MongoDbProbe";
	String PROBE_CASSANDRA = "builtin.CassandraProbe";
	String PROBE_KAFKA_PRODUCER = "builtin.KafkaProducerProbe";
	String PROBE_KAFKA_CONSUMER = "builtin.KafkaConsumerProbe";
	String PROBE_AI = "builtin.AiProbe";
	String PROBE_FILE = "builtin.FileProbe";
	String PROBE_SOCKET = "builtin.SocketProbe";
	String PROBE_PROCESS = "builtin.ProcessProbe";
	String PROBE_POJO = "builtin.PojoProbe";
	String PROBE_CLASSLOADER = "builtin.ClassLoaderProbe";
	String PROBE_EXCEPTION = "builtin.ExceptionProbe";
	String PROBE_ALL_CUSTOM = "builtin.AllCustom";
	String PROBE_GC = "builtin.GCProbe";
	String INTERCEPTOR_TRACKING = "builtin.TrackingInterceptor";
	String PROBE_EMBEDDED = "builtin.EmbeddedProbe";
	int CODE_87 = 87;
	int CODE_90 = 90;
	int CODE_126 = 126;
	int CODE_127 = 127;
	String PROP_PROBE_DEBUG = "jprofiler.probeDebug";

	byte[] BYTES_KEY = {0, 0, 0, 0, 0, 0, 0, 0};
	int KIND_0 = 0;
	int KIND_1 = 1;
	int KIND_2 = 2;
	int KIND_3 = 3;
	int KIND_10 = 10;
	String TAG_HTTP = "HTTP: ";
	String TAG_C1 = "C1:";
	String TAG_R1 = "R1:";
	String PREFIX_NMP = "__ejt_nmp_";
	String TRANSIENT_CACHE_NAME = "__ejt_transient_cache";
	/**
	 * Ends with a dot so that appending a simple name or sub-package yields a qualified name;
	 * ClassLoaderFilter.loadCalleeClass appends "context" to it to choose which names it first
	 * looks up as already loaded.
	 */
	String CALLEE_PACKAGE = "com.torrenex.agent.base.callee.";
	String PROBE_LABEL = "probe";
	int CONST_4 = 4;
	/**
	 * These flags are constant expressions, so code guarded by one of them is kept or dropped when
	 * the reading class is compiled.
	 */
	boolean FLAG_Q1 = true;
	boolean FLAG_Q2 = true;
	boolean FLAG_S1 = false;
	boolean FLAG_S2 = false;
	boolean FLAG_S3 = false;
	boolean FLAG_V1 = true;
	int SEQ_0 = 0;
	int SEQ_1 = 1;
	int SEQ_2 = 2;
	int SEQ_3 = 3;
	int SEQ_4 = 4;
	int SEQ_5 = 5;
	int SEQ_6 = 6;
	int SEQ_7 = 7;
	int SEQ_8 = 8;
	int SEQ_9 = 9;
	int SEQ_10 = 10;
	int SEQ_11 = 11;
	int SEQ_12 = 12;
	int SEQ_19 = 19;
	int SEQ_THREE_B = 3;
	int SEQ_ELEVEN_B = 11;
	int SEQ_20 = 20;
	int LIMIT_150 = 150;
	int LIMIT_200 = 200;
	int LIMIT_1000 = 1000;
	int LIMIT_1200 = 1200;
	/**
	 * Follows the JMX ObjectName form domain:key=value, here with the single key "type".
	 */
	String MBEAN_NAME_REMOTE_CONTROLLER = "com.torrenex.agent.base.api.agent.mbean:type=RemoteController";
	String STATUS_UNRECORDED = "unrecorded";
	int VERSION_1 = 1;
}
