/*
 * Lists the built-in probe kinds, each pairing a negative integer id with a class-name string
 * under the "builtin." prefix. The ids do not follow declaration order, so ordinal() does not
 * match getId(). fromClassName maps a class-name string back to its constant.
 */
package com.torrenex.agent.base;

public enum ProbeType {
	JDBC(-1, "builtin.JdbcProbe"),
	PERSISTENCE(-14, "builtin.PersistenceProbe"),
	MONGO_DB(-35, "builtin.MongoDbProbe"),
	CASSANDRA(-36, "builtin.CassandraProbe"),

	ALL_CUSTOM(-41, "builtin.AllCustom"),

	HTTP_SERVER(-4, "builtin.HttpServerProbe"),
	HTTP_CLIENT(-21, "builtin.HttpClientProbe"),
	JNDI(-3, "builtin.JndiProbe"),
	JMS(-2, "builtin.JmsProbe"),
	KAFKA_PRODUCER(-48, "builtin.KafkaProducerProbe"),
	KAFKA_CONSUMER(-49, "builtin.KafkaConsumerProbe"),
	RMI(-32, "builtin.RmiProbe"),
	GRPC(-47, "builtin.GrpcProbe"),
	AI(-50, "builtin.AiProbe"),
	WS(-33, "builtin.WsProbe"),

	CLASS_LOADER(-5, "builtin.ClassLoaderProbe"),
	EXCEPTIONS(-19, "builtin.ExceptionProbe"),
	SOCKET(-11, "builtin.SocketProbe"),
	FILE(-10, "builtin.FileProbe"),
	PROCESS(-12, "builtin.ProcessProbe"),
	GC(-46, "builtin.GCProbe"),
	;

	private final int id;
	private final String className;

	ProbeType(int id, String className) {
		this.id = id;
		this.className = className;
	}

	public int getId() {
		return id;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose class name is equal
	 * to the argument. Returns null when nothing matches, which includes a null argument, because
	 * equals(null) is false.
	 */
	public static ProbeType fromClassName(String className) {
		for (ProbeType t : ProbeType.values()) {
			if (t.getClassName().equals(className)) {
				return t;
			}
		}
		return null;
	}
}
