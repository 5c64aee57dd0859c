package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.instrument.MethodMatcher;
import com.torrenex.agent.core.instrument.lib.collect.cache.Cache;
import com.torrenex.agent.core.instrument.lib.collect.cache.MapFactory;
import com.torrenex.agent.core.instrument.lib.stream.RecordWriter;
import com.torrenex.agent.core.instrument.lib.stream.SourceInfo;
import com.torrenex.agent.core.instrument.reflect.ReflectionUtil;
import com.torrenex.agent.core.io.ProbeInput;
import com.torrenex.agent.core.probe.ProbeContext;
import com.torrenex.agent.core.probe.ProbeHandler;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.Record;
import com.torrenex.agent.core.probe.RecordingSink;
import com.torrenex.agent.core.probe.config.ProbeMode;
import com.torrenex.agent.core.probe.event.ProbeFrame;
import com.torrenex.agent.core.probe.event.RecordedEntry;
import com.torrenex.agent.core.probe.jdbc.support.TracerSetup;
import com.torrenex.agent.core.probe.model.ColumnSpec;
import com.torrenex.agent.core.probe.model.ProbeSettings;
import com.torrenex.agent.core.probe.model.StackWriter;
import com.torrenex.agent.core.probe.model.TrackedObject;
import com.torrenex.agent.core.probe.model.TrackedRef;
import com.torrenex.agent.core.probe.util.Log;
import com.torrenex.agent.core.probe.util.tracking.FrameListener;
import com.torrenex.agent.core.probe.util.tracking.ObjectRecorder;
import com.torrenex.agent.core.shared.api.probe.ColumnType;
import com.torrenex.agent.core.shared.api.probe.Handle;
import com.torrenex.agent.core.shared.api.probe.Instrumentation;
import com.torrenex.agent.core.shared.api.probe.ProbeDescriptor;
import com.torrenex.agent.core.shared.api.probe.Statistics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionPoolProbe extends AbstractTracer implements ProbeHandler {
	public static final int NO_TYPE = 0;
	/**
	 * A connection is reported as unclosed only once its event is at least this old. The age is
	 * measured as the writeRecords timestamp minus the event time. It can be overridden by the
	 * system property.
	 */
	public static final long unclosedCutoff = Long.getLong("jprofiler.jdbcUnclosedCutoff", 10000000L);

	// integer keys sort before string keys
	private final static Comparator<Object> KEY_ORDER = new Comparator<Object>() {
		// Parameter maps are keyed by the Integer parameter index, so they sort numerically: index
		// 2 comes before 10, where String order would put "10" first.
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

	private final static int UNCLOSED_KIND = 10;
	private final static int SPECIAL_KIND = 11;

	private final List<ConnectionData> specialEvents = new ArrayList<ConnectionData>();

	@SuppressWarnings("unchecked")
	private final Cache<Object, ConnectionData> connections = (Cache<Object, ConnectionData>) new MapFactory()
			.withCapacity(16)
			.concurrent()
			.withListener(new MapFactory.Listener<Object, ConnectionData>() {
				// Removed entries are kept for the next writeRecords only when connection history
				// is kept and the entry was flagged. The lock is shared with writeRecords and
				// resetCache, because a concurrent cache may call this from any thread.
				public void onRemoval(MapFactory.Entry<Object, ConnectionData> entry) {
					ConnectionData data = entry.getValue();
					if (state.keepsConnections() && data.specialRecorded) {
						synchronized (specialEvents) {
							specialEvents.add(data);
						}
					}
				}
			}, true)
			.build();

	private boolean recordParams;
	private boolean collectDetails = true;
	private boolean recordValues = true;
	private final AtomicLong callCount = new AtomicLong();
	private final AtomicLong totalElapsed = new AtomicLong();

	public ConnectionPoolProbe(TracerSetup setup) {
		super(setup);
	}

	public ConnectionPoolProbe() { }

	@Override
	public ProbeDescriptor getConfig() {
		ProbeSettings config = (ProbeSettings) super.getConfig();
		// The two label colors pair with the two labels in order.
		config.add(new ColumnSpec()
				.addLabels("Unclosed", "Unclosed collected").setColors(new int[] {0xFFFF8000, 0xFFC400FF})
				.addColumn("Class name", ColumnType.TEXT));
		return config;
	}


	@Override
	public Instrumentation[] getInstrumentation() {
		Instrumentation[] instrumentation = super.getInstrumentation();
		Instrumentation[] instrumentation2 = createInstrumentation();
		Instrumentation[] newArray = new Instrumentation[instrumentation.length + instrumentation2.length];
		System.arraycopy(instrumentation, 0, newArray, 0, instrumentation.length);
		System.arraycopy(instrumentation2, 0, newArray, instrumentation.length, instrumentation2.length);
		return newArray;
	}

	private Instrumentation[] createInstrumentation() {
		int stmtFlags = 14400;
		// Statement setters pass arguments 0 and 1, the parameter index and its value; setNull
		// passes only the index.
		int[] stmtArg = { 0, 1 };
		int conClose = 14400;
		int conCreate = 13376;
		return new Instrumentation[] {
				new MethodMatcher("java/sql/Connection", "close", "()V", conClose).withName("close"),
				new MethodMatcher("weblogic.jdbc.wrapper.PoolConnection", "close", "()V", conClose).withName("close"), // weblogic
				new MethodMatcher("com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close", "()V", conClose).withName("close"), // websphere
				new MethodMatcher("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", conCreate).withName("connect"),
				new MethodMatcher("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", conCreate).withName("getConnection"),
				new MethodMatcher("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", conCreate).withName("getConnection"),
				new MethodMatcher("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 13312).withName("getConnection"),
				new MethodMatcher("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "()Ljava/sql/Connection;", 13312).withName("getConnection"),
				new MethodMatcher("com.jolbox.bonecp.BoneCP", "getConnection", "()Ljava/sql/Connection;", 13312).withName("getConnection"),

				// h2
				new MethodMatcher("org.h2.jdbcx.JdbcDataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;Ljava/lang/String;)Lorg/h2/jdbc/JdbcConnection;", 13312).withName("connect"),
				new MethodMatcher("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;[C)Lorg/h2/jdbc/JdbcConnection;", 13312).withName("connect"),
				new MethodMatcher("org.h2.jdbcx.JdbcXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.h2.jdbcx.JdbcXAConnection", "close", "()V", 14336).withName("closePooled"),

				// derby
				new MethodMatcher("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 13312).withName("connect"),
				new MethodMatcher("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 13312).withName("connect"),
				new MethodMatcher("org.apache.derby.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 24576).withName("initPooledConnection"),
				new MethodMatcher("org.apache.derby.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.apache.derby.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.apache.derby.jdbc.EmbedPooledConnection", "close", "()V", 14336).withName("closePooled"),
				new MethodMatcher("org.apache.derby.jdbc.EmbedXAConnection", "close", "()V", 14336).withName("closePooled"),

				// derby client factory
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newNetConnection", null, 144384).withName("connect"),
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientPooledConnection", null, 139264).withName("getPooledConnection"),
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientXAConnection", null, 139264).withName("getPooledConnection"),
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newNetConnection", null, 144384).withName("connect"),
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientPooledConnection", null, 139264).withName("getPooledConnection"),
				new MethodMatcher("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientXAConnection", null, 139264).withName("getPooledConnection"),
				new MethodMatcher("org.apache.derby.client.ClientPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.apache.derby.client.ClientPooledConnection", "close", "()V", 14336).withName("closePooled"),
				new MethodMatcher("org.apache.derby.client.am.ClientConnection", "closeResources", "()V", conClose).withName("close"),
				new MethodMatcher("org.apache.derby.client.am.Connection", "closeResources", "()V", conClose).withName("close"),

				// hsql
				new MethodMatcher("org.hsqldb.jdbc.JDBCDriver", "getConnection", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 5120).withName("connect"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCPooledConnection", "close", "()V", 14336).withName("closePooled"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCXADataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("org.hsqldb.jdbc.pool.JDBCXAConnection", "close", "()V", 14336).withName("closePooled"),

				// postgres
				new MethodMatcher("org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource", "getConnection", "()Ljava/sql/Connection;", 13312).withName("getConnection"),

				// oracle
				new MethodMatcher("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("oracle.jdbc.xa.client.OracleXADataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192).withName("getPooledConnection"),
				new MethodMatcher("oracle.jdbc.pool.OraclePooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("oracle.jdbc.pool.OraclePooledConnection", "close", "()V", 14336).withName("closePooled"),

				// db2
				new MethodMatcher("com.ibm.db2.jcc.DB2ConnectionPoolDataSource", "getPooledConnectionX", null, 144384).withName("db2GetPooled"),
				new MethodMatcher("com.ibm.db2.jcc.DB2XADataSource", "getXAConnection", null, 144384).withName("db2GetXa"),
				new MethodMatcher("com.ibm.db2.jcc.DB2XADataSource", "getDB2XAConnection", null, 144384).withName("db2GetXa"),
				new MethodMatcher("com.ibm.db2.jcc.am.Connection", "closeResources", "()V", 6144).withName("close"),

				// ms sqlserver
				new MethodMatcher("com.microsoft.sqlserver.jdbc.SQLServerDataSource", "getConnectionInternal", "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;", 8192).withName("msGetConnection").withArgs(new int[] { 2 }),
				new MethodMatcher("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192).withName("getFromPooledConnection"),
				new MethodMatcher("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "close", "()V", 14336).withName("closePooled"),

				// statement parameters
				new MethodMatcher("java/sql/Statement", "setBoolean", "(IZ)V", stmtFlags).withName("setBoolean").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setByte", "(IB)V", stmtFlags).withName("setByte").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setShort", "(IS)V", stmtFlags).withName("setShort").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setInt", "(II)V", stmtFlags).withName("setInt").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setLong", "(IJ)V", stmtFlags).withName("setLong").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setFloat", "(IF)V", stmtFlags).withName("setFloat").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setDouble", "(ID)V", stmtFlags).withName("setDouble").withArgs(stmtArg),

				new MethodMatcher("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setString", "(ILjava/lang/String;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setURL", "(ILjava/net/URL;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setNString", "(ILjava/lang/String;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", stmtFlags).withName("setObject").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", stmtFlags).withName("setObject").withArgs(stmtArg),

				new MethodMatcher("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;I)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;J)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", stmtFlags).withName("setStream").withArgs(stmtArg),
				new MethodMatcher("java/sql/Statement", "setNull", "(II)V", stmtFlags).withName("setNull").withArgs(new int[] { 0 }),
				new MethodMatcher("java/sql/Statement", "setNull", "(IILjava/lang/String;)V", stmtFlags).withName("setNull").withArgs(new int[] { 0 })
		};
	}

	/**
	 * Records the connection held in physicalConnection_ of the instance's own class.
	 */
	public void onCreate(Object instance, Class<?> type) {
		if (state.isEnabled()) {
			if (instance != null) {
				closePhysicalConnection(instance, instance.getClass());
			}
		}
	}

	/**
	 * Same as onCreate, but reads the field declared in the superclass.
	 */
	public void onCreateSuper(Object instance, Class<?> type) {
		if (state.isEnabled()) {
			if (instance != null) {
				closePhysicalConnection(instance, instance.getClass().getSuperclass());
			}
		}
	}

	@Override
	protected void writeEntry(Entry entry, Event event) {
		// Formatting failures are logged, and the raw event text is used as the label.
		String eventName;
		try {
			eventName = NameFormatter.format(event.getText(), getNameFormat());
		} catch (Throwable e) {
			Log.error(e);
			eventName = event.getText();
		}

		entry.addLabel(state, eventName);
		entry.setStatus(1);
	}

	/**
	 * Reads the private physicalConnection_ field and records its value as an open connection. A
	 * null type ends the search, which covers getSuperclass returning null.
	 */
	private void closePhysicalConnection(Object instance, Class<?> type) {
		if (type == null) {
			return;
		}
		// read the wrapped physical connection through its private field
		try {
			final Field field = type.getDeclaredField("physicalConnection_");
			// setAccessible can throw SecurityException under a security manager; it is retried
			// with the agent's own privileges.
			try {
				field.setAccessible(true);
			} catch (SecurityException e) {
				AccessController.doPrivileged(new PrivilegedAction<Object>() {
					public Object run() {
						field.setAccessible(true);
						return null;
					}
				});
			}
			Object physicalCon = field.get(instance);
			if (physicalCon != null) {
				recordConnection(physicalCon, null, true);
			}
		} catch (Throwable e) { 
			// ignore
		}
	}

	/**
	 * Remembers the pooled connection so the next labelled recordConnection on this context links
	 * the result to it.
	 */
	public void setPooledConnection(Class<?> type, Object resultCon, Object pooledCon) {
		getContext().ref = pooledCon;
	}

	public void onClose(Object instance, Class<?> type) {
		Context context = getContext();
		if (state.isEnabled()) {
			recordConnection(instance, null, true);
		}
		// Cleared even when disabled, so a later recordConnection on this context does not link to
		// a stale pooled reference.
		context.ref = null;
	}

	public void onError(Throwable t, Class<?> type) {
		getContext().ref = null;
	}

	public void setStatement(Class<?> type, Object instance) {
		getContext().pendingKey = instance;
	}

	public void onDispatch(Object instance, Class<?> type) {
		Context context = getContext();
		Object pendingKey = context.pendingKey;
		// pendingKey is consumed before the enabled check, so each key is used at most once.
		if (pendingKey != null) {
			context.pendingKey = null;
			if (state.isEnabled() && instance != null) {
				state.releaseRef(instance, pendingKey, false, true);
			}
		}
	}

	public void onStatementError(Throwable t, Class<?> type) {
		getContext().pendingKey = null;
	}

	public void setPooledRef(Class<?> type, Object instance) {
		getContext().ref = instance;
	}

	public void clearPooledRef(Class<?> type) {
		getContext().ref = null;
	}

	/**
	 * Makes the next recordConnection defer its link into pendingRef, which onFinish then
	 * releases.
	 */
	public void markSpecial(Class<?> type, Object instance) {
		getContext().skipFlag = true;
	}

	public void onFinish(Object instance, Class<?> type) {
		Context context = getContext();
		try {
			if (instance == null || !state.isEnabled() || context.pendingRef == null) {
				return;
			}
			state.releaseRef(instance, context.pendingRef, false, false);
		} finally {
			resetFlags(context);
		}
	}

	public void onFinishError(Throwable t, Class<?> type) {
		Context context = getContext();
		resetFlags(context);
	}

	private void resetFlags(Context context) {
		context.skipFlag = false;
		context.pendingRef = null;
	}

	public void onPoolRelease(Object instance, Class<?> type) {
		if (state.isEnabled()) {
			recordConnection(instance, type, false);
		}
	}

	public void onConnectionOpen(Object instance, Class<?> type) {
		if (state.isEnabled()) {
			// Classes in the weblogic. package are not recorded on open; a null type or name is
			// recorded.
			if ((type == null) || type.getName() == null || !type.getName().startsWith("weblogic.")) {
				recordConnection(instance, type, true);
			}
		}
	}

	public void closeIfConnection(Class<?> type, Object connection) {
		if (ConnectionTypes.isConnection(connection)) {
			releaseConnection(type, connection);
		}
	}

	public void onRecord(Class<?> type, Object instance) {
		releaseConnection(type, instance);
	}

	/**
	 * The cache entry is removed even while disabled, so entries never outlive the connection's
	 * release.
	 */
	protected void releaseConnection(Class<?> type, Object instance) {
		if (state.isEnabled()) {
			TrackedRef tracked = state.lookupTracked(instance);
			// A frame is recorded only for tracked objects that are not wrappers over an already
			// tracked pooled connection.
			if (tracked instanceof TrackedObject && !isPooledProxy(type, instance, tracked)) {
				state.recordFrame(state.createFrame((TrackedObject) tracked));
			}
		}
		connections.remove(instance);
	}

	/**
	 * Any reflection failure, and any class not listed here, counts as not a pooled proxy.
	 */
	private boolean isPooledProxy(Class<?> type, Object instance, TrackedRef tracked) {
		if (type == null) {
			return false;
		}
		// checks whether the pooled connection behind a driver-specific wrapper is tracked
		String clz = type.getName();
		try {
			// For MariaDB wrappers, a non-null pooledConnection is enough; the tracked ref is not
			// compared.
			if (clz.equals("org.mariadb.jdbc.MySQLConnection") || clz.equals("org.mariadb.jdbc.MariaDbConnection")) {
				return ReflectionUtil.getFieldValue(instance, type, null, "pooledConnection", null) != null;
			}

			if (clz.equals("oracle.jdbc.driver.LogicalConnection")) {
				Object prev = ReflectionUtil.getFieldValue(instance, type, null, "pooledConnection", null);
				if (prev != null) {
					return state.getSharedMarker().isTrackedBy(prev, tracked);
				}
				return false;
			}

			if (clz.equals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy")) {
				Object proxy = ReflectionUtil.getFieldValue(instance, type, null, "wrappedConnection", null);
				if (proxy != null) {
					Object pooled = ReflectionUtil.getFieldValue(proxy, proxy.getClass(), null, "pooledConnectionParent", null);
					if (pooled != null) {
						return state.getSharedMarker().isTrackedBy(pooled, tracked);
					}
				}
				return false;
			}

			if (clz.equals("org.apache.derby.iapi.jdbc.BrokeredConnection")) {
				Object prev = ReflectionUtil.getFieldValue(instance, type, null, "control", null);
				if (prev != null) {
					return state.getSharedMarker().isTrackedBy(prev, tracked);
				}
				return false;
			}

			if (clz.equals("org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection")) {
				Object outer = ReflectionUtil.getFieldValue(instance, type, null, "this$0", null);
				if (outer != null) {
					return state.getSharedMarker().isTrackedBy(outer, tracked);
				}
				return false;
			}

			if (clz.equals("org.hsqldb.jdbc.JDBCConnection")) {
				Object holder = ReflectionUtil.getFieldValue(instance, type, null, "poolEventListener", null);
				if (holder != null) {
					return state.getSharedMarker().isTrackedBy(holder, tracked);
				}
				return false;
			}

		} catch (Throwable e) {
			// ignore
		}
		return false;
	}

	private boolean shouldRecord(Object instance) {
		// Parameters are stored only with parameter recording on, the probe enabled and tracking,
		// and a trackable instance.
		return recordParams && state.isEnabled() && state.isTracking() && ConnectionTypes.isTrackable(instance);
	}

	public void recordNull(Class<?> type, Object instance, int arg) {
		if (shouldRecord(instance)) {
			Context context = getContext();
			getParamMap(context, instance, true).put(arg, "null");
		}
	}

	public void recordBoolean(Class<?> type, Object instance, int arg1, boolean arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordByte(Class<?> type, Object instance, int arg1, byte arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordShort(Class<?> type, Object instance, int arg1, short arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordInt(Class<?> type, Object instance, int arg1, int arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordLong(Class<?> type, Object instance, int arg1, long arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordFloat(Class<?> type, Object instance, int arg1, float arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordDouble(Class<?> type, Object instance, int arg1, double arg2) {
		if (shouldRecord(instance)) {
			getParamMap(getContext(), instance, true).put(arg1, String.valueOf(arg2));
		}
	}

	public void recordObject(Class<?> type, Object instance, int arg1, Object arg2) {
		if (shouldRecord(instance)) {
			// toString of a bound value may throw; the placeholder text is stored instead.
			String text = "<exception in toString>";
			try {
				text = String.valueOf(arg2);
			} catch (Throwable t) {
				// keep placeholder text
			}
			getParamMap(getContext(), instance, true).put(arg1, text);
		}
	}

	public void recordStream(Class<?> type, Object instance, int arg1, Object arg2) {
		if (shouldRecord(instance)) {
			// Stream contents are never read; only a placeholder is stored.
			getParamMap(getContext(), instance, true).put(arg1, "<stream>");
		}
	}

	private static boolean isConnectionPool(String clz) {
		return "org.h2.jdbcx.JdbcConnectionPool".equals(clz) || "org.hsqldb.jdbc.JDBCPool".equals(clz);
	}

	private static boolean isMySqlDriver(String clz) {
		if (clz != null) {
			return clz.startsWith("org.mariadb.jdbc") || clz.startsWith("com.mysql.");
		} else {
			return false;
		}
	}

	private static boolean isDb2OrMariaDb(String clz) {
		if (clz != null) {
			return clz.startsWith("org.mariadb.jdbc") || clz.startsWith("com.ibm.db2.jcc");
		} else {
			return false;
		}
	}

	private void recordConnection(Object instance, Class<?> type, boolean isOpen) {
		if (ConnectionTypes.isConnection(instance)) {
			String clz = type == null ? null : type.getName();
			// useLabel is true for open events and for DB2 or MariaDB classes. When type is null
			// (as from onClose or closePhysicalConnection), clz is null, so every class-based flag
			// below is false.
			boolean useLabel = isOpen || isDb2OrMariaDb(clz);
			boolean keepHistory = state.keepsConnections();
			// Example: onPoolRelease with type org.h2.jdbcx.JdbcConnectionPool while
			// keepsConnections is true gives useLabel false and detectUnclosed true, so the event
			// is also stored as specialEvent.
			boolean detectUnclosed = !useLabel && keepHistory && isConnectionPool(clz);
			// For MySQL and MariaDB classes a new record is written even when a frame already
			// exists for this instance.
			boolean alwaysEvent = useLabel && isMySqlDriver(clz);
			ConnectionData data = null;
			if (alwaysEvent || state.getFrame(instance) == null) {
				if (useLabel) {
					String name = describe(instance);
					ProbeFrame record = state.newRecord(name, instance);
					state.recordFrame(record);
				} else {
					// remember the open event in case the connection is never closed
					if (state.isTracking()) {
						data = new ConnectionData((ProbeFrame) state.findRecord(describe(instance)), instance.getClass().getName(), keepHistory, detectUnclosed);
						connections.put(instance, data);
					}
				}
			}
			if (keepHistory && !useLabel) {
				if (data == null) {
					data = new ConnectionData((ProbeFrame) state.findRecord(describe(instance)), instance.getClass().getName(), true, detectUnclosed);
					connections.put(instance, data);
				} else if (detectUnclosed) {
					data.specialEvent = (ProbeFrame) state.findRecord(describe(instance));
				}
			}
			Context context = getContext();
			// While skipFlag is set, the link is deferred to onFinish through pendingRef instead
			// of being released against context.ref here.
			if (context.skipFlag) {
				context.pendingRef = instance;
			} else {
				if (context.ref != null && useLabel) {
					state.releaseRef(context.ref, instance, false, false);
				}
			}
		}
	}

	/**
	 * Returns an empty name if describing the connection throws, so recording continues.
	 */
	private String describe(Object instance) {
		try {
			return ConnectionTypes.describe(instance);
		} catch (Throwable t) {
			return "";
		}
	}

	@Override
	public void configure(ProbeState state, ProbeMode mode, boolean reset) {
		super.configure(state, mode, reset);
		// Requires the state to be a PoolState; any other type throws ClassCastException here.
		PoolState poolState = (PoolState) state;
		recordParams = poolState.getRecordParams();
		collectDetails = !poolState.isDetailsDisabled();
		recordValues = poolState.getRecordValues();
	}

	@Override
	protected Entry startRecord(String name, String prefix, Context context) {
		// The prefix kept here is what finishRecord writes as the message for position 0.
		context.key = prefix;
		context.entry = new Entry(state, name, 1);
		return context.entry;
	}

	@Override
	protected boolean shouldCollectDetails() {
		return collectDetails;
	}

	@Override
	protected String normalizeName(String name) {
		return name;
	}

	@Override
	protected void resetRecord(Context context) {
		context.entry = null;
		context.key = null;
	}

	@Override
	protected SortedMap<Object, String> getParamMap(Context context, Object key, boolean create) {
		// A null key has no map. With create false, a missing map is returned as null rather than
		// created.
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
	 * Position 1 gets the bound parameters, position 0 the stored key, and other positions the
	 * extra event's detail or text. No message is set unless tracking is on.
	 */
	@Override
	protected void finishRecord(int position, Context context, Entry entry, Object instance, Object value, Event extra) {
		RecordedEntry labelEntry = (RecordedEntry) state.createEntry(context.frame, entry, position, value);
		if (state.isTracking()) {
			if (position == 1) {
				if (recordParams) {
					labelEntry.setMessage(state, entry.getPrefix() + getParamText(getParamMap(context, instance, false), (StringBuilder) null));
				}
			} else if (position == 0) {
				if (!collectDetails && recordValues && context.key != null) {
					labelEntry.setMessage(state, context.key);
				}
			} else if (extra != null) {
				if (recordParams && extra.getDetail() != null) {
					labelEntry.setMessage(state, entry.getPrefix() + extra.getDetail());
				} else if (!collectDetails && recordValues && extra.getText() != null) {
					labelEntry.setMessage(state, extra.getText());
				}
			}
		}
		state.addEntry(labelEntry, entry.getElapsed());
	}

	@Override
	protected void recordMetrics(Context context, Entry entry, Object value) {
		state.appendFrame(context.frame, entry);
		totalElapsed.addAndGet((int) entry.getNumber(4));
		callCount.addAndGet(entry.getElapsed());
	}

	/**
	 * Errors while attaching parameters are ignored so recording of the frame is not interrupted.
	 */
	@Override
	protected void attachValue(Context context) {
		try {
			Object result = getParamsFor(context, context.target);
			if (result != null) {
				state.closeFrame(context.frame, result);
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	@Override
	protected void recordPosition(int frameState, Context context, Object position) {
		state.recordSlot(context.frame, position, frameState);
	}

	/**
	 * Both counters are reset on every call, so each report covers only the period since the
	 * previous one. Example: 4 calls with 100 elapsed gives an average of 25. With no calls the
	 * average is Long.MIN_VALUE, which avoids a division by zero.
	 */
	public void fillStatistics(Statistics statistics, long[] values) {
		long callCount = this.callCount.getAndSet(0);
		long elapsed = totalElapsed.getAndSet(0);
		values[0] = callCount;
		if (callCount > 0) {
			values[1] = elapsed / callCount;
		} else {
			values[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public ObjectRecorder createLookup() {
		return new ObjectRecorder() {
			@Override
			public Handle record(Object instance, TrackedObject tracked) {
				// When disabled or not tracking, a fresh record is always returned and the stored
				// open event is ignored.
				if (!state.isEnabled() || !state.isTracking()) {
					return state.newRecord(formatObject(instance), instance);
				}
				ConnectionData data = connections.get(instance);
				if (data != null) {
					// Without connection history, the entry is consumed by its first lookup, so a
					// second lookup of the same instance falls through to a fresh record.
					if (!state.keepsConnections()) {
						connections.remove(instance);
					}
					ProbeFrame frame = data.openEvent;
					frame.attach(tracked);
					state.recordFrame(frame);
					return frame;
				} else {
					return state.newRecord(formatObject(instance), instance);
				}
			}
		};
	}

	@Override
	public void resetCache(boolean enabled, boolean fullReset, boolean shuttingDown) {
		// The special-event state is cleared only when enabled is true, and only under the
		// clearOnDisable / clearOnEnable conditions. The superclass reset always runs afterwards.
		if ((enabled && !clearOnDisable) || (enabled && shuttingDown && !clearOnEnable)) {
			synchronized (specialEvents) {
				specialEvents.clear();
			}
			for (ConnectionData data : connections.values()) {
				data.specialRecorded = false;
			}
		}
		super.resetCache(enabled, fullReset, shuttingDown);
	}

	@Override
	public RecordingSink.RecordingListener createProcessor(ProbeInput input, SourceInfo sourceInfo, ProbeContext context, int version) throws IOException {
		ConnectionPoolProbeReader reader = new ConnectionPoolProbeReader();
		reader.read(input, sourceInfo, context, version);
		return reader;
	}

	@Override
	public void writeRecords(byte[] bb, FrameListener output, ProbeSettings settings, DataOutputStream out, RecordWriter<Record> callGraphWriter, long timestamp) throws IOException {
		ColumnSpec prof = (ColumnSpec) settings.getColumns().get(0);
		StackWriter.writeHeader(prof, out);
		// A connection with a specialEvent is reported once that event is old enough. Otherwise it
		// is reported only if specialRecorded is set, its open event is old enough, and the
		// instance is no longer tracked.
		for (Map.Entry<Object, ConnectionData> entry : connections.entrySet()) {
			ConnectionData data = entry.getValue();
			ProbeFrame event = data.specialEvent;
			if (event != null) {
				if ((timestamp - event.getTime()) >= unclosedCutoff) {
					writeRecord(bb, output, prof, out, callGraphWriter, timestamp, data, event, UNCLOSED_KIND);
				}
			} else {
				event = data.openEvent;
				if (data.specialRecorded && event != null && (timestamp - event.getTime()) >= unclosedCutoff) {
					if (state.findTracked(entry.getKey()) == null) {
						writeRecord(bb, output, prof, out, callGraphWriter, timestamp, data, event, UNCLOSED_KIND);
					}
				}
			}
		}
		// specialEvents is filled by the removal listener, so it is read only after cleanUp has
		// run.
		connections.cleanUp();
		synchronized (specialEvents) {
			for (ConnectionData data : specialEvents) {
				writeRecord(bb, output, prof, out, callGraphWriter, timestamp, data, data.openEvent, SPECIAL_KIND);
			}
		}
		// Each record is preceded by true; false ends the list.
		out.writeBoolean(false);
	}

	/**
	 * Writes one record with the event's age and the connection class name, then notifies the
	 * listener if one is given.
	 */
	private static void writeRecord(byte[] bb, FrameListener output, ColumnSpec prof, DataOutputStream out, RecordWriter<Record> callGraphWriter, long timestamp, ConnectionData data, ProbeFrame event, int kind) throws IOException {
		out.writeBoolean(true);
		event.writeTo(kind, timestamp - event.getTime(), new Object[] { data.className }, out, bb, prof, callGraphWriter);
		if (output != null) {
			output.onFrame(event);
		}
	}

	/**
	 * Per-connection state kept in the cache. specialRecorded is set from keepsConnections when
	 * the entry is created, and cleared in resetCache.
	 */
	private static class ConnectionData {
		private ProbeFrame openEvent;
		private ProbeFrame specialEvent;
		private boolean specialRecorded;
		private String className;

		/**
		 * When the last flag is set, specialEvent is the same frame as openEvent.
		 */
		public ConnectionData(ProbeFrame openEvent, String className, boolean specialRecorded, boolean specialEvent) {
			this.openEvent = openEvent;
			this.className = className;
			this.specialRecorded = specialRecorded;
			if (specialEvent) {
				this.specialEvent = openEvent;
			}
		}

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
