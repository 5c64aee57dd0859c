/*
 * Tracks JDBC connection lifecycles, prepared-statement parameters and SQL timing on top of
 * SqlRecorder, and reports connections that look unclosed. Open and close hooks call
 * recordConnection, which either records a named event right away or stores a ConnectionData in
 * the reference-keyed connections map so the open event can be replayed later by
 * getOpenEventCreator. Parameter setters fill a sorted per-statement map in the current
 * SqlContext, and finishRecord reads it when the statement is recorded. A series of hooks set and
 * clear the context fields ref, pendingKey, skipFlag and pendingRef so objects created inside one
 * call can be linked to each other. writeSpecialData walks the connections map and the
 * specialEvents list, and the data it writes is read back through ConnectionLeakFilter in
 * createProcessor.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.DataPoolIdProvider;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.fileio.JdbcSupport;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.probe2.builtin.JdbcTrackingConfig;
import com.torrenex.agent.base.probes.builtin.SqlRecorder;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.ReferenceMap;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.common.collections.NodeIndex;
import com.torrenex.agent.core.probe.ProbeState;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements TelemetryFiller so fillTelemetryData can report call counts and average wait time
 * gathered in recordMetrics.
 */
public class ConnectionPoolProbe extends SqlRecorder implements TelemetryFiller {
	public static final int NO_TYPE = 0;
	/**
	 * Age threshold in writeSpecialData: a connection is written as unclosed only when timestamp
	 * minus its event start time is at least this value. Long.getLong falls back to the default
	 * when the system property is missing or cannot be parsed.
	 */
	public static final long unclosedCutoff = Long.getLong("jprofiler.jdbcUnclosedCutoff", 10000000L);

	// integer keys sort before string keys
	private final static Comparator<Object> KEY_ORDER = new Comparator<Object>() {
		// Parameter indices are boxed Integers, so for those keys the order is numeric: keys put
		// as 10, 2, 1 come out as 1, 2, 10. When o1 is an Integer and o2 a String this returns 1,
		// so String keys come first, and any other mix returns -1.
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Integer && o2 instanceof Integer) {
				return ((Integer)o1).compareTo((Integer)o2);
			}
			if (o1 instanceof String && o2 instanceof String) {
				return ((String)o1).compareTo((String)o2);
			}
			return o1 instanceof Integer && o2 instanceof String ? 1 : -1;
		}
	};

	/**
	 * Kind codes passed to RecordEvent.writeEvent, marking a record as unclosed (10) or as taken
	 * from specialEvents (11).
	 */
	private final static int UNCLOSED_KIND = 10;
	private final static int SPECIAL_KIND = 11;

	/**
	 * Holds ConnectionData that the connections map reported as removed while specialRecording was
	 * on; each one is written as a SPECIAL_KIND record and stays here until reset clears it. Every
	 * access synchronizes on the list itself.
	 */
	private final List<ConnectionData> specialEvents = new ArrayList<ConnectionData>();

	/**
	 * Maps a connection object to its stored open event. Because it is wrapped by
	 * Collections.synchronizedMap, iterating it requires holding the map's lock, which is why
	 * reset and writeSpecialData synchronize on it.
	 */
	private final Map<Object, ConnectionData> connections = Collections.synchronizedMap(new ReferenceMap<Object, ConnectionData>()
			.withRemovalListener(new ReferenceMap.Listener<ConnectionData>() {
				// Only entries flagged specialRecorded are kept, and only while specialRecording
				// is on, so reset can stop already-tracked entries from queuing by clearing that
				// flag.
				public void onRemove(ConnectionData data) {
					if (specialRecording && data.specialRecorded) {
						synchronized (specialEvents) {
							specialEvents.add(data);
						}
					}
				}
			}));

	/**
	 * Parameter capture is off until setConfiguration turns it on, while the two flags below start
	 * true, so recording of details and values is enabled before any configuration arrives.
	 */
	private boolean recordParams;
	private boolean collectDetails = true;
	private boolean recordValues = true;
	/**
	 * Both counters are drained by fillTelemetryData with getAndSet(0), so each telemetry call
	 * covers only the time since the previous call.
	 */
	private final AtomicLong callCount = new AtomicLong();
	private final AtomicLong totalElapsed = new AtomicLong();

	/**
	 * The setup is passed unchanged to SqlRecorder.
	 */
	public ConnectionPoolProbe(InterceptionState setup) {
		super(setup);
	}

	/**
	 * Uses a new InterceptionState built with true.
	 */
	public ConnectionPoolProbe() {
		this(new InterceptionState(true));
	}

	/**
	 * Adds one extra setting with two keys and a single string column, "Class name". writeRecord
	 * supplies exactly one column value, the connection's class name, and writeSpecialData reads
	 * extra setting 0 to format its records.
	 */
	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor config = super.getMetaData();
		MetricSnapshot columns = new MetricSnapshot();
		columns.setKeys(new String[] {"Unclosed", "Unclosed collected"});
		columns.setSettingIds(new int[] {0xFFFF8000, 0xFFC400FF});
		columns.addField("Class name", ValueType.STRING, true, "");
		config.addExtraSetting(columns);
		return config;
	}


	/**
	 * Returns the superclass definitions first, followed by those from createInstrumentation,
	 * copied into a single array with the order kept.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		InterceptionDefinition[] instrumentation = super.getInterceptionMethods();
		InterceptionDefinition[] instrumentation2 = createInstrumentation();
		InterceptionDefinition[] newArray = new InterceptionDefinition[instrumentation.length + instrumentation2.length];
		System.arraycopy(instrumentation, 0, newArray, 0, instrumentation.length);
		System.arraycopy(instrumentation2, 0, newArray, instrumentation.length, instrumentation2.length);
		return newArray;
	}

	/**
	 * Three flag values are reused across entries through local variables. The statement setters
	 * pass parameters 0 and 1, the index and the value, to the handler. setNull passes only index
	 * 0, and the SQL Server entry passes only its third argument, index 2.
	 */
	private InterceptionDefinition[] createInstrumentation() {
		int stmtFlags = 14400;
		int[] stmtArg = { 0, 1 };
		int conClose = 14400;
		int conCreate = 13376;
		// Several setters share one target name: every object-valued setter maps to setObject and
		// every stream setter maps to setStream, so they share a single handler each. Entries with
		// a null descriptor carry the larger flag values.
		return new InterceptionDefinition[] {
				new InterceptionDefinition("java/sql/Connection", "close", "()V", conClose).setTargetMethodName("close"),
				new InterceptionDefinition("weblogic.jdbc.wrapper.PoolConnection", "close", "()V", conClose).setTargetMethodName("close"), // weblogic
				new InterceptionDefinition("com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close", "()V", conClose).setTargetMethodName("close"), // websphere
				new InterceptionDefinition("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", conCreate).setTargetMethodName("connect"),
				new InterceptionDefinition("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", conCreate).setTargetMethodName("getConnection"),
				new InterceptionDefinition("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", conCreate).setTargetMethodName("getConnection"),
				new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 13312).setTargetMethodName("getConnection"),
				new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "()Ljava/sql/Connection;", 13312).setTargetMethodName("getConnection"),
				new InterceptionDefinition("com.jolbox.bonecp.BoneCP", "getConnection", "()Ljava/sql/Connection;", 13312).setTargetMethodName("getConnection"),

				// h2
				new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;Ljava/lang/String;)Lorg/h2/jdbc/JdbcConnection;", 13312).setTargetMethodName("connect"),
				new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;[C)Lorg/h2/jdbc/JdbcConnection;", 13312).setTargetMethodName("connect"),
				new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),

				// derby
				new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 13312).setTargetMethodName("connect"),
				new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 13312).setTargetMethodName("connect"),
				new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 24576).setTargetMethodName("initPooledConnection"),
				new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),
				new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),

				// derby client factory
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newNetConnection", null, 144384).setTargetMethodName("connect"),
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientPooledConnection", null, 139264).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientXAConnection", null, 139264).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newNetConnection", null, 144384).setTargetMethodName("connect"),
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientPooledConnection", null, 139264).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientXAConnection", null, 139264).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),
				new InterceptionDefinition("org.apache.derby.client.am.ClientConnection", "closeResources", "()V", conClose).setTargetMethodName("close"),
				new InterceptionDefinition("org.apache.derby.client.am.Connection", "closeResources", "()V", conClose).setTargetMethodName("close"),

				// hsql
				new InterceptionDefinition("org.hsqldb.jdbc.JDBCDriver", "getConnection", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 5120).setTargetMethodName("connect"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXADataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),

				// postgres
				new InterceptionDefinition("org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource", "getConnection", "()Ljava/sql/Connection;", 13312).setTargetMethodName("getConnection"),

				// oracle
				new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192).setTargetMethodName("getPooledConnection"),
				new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),

				// db2
				new InterceptionDefinition("com.ibm.db2.jcc.DB2ConnectionPoolDataSource", "getPooledConnectionX", null, 144384).setTargetMethodName("db2GetPooled"),
				new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getXAConnection", null, 144384).setTargetMethodName("db2GetXa"),
				new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getDB2XAConnection", null, 144384).setTargetMethodName("db2GetXa"),
				new InterceptionDefinition("com.ibm.db2.jcc.am.Connection", "closeResources", "()V", 6144).setTargetMethodName("close"),

				// ms sqlserver
				new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerDataSource", "getConnectionInternal", "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;", 8192).setTargetMethodName("msGetConnection").setEnterParameterIndices(new int[] { 2 }),
				new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).setTargetMethodName("getFromPooledConnection"),
				new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "close", "()V", 14336).setTargetMethodName("closePooled"),

				// statement parameters
				new InterceptionDefinition("java/sql/Statement", "setBoolean", "(IZ)V", stmtFlags).setTargetMethodName("setBoolean").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setByte", "(IB)V", stmtFlags).setTargetMethodName("setByte").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setShort", "(IS)V", stmtFlags).setTargetMethodName("setShort").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setInt", "(II)V", stmtFlags).setTargetMethodName("setInt").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setLong", "(IJ)V", stmtFlags).setTargetMethodName("setLong").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setFloat", "(IF)V", stmtFlags).setTargetMethodName("setFloat").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setDouble", "(ID)V", stmtFlags).setTargetMethodName("setDouble").setEnterParameterIndices(stmtArg),

				new InterceptionDefinition("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setString", "(ILjava/lang/String;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setURL", "(ILjava/net/URL;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setNString", "(ILjava/lang/String;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", stmtFlags).setTargetMethodName("setObject").setEnterParameterIndices(stmtArg),

				new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;I)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;J)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", stmtFlags).setTargetMethodName("setStream").setEnterParameterIndices(stmtArg),
				new InterceptionDefinition("java/sql/Statement", "setNull", "(II)V", stmtFlags).setTargetMethodName("setNull").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition("java/sql/Statement", "setNull", "(IILjava/lang/String;)V", stmtFlags).setTargetMethodName("setNull").setEnterParameterIndices(new int[] { 0 })
		};
	}

	/**
	 * Looks for the physical connection field on the instance's runtime class. Nothing happens
	 * while the context is inactive or the instance is null.
	 */
	public void onCreate(Object instance, Class<?> type) {
		if (contextImpl.isActive()) {
			if (instance != null) {
				closePhysicalConnection(instance, instance.getClass());
			}
		}
	}

	/**
	 * Same as onCreate but one level up the hierarchy. This is needed because getDeclaredField
	 * only sees fields declared by the exact class it is called on.
	 */
	public void onCreateSuper(Object instance, Class<?> type) {
		if (contextImpl.isActive()) {
			if (instance != null) {
				closePhysicalConnection(instance, instance.getClass().getSuperclass());
			}
		}
	}

	/**
	 * A null type, which happens when the runtime class has no superclass, ends the search with
	 * nothing recorded.
	 */
	private void closePhysicalConnection(Object instance, Class<?> type) {
		if (type == null) {
			return;
		}
		// read the wrapped physical connection through its private field
		try {
			final Field field = type.getDeclaredField("physicalConnection_");
			try {
				// If setAccessible is refused, it is retried once inside doPrivileged. A second
				// failure falls through to the outer catch.
				field.setAccessible(true);
			} catch (SecurityException e) {
				AccessController.doPrivileged(new PrivilegedAction<Object>() {
					public Object run() {
						field.setAccessible(true);
						return null;
					}
				});
			}
			// A found connection is recorded as an open with a null type, so recordConnection
			// takes the labelled-event path.
			Object physicalCon = field.get(instance);
			if (physicalCon != null) {
				recordConnection(physicalCon, null, true);
			}
		} catch (Throwable e) { 
			// ignore
		}
	}

	/**
	 * Only the pooled connection is stored in ref, and recordConnection links ref to later
	 * labelled connections. The resultCon argument is ignored.
	 */
	public void setPooledConnection(Class<?> type, Object resultCon, Object pooledCon) {
		currentContext().ref = pooledCon;
	}

	/**
	 * ref is cleared even when the context is inactive, so a stale pooled reference cannot be
	 * linked on a later call.
	 */
	public void onClose(Object instance, Class<?> type) {
		SqlContext context = currentContext();
		if (contextImpl.isActive()) {
			recordConnection(instance, null, true);
		}
		context.ref = null;
	}

	/**
	 * Failure counterpart of the ref setters: drops the pooled reference so a failed call leaves
	 * no link behind.
	 */
	public void onError(Throwable t, Class<?> type) {
		currentContext().ref = null;
	}

	/**
	 * First half of a two-step link: the statement is remembered here, and onDispatch links it to
	 * the next instance seen.
	 */
	public void setStatement(Class<?> type, Object instance) {
		currentContext().pendingKey = instance;
	}

	/**
	 * The pending key is consumed even when nothing is linked, so each stored statement is used at
	 * most once.
	 */
	public void onDispatch(Object instance, Class<?> type) {
		SqlContext context = currentContext();
		Object pendingKey = context.pendingKey;
		if (pendingKey != null) {
			context.pendingKey = null;
			if (contextImpl.isActive() && instance != null) {
				contextImpl.linkObjects(instance, pendingKey, false, true);
			}
		}
	}

	/**
	 * Failure path that discards the remembered statement so it is not linked to an unrelated
	 * object.
	 */
	public void onStatementError(Throwable t, Class<?> type) {
		currentContext().pendingKey = null;
	}

	public void setPooledRef(Class<?> type, Object instance) {
		currentContext().ref = instance;
	}

	public void clearPooledRef(Class<?> type) {
		currentContext().ref = null;
	}

	/**
	 * While skipFlag is set, recordConnection stores the connection in pendingRef instead of
	 * linking it to ref, and onFinish later links it to the finished instance.
	 */
	public void markSpecial(Class<?> type, Object instance) {
		currentContext().skipFlag = true;
	}

	/**
	 * The finally block resets skipFlag and pendingRef on every exit path, including the early
	 * return, so the deferred state lasts for only one call.
	 */
	public void onFinish(Object instance, Class<?> type) {
		SqlContext context = currentContext();
		try {
			if (instance == null || !contextImpl.isActive() || context.pendingRef == null) {
				return;
			}
			contextImpl.linkObjects(instance, context.pendingRef, false, false);
		} finally {
			resetFlags(context);
		}
	}

	/**
	 * Failure counterpart of onFinish that only clears the deferred-link state.
	 */
	public void onFinishError(Throwable t, Class<?> type) {
		SqlContext context = currentContext();
		resetFlags(context);
	}

	private void resetFlags(SqlContext context) {
		context.skipFlag = false;
		context.pendingRef = null;
	}

	/**
	 * Records with isOpen false. The type then decides whether a labelled event, a stored
	 * ConnectionData, or unclosed detection is used.
	 */
	public void onPoolRelease(Object instance, Class<?> type) {
		if (contextImpl.isActive()) {
			recordConnection(instance, type, false);
		}
	}

	public void onConnectionOpen(Object instance, Class<?> type) {
		if (contextImpl.isActive()) {
			// A null type, or a type with a null name, is still recorded. Classes under the
			// excluded package prefix are skipped.
			if ((type == null) || type.getName() == null || !type.getName().startsWith("weblogic.")) {
				recordConnection(instance, type, true);
			}
		}
	}

	/**
	 * Only objects that JdbcSupport recognises as connections are released. Other return values
	 * are ignored.
	 */
	public void closeIfConnection(Class<?> type, Object connection) {
		if (JdbcSupport.isConnection(connection)) {
			releaseConnection(type, connection);
		}
	}

	public void onRecord(Class<?> type, Object instance) {
		releaseConnection(type, instance);
	}

	/**
	 * Records the tracked event for the instance unless it is a pooled wrapper whose underlying
	 * pool object maps to the same event. The map entry is removed in every case, even while the
	 * context is inactive.
	 */
	protected void releaseConnection(Class<?> type, Object instance) {
		if (contextImpl.isActive()) {
			EventId tracked = contextImpl.findEvent(instance);
			if (tracked != null && !isPooledProxy(type, instance, tracked)) {
				contextImpl.record(ProviderRegistry.getCurrent(), contextImpl.recordEvent(tracked));
			}
		}
		connections.remove(instance);
	}

	/**
	 * Each branch reads a private field of one known driver wrapper class by reflection and checks
	 * whether the wrapped pool object maps to the same event as the wrapper. A null type, an
	 * unknown class, a null field or any reflection error gives false.
	 */
	private boolean isPooledProxy(Class<?> type, Object instance, EventId tracked) {
		if (type == null) {
			return false;
		}
		// checks whether the pooled connection behind a driver-specific wrapper is tracked
		String clz = type.getName();
		try {
			// For these two classes a non-null pooledConnection field alone gives true, without
			// comparing events.
			if (clz.equals("org.mariadb.jdbc.MySQLConnection") || clz.equals("org.mariadb.jdbc.MariaDbConnection")) {
				return Reflect.getFieldValueOr(instance, type, null, "pooledConnection", null) != null;
			}

			if (clz.equals("oracle.jdbc.driver.LogicalConnection")) {
				Object prev = Reflect.getFieldValueOr(instance, type, null, "pooledConnection", null);
				if (prev != null) {
					return tracked == contextImpl.findEvent(prev);
				}
				return false;
			}

			// Takes two steps: it reads the wrapped connection first, then the pooled parent from
			// that object's own runtime class.
			if (clz.equals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy")) {
				Object proxy = Reflect.getFieldValueOr(instance, type, null, "wrappedConnection", null);
				if (proxy != null) {
					Object pooled = Reflect.getFieldValueOr(proxy, proxy.getClass(), null, "pooledConnectionParent", null);
					if (pooled != null) {
						return tracked == contextImpl.findEvent(pooled);
					}
				}
				return false;
			}

			if (clz.equals("org.apache.derby.iapi.jdbc.BrokeredConnection")) {
				Object prev = Reflect.getFieldValueOr(instance, type, null, "control", null);
				if (prev != null) {
					return tracked == contextImpl.findEvent(prev);
				}
				return false;
			}

			// this$0 is the compiler-generated field of an inner class that refers to its
			// enclosing instance, so the outer connection object is the one compared.
			if (clz.equals("org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection")) {
				Object outer = Reflect.getFieldValueOr(instance, type, null, "this$0", null);
				if (outer != null) {
					return tracked == contextImpl.findEvent(outer);
				}
				return false;
			}

			if (clz.equals("org.hsqldb.jdbc.JDBCConnection")) {
				Object holder = Reflect.getFieldValueOr(instance, type, null, "poolEventListener", null);
				if (holder != null) {
					return tracked == contextImpl.findEvent(holder);
				}
				return false;
			}

		} catch (Throwable e) {
			// ignore
		}
		return false;
	}

	/**
	 * All four conditions must hold. In particular, nothing is captured for statements that
	 * JdbcSupport does not report as prepared.
	 */
	private boolean shouldRecord(Object instance) {
		return recordParams && contextImpl.isActive() && eventRecording && JdbcSupport.isPreparedStatement(instance);
	}

	/**
	 * Stores the literal text "null" under the parameter index. A later setter for the same index
	 * replaces the earlier value in the map.
	 */
	public void recordNull(Class<?> type, Object instance, int arg) {
		if (shouldRecord(instance)) {
			SqlContext context = currentContext();
			getParamMap(context, instance, true).put(arg, "null");
		}
	}

	public void recordBoolean(Class<?> type, Object instance, int arg1, boolean arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordByte(Class<?> type, Object instance, int arg1, byte arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordShort(Class<?> type, Object instance, int arg1, short arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordInt(Class<?> type, Object instance, int arg1, int arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordLong(Class<?> type, Object instance, int arg1, long arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordFloat(Class<?> type, Object instance, int arg1, float arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordDouble(Class<?> type, Object instance, int arg1, double arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	/**
	 * A throwing toString leaves the placeholder text, so a bad parameter value never breaks the
	 * instrumented call.
	 */
	public void recordObject(Class<?> type, Object instance, int arg1, Object arg2) {
		if (shouldRecord(instance)) {
			String text = "<exception in toString>";
			try {
				text = String.valueOf(arg2);
			} catch (Throwable t) {
				// keep placeholder text
			}
			getParamMap(currentContext(), instance, true).put(arg1, text);
		}
	}

	/**
	 * Stream contents are not read: only a placeholder is stored, so the application's stream is
	 * left unconsumed.
	 */
	public void recordStream(Class<?> type, Object instance, int arg1, Object arg2) {
		if (shouldRecord(instance)) {
			getParamMap(currentContext(), instance, true).put(arg1, "<stream>");
		}
	}

	/**
	 * Exact class-name match. Only these two pool classes turn on unclosed detection in
	 * recordConnection.
	 */
	private static boolean isConnectionPool(String clz) {
		return "org.h2.jdbcx.JdbcConnectionPool".equals(clz) || "org.hsqldb.jdbc.JDBCPool".equals(clz);
	}

	/**
	 * Prefix match used for alwaysEvent. A null name, which comes from a null type, gives false.
	 */
	private static boolean isMySqlDriver(String clz) {
		if (clz != null) {
			return clz.startsWith("org.mariadb.jdbc") || clz.startsWith("com.mysql.");
		} else {
			return false;
		}
	}

	/**
	 * Connections of these prefixes get a labelled event even on release, because useLabel becomes
	 * true without isOpen.
	 */
	private static boolean isDb2OrMariaDb(String clz) {
		if (clz != null) {
			return clz.startsWith("org.mariadb.jdbc") || clz.startsWith("com.ibm.db2.jcc");
		} else {
			return false;
		}
	}

	/**
	 * Non-connections are ignored. For example, a release (isOpen false) from the hsqldb pool
	 * class with specialRecording on gives useLabel false, keepHistory true, detectUnclosed true
	 * and alwaysEvent false, so an untracked connection gets a ConnectionData whose specialEvent
	 * is set.
	 */
	private void recordConnection(Object instance, Class<?> type, boolean isOpen) {
		if (JdbcSupport.isConnection(instance)) {
			String clz = type == null ? null : type.getName();
			boolean useLabel = isOpen || isDb2OrMariaDb(clz);
			boolean keepHistory = specialRecording;
			boolean detectUnclosed = !useLabel && keepHistory && isConnectionPool(clz);
			boolean alwaysEvent = useLabel && isMySqlDriver(clz);
			ConnectionData data = null;
			// A connection that already has a tracked event is skipped here unless alwaysEvent
			// forces a fresh labelled event.
			if (alwaysEvent || contextImpl.findEvent(instance) == null) {
				if (useLabel) {
					String name = describe(instance);
					RecordEvent record = contextImpl.recordNamed(ProviderRegistry.getCurrent(), name, instance);
					contextImpl.record(ProviderRegistry.getCurrent(), record);
				} else {
					// remember the open event in case the connection is never closed
					if (eventRecording) {
						// The last argument sets specialEvent to the same event as openEvent when
						// detectUnclosed is true.
						data = new ConnectionData(contextImpl.recordNamed(describe(instance)), instance.getClass().getName(), keepHistory, detectUnclosed);
						connections.put(instance, data);
					}
				}
			}
			// Ensures history is kept even when no entry was made above, for example with
			// eventRecording off or an already-tracked connection. In that case the new entry is
			// forced to specialRecorded true.
			if (keepHistory && !useLabel) {
				if (data == null) {
					data = new ConnectionData(contextImpl.recordNamed(describe(instance)), instance.getClass().getName(), true, detectUnclosed);
					connections.put(instance, data);
				} else if (detectUnclosed) {
					data.specialEvent = contextImpl.recordNamed(describe(instance));
				}
			}
			SqlContext context = currentContext();
			// Deferred mode: the connection waits in pendingRef for onFinish. Otherwise only
			// labelled connections are linked to the pooled reference in ref.
			if (context.skipFlag) {
				context.pendingRef = instance;
			} else {
				if (context.ref != null && useLabel) {
					contextImpl.linkObjects(context.ref, instance, false, false);
				}
			}
		}
	}

	/**
	 * Any failure to read the URL gives an empty name instead of an exception.
	 */
	private String describe(Object instance) {
		try {
			return JdbcSupport.getUrl(instance);
		} catch (Throwable t) {
			return "";
		}
	}

	@Override
	public void setConfiguration(ClassNames state, ProbeState mode, boolean reset) {
		super.setConfiguration(state, mode, reset);
		// Requires the state to be a JdbcTrackingConfig; any other type throws ClassCastException here.
		JdbcTrackingConfig poolState = (JdbcTrackingConfig) state;
		// The three settings are read on each configuration call and replace the defaults set at
		// field declaration.
		recordParams = poolState.getRecordParams();
		collectDetails = !poolState.isDetailsDisabled();
		recordValues = poolState.getRecordValues();
	}

	/**
	 * Stores the prefix in context.key so finishRecord can use it as the description for position
	 * 0, and starts a new entry with count 1.
	 */
	@Override
	protected SqlEntry createStatementContext(String name, String prefix, SqlContext context) {
		context.key = prefix;
		context.entry = new SqlEntry(contextImpl, name, 1);
		return context.entry;
	}

	protected boolean shouldCollectDetails() {
		return collectDetails;
	}

	/**
	 * Returns names unchanged.
	 */
	@Override
	protected String normalizeName(String name) {
		return name;
	}

	/**
	 * Clears only the entry and key. Parameter maps in context.getParams() are left in place.
	 */
	protected void resetRecord(SqlContext context) {
		context.entry = null;
		context.key = null;
	}

	/**
	 * A null key gives null. With create false, a missing map also gives null, so readers never
	 * add empty maps. Maps are TreeMaps using KEY_ORDER so parameters come out in index order.
	 */
	protected SortedMap<Object, String> getParamMap(SqlContext context, Object key, boolean create) {
		if (key == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		SortedMap<Object, String> map = (SortedMap<Object, String>) context.getParams().get(key);
		if (map == null && create) {
			map = new TreeMap<Object, String>(KEY_ORDER);
			context.getParams().put(key, map);
		}
		return map;
	}

	/**
	 * The order matters: finishRecord and recordMetrics both use the current entry, and
	 * resetRecord clears it only after they have run.
	 */
	@Override
	protected void recordSqlText(SqlContext context, SqlEntry entry, Object connection) {
		finishRecord(1, context, entry, context.target, connection, null);
		recordMetrics(context, entry, connection);
		resetRecord(context);
	}

	/**
	 * Which description is attached depends on position: 1 uses the parameter text, 0 uses the
	 * stored key, and any other position uses the extra node. Descriptions are added only while
	 * eventRecording is on, but the event itself is always recorded.
	 */
	protected void finishRecord(int position, SqlContext context, SqlEntry entry, Object instance, Object value, MetricsNode extra) {
		RecordEvent labelEntry = contextImpl.recordNodeWithKind(context.recorder, entry, position, value);
		if (eventRecording) {
			if (position == 1) {
				if (recordParams) {
					// Reads the parameter map without creating it, prefixed by the entry's prefix.
					labelEntry.withDescriptorString(contextImpl, entry.getPrefix() + getParamText(getParamMap(context, instance, false), (StringBuilder) null));
				}
			} else if (position == 0) {
				// The plain key is used only when details are off and values are on, and only if a
				// key was stored.
				if (!collectDetails && recordValues && context.key != null) {
					labelEntry.withDescriptorString(contextImpl, context.key);
				}
			} else if (extra != null) {
				// The attached value wins over the description when parameters are recorded.
				if (recordParams && extra.getAttachedValue() != null) {
					labelEntry.withDescriptorString(contextImpl, entry.getPrefix() + extra.getAttachedValue());
				} else if (!collectDetails && recordValues && extra.getDescription() != null) {
					labelEntry.withDescriptorString(contextImpl, extra.getDescription());
				}
			}
		}
		// The event is recorded with the entry's call count, not just once.
		contextImpl.record(context.recorder, labelEntry, entry.getCount());
	}

	/**
	 * Adds the entry's wait time and count to the telemetry counters after recording the node.
	 */
	protected void recordMetrics(SqlContext context, SqlEntry entry, Object value) {
		contextImpl.recordNode(context.recorder, entry);
		totalElapsed.addAndGet(entry.getTimeOfKind(MetricsNode.KIND_WAIT));
		callCount.addAndGet(entry.getCount());
	}

	/**
	 * Writes the call count to values[0] and the average wait per call to values[1]. For example,
	 * 4 calls with total wait 100 give values [4, 25], using integer division. With no calls,
	 * values[1] is Long.MIN_VALUE.
	 */
	@Override
	public void fillTelemetryData(ProbeContext statistics, long[] values) {
		long callCount = this.callCount.getAndSet(0);
		long elapsed = totalElapsed.getAndSet(0);
		values[0] = callCount;
		if (callCount > 0) {
			values[1] = elapsed / callCount;
		} else {
			values[1] = Long.MIN_VALUE;
		}
	}

	/**
	 * The creator reuses a stored open event when one exists, so the event carries the data
	 * captured when the connection was opened. Otherwise it creates a fresh event named by the
	 * URL.
	 */
	@Override
	public EventRecorder.EventCreator getOpenEventCreator() {
		return new EventRecorder.EventCreator() {
			@Override
			public RecordEvent create(Object instance, EventId tracked) {
				if (!contextImpl.isActive() || !eventRecording) {
					return contextImpl.createEvent(describe(instance), tracked);
				}
				ConnectionData data = connections.get(instance);
				if (data != null) {
					// With specialRecording on, the entry is kept so writeSpecialData can still
					// check it for unclosed connections.
					if (!specialRecording) {
						connections.remove(instance);
					}
					// The stored event gets the new id source and is recorded before being
					// returned.
					RecordEvent frame = data.openEvent;
					frame.setIdSource(tracked);
					contextImpl.record(ProviderRegistry.getCurrent(), frame);
					return frame;
				} else {
					return contextImpl.createEvent(describe(instance), tracked);
				}
			}
		};
	}

	@Override
	public void reset() {
		// The special-event state is cleared, then the superclass reset runs.
		synchronized (specialEvents) {
			specialEvents.clear();
		}
		// Clearing specialRecorded means later removals of existing entries no longer queue into
		// specialEvents, and writeSpecialData skips their open events.
		synchronized (connections) {
			for (ConnectionData data : connections.values()) {
				data.specialRecorded = false;
			}
		}
		super.reset();
	}

	/**
	 * Reads data written by writeSpecialData back through ConnectionLeakFilter and returns that
	 * reader.
	 */
	public AbstractProbe2.ProbeData createProcessor(DataInput input, NodeIndex sourceInfo, AdditionalDataPool context, int version) throws IOException {
		ConnectionLeakFilter reader = new ConnectionLeakFilter();
		reader.read(input, sourceInfo, context, version);
		return reader;
	}

	/**
	 * Writes a header followed by records, each preceded by true, and a final false ends the
	 * sequence. Unclosed records come from the map and special records come from the list.
	 */
	@Override
	public void writeSpecialData(EventRecorder.RecordListener output, ProbeDescriptor settings, DataOutputStream out, RecordStore callGraphWriter, long timestamp) throws IOException {
		MetricSnapshot prof = settings.getExtraSettings().get(0);
		MetricSummary.writeHeader(prof, out);
		synchronized (connections) {
			// Entries with a specialEvent only need to reach the age cutoff. Other entries also
			// need specialRecorded set and no event still tracked for the connection.
			for (Map.Entry<Object, ConnectionData> entry : connections.entrySet()) {
				ConnectionData data = entry.getValue();
				RecordEvent event = data.specialEvent;
				if (event != null) {
					if ((timestamp - event.getStartTime()) >= unclosedCutoff) {
						writeRecord(output, prof, out, callGraphWriter, timestamp, data, event, UNCLOSED_KIND);
					}
				} else {
					event = data.openEvent;
					if (data.specialRecorded && event != null && (timestamp - event.getStartTime()) >= unclosedCutoff) {
						if (contextImpl.findEvent(entry.getKey()) == null) {
							writeRecord(output, prof, out, callGraphWriter, timestamp, data, event, UNCLOSED_KIND);
						}
					}
				}
			}
		}
		connections.containsKey(null);
		// Every queued entry is written each time, because the list is cleared only by reset.
		synchronized (specialEvents) {
			for (ConnectionData data : specialEvents) {
				writeRecord(output, prof, out, callGraphWriter, timestamp, data, data.openEvent, SPECIAL_KIND);
			}
		}
		out.writeBoolean(false);
	}

	/**
	 * Writes the event to the call graph store first, then writes its data with the age as
	 * timestamp minus start time. The event is also passed to the listener when one is given.
	 */
	private static void writeRecord(EventRecorder.RecordListener output, MetricSnapshot prof, DataOutputStream out, RecordStore callGraphWriter, long timestamp, ConnectionData data, RecordEvent event, int kind) throws IOException {
		out.writeBoolean(true);
		event.accept(callGraphWriter);
		// The value function supplies the single "Class name" column declared in getMetaData. Only
		// index 0 exists.
		event.writeEvent(kind, timestamp - event.getStartTime(), i -> new Object[] { data.className }[i], out, prof, DataPoolIdProvider.NO_POOL);
		if (output != null) {
			output.accept(event);
		}
	}

	/**
	 * Per-connection state: the event from when it was seen, an optional later event used for
	 * unclosed detection, and the class name written with each record.
	 */
	private static class ConnectionData {
		private RecordEvent openEvent;
		private RecordEvent specialEvent;
		private boolean specialRecorded;
		private String className;

		/**
		 * When the last flag is true, the open event is also used as the special event.
		 */
		public ConnectionData(RecordEvent openEvent, String className, boolean specialRecorded, boolean specialEvent) {
			this.openEvent = openEvent;
			this.className = className;
			this.specialRecorded = specialRecorded;
			if (specialEvent) {
				this.specialEvent = openEvent;
			}
		}

		/**
		 * specialEvent is not included in the text.
		 */
		@Override
		public String toString() {
			return "ConnectionData{" +
					"openEvent=" + openEvent +
					", specialRecorded=" + specialRecorded +
					", className='" + className + '\'' +
					'}';
		}
	}
}
