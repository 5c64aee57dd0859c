/*
 * Holds the shared constant table: fixed ports, status and mode codes, probe names, and the keys
 * that AgentControl reads or publishes. All fields are implicitly public static final. Three of
 * them are read from system properties once, when the interface is first initialized, so changing
 * those properties later does not affect them.
 */
package com.torrenex.agent.core;

public interface AgentConstants {

    /**
     * Published as a string performance counter under PROTOCOL_PROPERTY by
     * AgentControl.publishAgentProperties when it is called with connected false.
     */
    int PROTOCOL_VERSION = 41;

    String LOG_PREFIX = "JProfiler> ";

    String LOCALHOST_ADDRESS = "127.0.0.1";

    int DEFAULT_PORT = 8849;

    int ALT_PORT = 31756;

    int FALLBACK_PORT = 40000;

    int MAGIC_KEY = 0xCAFED00D;

    int CODE_1 = 1;

    int CODE_2 = 2;

    int CODE_3 = 3;

    int CODE_4 = 4;

    int CODE_5 = 5;

    int MODE_1 = 1;

    int MODE_2 = 2;

    int MODE_3 = 3;

    int MODE_0 = 0;

    int ERR_1 = -1;

    int ERR_2 = -2;

    int ERR_3 = -3;

    int ERR_4 = -4;

    int ERR_5 = -5;

    int ERR_6 = -6;

    int ERR_7 = -7;

    int ERR_8 = -8;

    int ERR_9 = -9;

    int ERR_10 = -10;

    int ERR_11 = -11;

    int ERR_12 = -12;

    int ERR_13 = -13;

    int ERR_14 = -14;

    int ERR_15 = -15;

    int ERR_16 = -16;

    int ERR_17 = -17;

    int ERR_18 = -18;

    int ERR_32 = -32;

    int ERR_33 = -33;

    int ERR_34 = -34;

    int ERR_35 = -35;

    int ERR_36 = -36;

    int ERR_37 = -37;

    int ERR_38 = -38;

    int STATE_0 = 0;

    int STATE_1 = 1;

    int STATE_2 = 2;

    int STATE_3 = 3;

    int STATE_4 = 4;

    int STATE_5 = 5;

    int STATE_6 = 6;

    int STATE_7 = 7;

    int STATE_8 = 8;

    int STATE_9 = 9;

    int STATE_10 = 10;

    int STATE_11 = 11;

    int STATE_12 = 12;

    int STATE_13 = 13;

    int STATE_14 = 14;

    int THRESHOLD_50 = 50;

    int THRESHOLD_80 = 80;

    int OPT_0 = 0;

    int OPT_1 = 1;

    int OPT_2 = 2;

    int OPT_3 = 3;

    int SEL_1 = 1;

    int SEL_3 = 3;

    int SEL_1B = 1;

    int SEL_2 = 2;

    int SEL_1C = 1;

    int SEL_2B = 2;

    int SEL_3B = 3;

    /**
     * Used by AgentControl as names of performance counters created through Perf, not as system
     * property lookups; LOADED_PROPERTY is always written with the value "true".
     */
    String LOADED_PROPERTY = "jprofiler.loaded";

    /**
     * AgentControl's static initializer runs agent setup only when its fully qualified class name
     * contains this string.
     */
    String PRODUCT_NAME = "torrenex";

    String GUI_CONNECTED_PROPERTY = "jprofiler.guiConnected";

    String OFFLINE_PROPERTY = "jprofiler.offline";

    String PORT_PROPERTY = "jprofiler.port";

    String PROTOCOL_PROPERTY = "jprofiler.protocol";

    int TYPE_1 = 1;

    int TYPE_2 = 2;

    int TYPE_4 = 4;

    int TYPE_5 = 5;

    int TYPE_7 = 7;

    int TYPE_8 = 8;

    int TYPE_10 = 10;

    int MAX_EVENTS = 10000;

    int ERR_A4 = -4;

    int ERR_A5 = -5;

    int ERR_A505 = -505;

    int ERR_A6 = -6;

    /**
     * Defaults to 0. A positive value makes AgentControl create its own MBean server and RMI
     * connector on this port, unless com.sun.management.jmxremote.port is also set.
     */
    int jmxServerPort = Integer.getInteger("jprofiler.jmxServerPort", 0);

    String JMX_PASSWORD_FILE_PROPERTY = "jprofiler.jmxPasswordFile";

    /**
     * Holds the empty string when unset, which AgentControl treats as no authentication and
     * reports with a warning.
     */
    String jmxPasswordFile = System.getProperty(JMX_PASSWORD_FILE_PROPERTY, "");

    String REMOTE_CONTROLLER_OBJECT_NAME = "com.jprofiler.api.agent.mbean:type=RemoteController";

    String MBEAN_DELAY_PROPERTY = "jprofiler.mBeanDelay";

    /**
     * Defaults to 10 when jmxServerPort is 0 and to 1 otherwise. AgentControl.initialize starts
     * the JMX server directly only when this is 0, so with the defaults that call is skipped;
     * passing the property as 0 enables it.
     */
    int mBeanDelay = Integer.getInteger(MBEAN_DELAY_PROPERTY, jmxServerPort == 0 ? 10 : 1);

    String CUSTOM_PROBE_PREFIX = "custom.";

    String BUILTIN_PROBE_PREFIX = "builtin.";

    String PERSISTENCE_PROBE = "builtin.PersistenceProbe";

    String JDBC_PROBE = "builtin.JdbcProbe";

    String JMS_PROBE = "builtin.JmsProbe";

    String JNDI_PROBE = "builtin.JndiProbe";

    String SERVLET_PROBE = "builtin.ServletProbe";

    String RMI_PROBE = "builtin.RmiProbe";

    String WS_PROBE = "builtin.WsProbe";

    String MONGODB_PROBE = "builtin.MongoDbProbe";

    String CASSANDRA_PROBE = "builtin.CassandraProbe";

    String HBASE_PROBE = "builtin.HbaseProbe";

    String FILE_PROBE = "builtin.FileProbe";

    String SOCKET_PROBE = "builtin.SocketProbe";

    String PROCESS_PROBE = "builtin.ProcessProbe";

    String POJO_PROBE = "builtin.PojoProbe";

    String CLASS_LOADER_PROBE = "builtin.ClassLoaderProbe";

    String TRACKING_INTERCEPTOR = "builtin.TrackingInterceptor";

    int KEY_87 = 87;

    int KEY_90 = 90;

    String PROBE_DEBUG_PROPERTY = "jprofiler.probeDebug";

    byte[] obfuscatedKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    int SEQ_0 = 0;

    int SEQ_1 = 1;

    int SEQ_2 = 2;

    int SEQ_3 = 3;

    int LIMIT_10 = 10;

    String URL_PREFIX = "URL: ";

    String C1_PREFIX = "C1:";

    String R1_PREFIX = "R1:";

    String NMP_PREFIX = "__ejt_nmp_";

    String CALLEE_PACKAGE = "com.torrenex.agent.base.callee.";

    String PROBE_NAME = "probe";

    int SEQ_4 = 4;

}
