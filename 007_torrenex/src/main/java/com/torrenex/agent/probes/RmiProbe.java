/*
 * Instruments the JDK's RMI runtime to time remote calls on both sides and to pass marker data
 * over reusable TCP connections. openScope hooks StreamRemoteCall, UnicastRef.invoke,
 * UnicastServerRef.dispatch and TCPConnection. The handlers share a per-thread stack: a client
 * call pushes a CallContext in onCallStart, a server dispatch pushes a CallRecord in onServerCall,
 * and the other handlers act only when the matching type is on top. On the client, the call's
 * streams are swapped for Torrenex wrappers and onWriteHeader writes a call-site header. On the
 * server, onReadSplit reads the peer's splitting object to name the call, and the listener opens
 * the span. configure copies the RmiConfig switches that decide whether spans are made.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.errors.ProbeException;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.collections.ObjectStack;
import com.torrenex.agent.core.util.reflect.FieldRef;
import com.torrenex.agent.core.util.reflect.Reflection;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.Remote;

import com.torrenex.agent.base.core.settings.grpc.AddressMode;
import com.torrenex.agent.base.core.settings.grpc.TransportSettings;

import sun.rmi.transport.Connection;
import sun.rmi.transport.TorrenexConnectionInputStream;
import sun.rmi.transport.TorrenexConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiProbe extends AbstractInterceptor implements TransportSettings {
	/**
	 * An instance made with the no-argument constructor passes this unchanged to every stream
	 * wrapper it builds.
	 */
	private final static int DEFAULT_BUFFER_SIZE = -24;
	public final static int MAGIC = -259487595;
	/** Constants. */
	private final static int ZERO = 0, ONE = 1;
	/** The StreamRemoteCall class name. */
	private static final String STREAM_REMOTE_CALL_CLASS = "sun/rmi/transport/StreamRemoteCall";
	/** The UnicastRef class name. */
	public static final String UNICAST_REF_CLASS = "sun/rmi/server/UnicastRef";
	private static final String UNICAST_SERVER_REF_CLASS = "sun/rmi/server/UnicastServerRef";
	private static final String TCP_CONNECTION_CLASS = "sun/rmi/transport/tcp/TCPConnection";
	/** Marker method name. */
	public static final String INVOKE_METHOD = "invoke";
	/** Cached reflective field accessors. */
	private static volatile TcpFields tcpCache;
	/**
	 * Shared by all instances and threads; volatile so a cache filled by one thread is visible to
	 * the others.
	 */
	private static volatile StreamFields streamCache;
	/**
	 * Per-thread probe state: the call stack shared by the client and server handlers, and the
	 * StreamFields that onReadSplit stores after its first lookup.
	 */
	public static class ThreadState extends AbstractInterceptor.BaseContext {
		/** The call stack. */
		ObjectStack<Object> callStack = new ObjectStack<Object>();
		StreamFields streamFields;
		public ThreadState(AbstractInterceptor interceptor) {
			super(interceptor);
		}
	}
	/** Whether we are recording client calls. */
	private boolean recordClient = false;
	/** Whether we are recording server calls. */
	private boolean recordServer = false;
	/** Whether or not to insert splitting objects. */
	private int split = ONE;
	/** Thread local state management. */
	private final ThreadLocal<ThreadState> threadStates = new ThreadLocal<ThreadState>() {
		// Each thread gets its own ThreadState on its first threadState() call, bound to this
		// probe instance.
		protected ThreadState createState() {
			return new ThreadState(RmiProbe.this);
		}
		@Override
		protected ThreadState initialValue() {
			return createState();
		}
	};
	
	/**
	 * Receives server-call enter and exit events; the no-argument constructor uses
	 * RmiCallListener, which opens and closes server spans.
	 */
	private final CallListener listener;
	private final int bufferSize;
	
	public RmiProbe() {
		listener = new RmiCallListener();
		bufferSize = DEFAULT_BUFFER_SIZE;
	}

	/**
	 * Lets a caller supply its own listener and buffer size in place of RmiCallListener and the
	 * default size.
	 */
	public RmiProbe(CallListener listener, int bufferSize) {
		this.listener = listener;
		this.bufferSize = bufferSize;
	}

	@Override
	public InterceptionMethod[] openScope() {
		// Each hook names a JDK method by its internal class name, method name and JVM descriptor,
		// and gives the handler name in withMethod.
		return new InterceptionMethod[] {
			// Intercept StreamRemoteCall.<init>(Connection, ObjID, int, long)
			new BytecodeHook(STREAM_REMOTE_CALL_CLASS, "<init>", "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V", 6144).
					withMethod("init").
					withArgs(ZERO, 2), 
			
			// Intercept StreamRemoteCall.getOutputStream(boolean)
			new BytecodeHook(STREAM_REMOTE_CALL_CLASS, "getOutputStream", "(Z)Ljava/io/ObjectOutput;", 6144).
					withMethod("getOutputStream").
					withArgs(new int[]{ZERO}), 
	
			// Intercept StreamRemoteCall.getInputStream()
			new BytecodeHook(STREAM_REMOTE_CALL_CLASS, "getInputStream", "()Ljava/io/ObjectInput;", 6144).
					withMethod("getInputStream"), 
	
			// Intercept StreamRemoteCall.releaseInputStream()
			new BytecodeHook(STREAM_REMOTE_CALL_CLASS, "releaseInputStream", "()V", 6146).
					withMethod("releaseInputStream"),
					
			// Intercept StreamRemoteCall.executeCall()
			new BytecodeHook(STREAM_REMOTE_CALL_CLASS, "executeCall", "()V", 6144).
					withMethod("executeCall"), 
  
			// Intercept UnicastRef.invoke(Remote, Method, Object[], long)
			new BytecodeHook(UNICAST_REF_CLASS, INVOKE_METHOD, "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;", 16642).
					withMethod(INVOKE_METHOD).
					withArgs(ZERO, ONE), 
			
			// Intercept UnicastServerRef.dispatch(Remote, RemoteCall)
			new BytecodeHook(UNICAST_SERVER_REF_CLASS, "dispatch", "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V", 16640).
					withMethod("dispatch").
					withArgs(ZERO, ONE), 
			new BytecodeHook(TCP_CONNECTION_CLASS, "getInputStream", "()Ljava/io/InputStream;", 6144).
					withMethod("tcpGetInputStream"),
			new BytecodeHook(UNICAST_SERVER_REF_CLASS, "logCall", "(Ljava/rmi/Remote;Ljava/lang/Object;)V", 6144).
					withMethod("logCall").
					withArgs(new int[]{ONE}),
			new BytecodeHook(UNICAST_SERVER_REF_CLASS, "logCallException", "(Ljava/lang/Throwable;)V", 6144).
					withMethod("logCallException").
					withArgs(new int[]{ZERO})
		};
	}
	
	@Override
	public MetricBuilder getConfig() {
		// Series 0 is client calls and series 1 is server calls, in the order passed to
		// setSeriesNames; each int array ties a histogram or timer to one series.
		ChartDescriptor rmi = (ChartDescriptor)MetricBuilder.create("RMI").
				setEnabled(true).
				setVisible(true).
				setPersistent(true);
		
		rmi.addHistogram("Client Calls", new int[]{0}, "cc", true);
		rmi.addHistogram("Server Calls", new int[]{1}, "sc", true);
		
		rmi.addTimer("Average Client Call Duration", new int[]{0}, "cd", false);
		rmi.addTimer("Average Server Call Duration", new int[]{1}, "sd", false);
		
		rmi.setSeriesNames(new String[]{"Client Call", "Server Call"});
		
		rmi.setSorted(true);
		
		return rmi;
	}
	
	/**
	 * Only a server CallRecord on top of the stack takes the error. During a client call, for a
	 * record not marked as a server call, or with an empty stack, the error is dropped. The record
	 * goes to the listener in onCallFinish.
	 */
	public void onError(Class<?> cls, Object owner, Throwable error) {
		ObjectStack<Object> callStack = threadState().callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.peek();
			if (top instanceof CallRecord) {
				CallRecord r = (CallRecord)top;
				if (r.serverCall) {
					r.error = error;
				}
			}
		}
	}
	
	/**
	 * Stores the dispatched Method on the current server record, and onReadSplit calls the
	 * listener only once it is set; arguments that are not a Method are ignored.
	 */
	public void onMethodArgument(Class<?> cls, Object instance, Object arg) {
		if (arg instanceof Method) {
			ObjectStack<Object> callStack = threadState().callStack;
			if (!callStack.isEmpty()) {
				Object top = callStack.peek();
				if (top instanceof CallRecord) {
					CallRecord r = (CallRecord)top;
					if (r.serverCall) {
						r.method = (Method)arg;
					}
				}
			}
		}
	}
	
	public ThreadState threadState() {
		return threadStates.get();
	}
	
	/**
	 * Acts only on an object whose class is exactly TCPConnection, whose fields resolved and which
	 * is reusable. If the connection has no input stream yet, a BufferedInputStream over the
	 * socket is built. A stream that is not already a PushbackInputStream is wrapped and written
	 * back into the field, so repeated calls wrap only once.
	 */
	public void ensurePushback(Class<?> cls, Object connObj) throws IOException {
		TcpFields fields = tcpFields(connObj);
		if (fields != null) {
			TCPConnection conn = (TCPConnection)connObj;
			if (conn.isReusable()) {
				InputStream in = (InputStream)fields.inField.get(connObj);
				if (in == null) {
					Socket socket = (Socket)fields.socketField.get(connObj);
					in = new BufferedInputStream(socket.getInputStream());
				}
				if (!(in instanceof PushbackInputStream)) {
					// no pushback enabled, hook it up
					PushbackInputStream pin = new PushbackInputStream(in);
					fields.inField.set(connObj, pin);
				}
			}
		}
	}
	
	public void onCallStart(Class<?> cls, Object owner, Object interfaceObj, Method method) {
		// Record the single remote interface implemented by the stub class
		Class<?> ifcClass = interfaceObj.getClass();
		// The interface lookup runs only when assignClassId returns true for the stub class under
		// id 10.
		if (engine.getStats().assignClassId(ifcClass, ONE * 10)) {
			Class<?> matchingIfc = null;
			int matchingIfcs = 0;
			for (Class<?> ifc : ifcClass.getInterfaces()) {
				if (!ifc.getName().equals(Remote.class.getName())) {
					++matchingIfcs;
					matchingIfc = ifc;
				}
			}
			// Example: a stub implementing Remote and pkg.Account counts one interface and
			// registers pkg.Account; a stub implementing two application interfaces counts two and
			// registers nothing.
			if (matchingIfcs == 1) {
				// We could correctly identify the interface, record it
				engine.getStats().registerMethod(ifcClass, ifcClass.getName(), matchingIfc.getName(), ONE * 10);
			}
		}
		
		// A CallContext is pushed even with no span, so onCallEnd has an entry to pop; the span
		// stays null when the engine is inactive or client recording is off.
		CallContext context = new CallContext();
		if (engine.isActive() && recordClient) {
			// The name is the client prefix followed by describeMethod, e.g. the prefix plus
			// "pkg.Account.balance".
			context.span = new RmiSpan(engine, scriptProbe.prefixFor(ZERO) + describeMethod(method));
		}
		threadState().callStack.push(context);
	}

	/**
	 * Pops whatever is on top. For a CallContext, the hook is flushed if onWriteHeader set a
	 * reference, and its span, possibly null, goes to enterProbe. Any other popped object is
	 * discarded.
	 */
	public void onCallEnd(Class<?> cls) {
		ThreadState s = threadState();
		ObjectStack<Object> callStack = s.callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.pop();
			if (top instanceof CallContext) {
				CallContext c = (CallContext)top;
				if (c.reference != null) {
					s.hook.flush();
				}
				enterProbe(s.hook, c.span);
			}
		}
	}
	
	/**
	 * Pushes a CallRecord for every dispatch so that onCallFinish stays balanced. The record is
	 * marked as a server call only when the input stream is a TorrenexConnectionInputStream and
	 * handleNextCall completes. An IOException leaves serverCall false, so onError,
	 * onMethodArgument and onReadSplit skip the record.
	 */
	public void onServerCall(Class<?> cls, Object owner, Object dispatchObj, Object remoteCallObj) {
		engine.getStats().assignClassId(dispatchObj.getClass(), ONE * 11);
		CallRecord record = new CallRecord();
		if (remoteCallObj instanceof StreamRemoteCall) {
			StreamRemoteCall call = (StreamRemoteCall)remoteCallObj;
			try {
				ObjectInput in = call.getInputStream();
				if (in instanceof TorrenexConnectionInputStream) {
					// read a single call
					TorrenexConnectionInputStream pin = (TorrenexConnectionInputStream)in;
					pin.handleNextCall();
					record.serverCall = true;
				}
			}
			catch (IOException e) {
				// Ignore
			}
		}
		threadState().callStack.push(record);
	}
	
	/**
	 * onExit runs for every popped CallRecord, including ones not marked as server calls. A
	 * non-zero name id from onReadSplit is then passed to tagObject with null.
	 */
	public void onCallFinish(Class<?> cls) {
		ThreadState s = threadState();
		ObjectStack<Object> callStack = s.callStack;
		if (!callStack.isEmpty()) {
			Object o = callStack.pop();
			if (o instanceof CallRecord) {
				CallRecord c = (CallRecord)o;
				listener.onExit(s.hook, c);
				if (c.nameId != 0) {
					s.hook.tagObject(c.nameId, null);
				}
			}
		}
	}
	
	@Override
	protected boolean shouldTrace(int depth) {
		return depth == ZERO;
	}
	
	/**
	 * Remote addresses name the server calls whose origin is not an agent.
	 */
	@Override
	public boolean isRemoteAddressEnabled() {
		return recordServer;
	}

	/**
	 * Split mode 1 names the remote host only, the others host and port.
	 */
	@Override
	public AddressMode getAddressMode() {
		return split == ONE ? AddressMode.IP : AddressMode.IP_PORT;
	}

	public int getSplit() {
		return split;
	}
	
	/**
	 * Reads and then clears the top CallContext's reusable flag, so it returns true at most once
	 * per client call, and only while the probe is active. It returns false with an empty stack or
	 * a server record on top.
	 */
	public boolean shouldMarkCall() {
		boolean result = false;
		ObjectStack<Object> callStack = threadState().callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.peek();
			if (top instanceof CallContext) {
				CallContext ctx = (CallContext)top;
				result = ctx.reusable && isActive();
				ctx.reusable = false;
			}
		}
		return result;
	}
	
	/**
	 * Records the connection on the current client context; reusable becomes true only for an
	 * executeResult of -1, and any other value clears it.
	 */
	public void onConnection(Class<?> cls, Object call, Connection conn, int executeResult) {
		ObjectStack<Object> callStack = threadState().callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.peek();
			if (top instanceof CallContext) {
				CallContext ctx = (CallContext)top;
				ctx.connection = conn;
				ctx.reusable = executeResult == -1;
			}
		}
	}
	
	/**
	 * Installs a TorrenexConnectionOutputStream only under three conditions: the call is exactly a
	 * StreamRemoteCall with resolved fields, its connection is a reusable TCPConnection, and its
	 * output field is still null. An existing stream is never replaced.
	 */
	public void wrapOutput(Class<?> cls, Object call, boolean resultStream) throws IOException {
		TorrenexConnectionOutputStream pout;
		Connection conn;
		StreamFields fields = streamFields(call);
		if (fields != null && (conn = connectionOf(fields, call)) != null && (DataOutput)fields.outField.get(call) == null) {
			// no processing data output stream, hook it
			pout = new TorrenexConnectionOutputStream(this, conn, resultStream, bufferSize);
			fields.outField.set(call, pout);
		}
	}
	
	/**
	 * Returns the connection only when its class is exactly TCPConnection and it reports itself
	 * reusable. Any other connection, including null, gives null, and the callers then skip
	 * wrapping.
	 */
	private Connection connectionOf(StreamFields fields, Object instance) {
		Connection conn = (Connection)fields.connField.get(instance);
		TcpFields tcpFields = tcpFields(conn);
		if (tcpFields != null) {
			// could be TCP connection
			if (conn.isReusable()) {
				// only if reusable
				return conn;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same preconditions as wrapOutput, but for the call's input field.
	 */
	public void wrapInput(Class<?> cls, Object call) throws IOException {
		TorrenexConnectionInputStream pin;
		Connection conn;
		StreamFields fields = streamFields(call);
		if (fields != null && (conn = connectionOf(fields, call)) != null && (DataInput)fields.inField.get(call) == null) {
			// no processing data input stream, hook it
			pin = new TorrenexConnectionInputStream(conn, this, bufferSize);
			fields.inField.set(call, pin);
		}
	}
	
	/**
	 * Acts only for a server CallRecord. The StreamFields lookup result is stored in the
	 * ThreadState, but a null result is looked up again on the next call because of the null
	 * check.
	 */
	public void onReadSplit(Class<?> cls, Object owner) throws IOException {
		ThreadState s = threadState();
		ObjectStack<Object> callStack = s.callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.peek();
			if (top instanceof CallRecord) {
				CallRecord record = (CallRecord)top;
				if (record.serverCall) {
					StreamFields fields = s.streamFields;
					if (fields == null) {
						fields = streamFields(owner);
						s.streamFields = fields;
					}
					if (fields != null) {
						ObjectInput in = (ObjectInput)fields.inField.get(owner);
						if (in instanceof TorrenexConnectionInputStream) {
							TorrenexConnectionInputStream pin = (TorrenexConnectionInputStream)in;
							// A splitting object is read on every call, but the name id is taken
							// only while nameId is still 0. A String maps by name, and a
							// ReferenceId maps by class only while active; any other type leaves
							// nameId at 0.
							Object split = pin.readSplitting(); 
							if (record.nameId == 0) {
								if (split instanceof String) {
									record.nameId = s.hook.idOfName((String)split);
								}
								else if (split instanceof ReferenceId) {
									if (isActive()) {
										record.nameId = s.hook.idOfClass((ReferenceId)split);
									}
								}
							}
							// The listener's onEnter waits until onMethodArgument has set the
							// method; without it, no server span is created.
							if (record.method != null) {
								listener.onEnter(s.hook, record);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For a client call whose output is the Torrenex wrapper, writes the call-site header and
	 * keeps the result as a TimedReference on the context, which makes onCallEnd flush the hook. A
	 * failed write surfaces as a MarshalException wrapped in a ProbeException.
	 */
	public void onWriteHeader(Class<?> cls, StreamRemoteCall call) throws IOException, ProbeException {
		ThreadState s = threadState();
		ObjectStack<Object> callStack = s.callStack;
		if (!callStack.isEmpty()) {
			Object top = callStack.peek();
			if (top instanceof CallContext) {
				ObjectOutput out = call.getOutputStream();
				if (out instanceof TorrenexConnectionOutputStream) {
					TorrenexConnectionOutputStream pout = (TorrenexConnectionOutputStream)out;
					try {
						((CallContext)top).reference = new ProbeControl.TimedReference(pout.writeAndEnterCallSite(s.hook));
					}
					catch (IOException e) {
						throw new ProbeException(new MarshalException("Error sending header", e));
					}
				}
			}
		}
	}
	
	/**
	 * Example: a method bar declared in pkg.Foo gives "pkg.Foo.bar"; the declaring class is used,
	 * not the stub's class.
	 */
	private String describeMethod(Method method) {
		return method.getDeclaringClass().getName() + "." + method.getName();
	}

	/** Returns the cached StreamRemoteCall accessors if the object is a StreamRemoteCall and they resolved. */
	private StreamFields streamFields(Object instance) {
		// Matches the exact class only, so a subclass of StreamRemoteCall gives null. The
		// accessors are cached even when unresolved, and available false then makes every later
		// lookup return null without repeating the reflection.
		if (instance != null && instance.getClass().equals(StreamRemoteCall.class)) {
			StreamFields fields = streamCache;
			if (fields == null) {
				fields = new StreamFields();
				streamCache = fields;
			}
			return fields.available ? fields : null;
		}
		return null;
	}

	/** Returns the cached TCPConnection accessors if the object is a TCPConnection and they resolved. */
	private TcpFields tcpFields(Object instance) {
		// The exact-class check and caching work as in streamFields.
		if (instance != null && instance.getClass().equals(TCPConnection.class)) {
			TcpFields fields = tcpCache;
			if (fields == null) {
				fields = new TcpFields();
				tcpCache = fields;
			}
			return fields.available ? fields : null;
		}
		return null;
	}

	@Override
	public void configure(ConfigurableProbe config, ProbeState ctx, boolean connectionInited) {
		super.configure(config, ctx, connectionInited);
		if (config instanceof RmiConfig) {
			RmiConfig c = (RmiConfig)config;
			recordClient = c.isRecordClient();
			recordServer = c.isRecordServer();
			split = c.getSplit();
		}
	}

	// Static classes used to access private/protected fields by reflection
	private static class StreamFields {
		final FieldRef inField = Reflection.fieldRef(StreamRemoteCall.class, "in");
		final FieldRef outField = Reflection.fieldRef(StreamRemoteCall.class, "out");
		final FieldRef connField = Reflection.fieldRef(StreamRemoteCall.class, "conn");
		/**
		 * False if any of the three fields was not found; every user then treats the call as one
		 * it cannot wrap.
		 */
		final boolean available = inField.field != null && outField.field != null && connField.field != null;
	}
	private static class TcpFields {
		final FieldRef inField = Reflection.fieldRef(TCPConnection.class, "in");
		final FieldRef socketField = Reflection.fieldRef(TCPConnection.class, "socket");
		final boolean available = inField.field != null && socketField.field != null;
	}
	private static class RmiSpan extends BaseEntry {
		/**
		 * Constructing a span already reports an exit event through ProbeControl.exitEvent, before
		 * it is ever passed to enterProbe.
		 */
		public RmiSpan(CalleeProbe calleeProbe, String name) {
			super(calleeProbe, name);
			ProbeControl.exitEvent(calleeProbe, this);
		}
		@Override
		public int getProbeId() {
			return -32;
		}
	}
	/**
	 * Server-side call state. serverCall gates the other handlers, method comes from
	 * onMethodArgument, nameId from onReadSplit, span from the listener and error from onError.
	 */
	public static class CallRecord {
		public boolean serverCall;
		public long nameId;
		public long timestamp;
		public Method method;
		public RmiSpan span;
		public Throwable error;
	}
	/**
	 * Client-side call state: connection and reusable come from onConnection, span from
	 * onCallStart and reference from onWriteHeader.
	 */
	static public class CallContext {
		Connection connection;
		boolean reusable;
		RmiSpan span;
		public ProbeControl.TimedReference reference;
	}
	public interface CallListener {
		void onEnter(InstrumentationHook hook, CallRecord record);
		void onExit(InstrumentationHook hook, CallRecord record);
	}
	/**
	 * Default listener. onEnter opens a span named with the server prefix only while the engine is
	 * active and server recording is on. onExit hands that span, possibly null, to enterProbe.
	 */
	public class RmiCallListener implements CallListener {
		@Override
		public void onEnter(InstrumentationHook hook, CallRecord record) {
			if (engine.isActive() && recordServer) {
				record.span = new RmiSpan(engine, scriptProbe.prefixFor(ONE) + describeMethod(record.method));
			}
		}
		@Override
		public void onExit(InstrumentationHook hook, CallRecord record) {
			enterProbe(hook, record.span);
		}
	}
}
