/*
 * Probe engine between an interceptor and a reflectively built CalleeBackend. It forwards call,
 * return and throw events to the interceptor with itself as engine. It turns payload and value
 * requests into CallFrame objects whose tracked value the backend finds or creates. Frame kinds
 * are chosen by an integer: 1 for call-side frames, 2 for return and object frames, and 10 plus a
 * label for labelled frames; marks on tracked values use 3 for exit and 10 plus an index
 * otherwise. A stack of released nodes and a weak class-to-supertype cache are kept alongside, and
 * HotspotRecorder settings are seeded from the interceptor's ChartDescriptor in the constructor.
 */
package com.torrenex.agent.cache;

import com.torrenex.agent.core.InstrumentationHook;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.probe2.ProbeNode;
import com.torrenex.agent.probe2.ThreadStack;
import com.torrenex.agent.probe3.AbstractProbe;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.payload.PayloadEntry;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.core.probe3.tracking.CallFrame;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.telemetry.data.ValueType;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CalleeProbe extends CalleeBase implements com.torrenex.agent.probe3.ProbeHandler {

	// Either the backend itself, when the backend type is a HotspotRecorder, or a separate
	// HotspotRecorder built for this probe.
	private HotspotRecorder settings;

	private CalleeBackend backend;

	// Changed only by configure; DISABLED makes isPassThrough return true.
	private ProbeState state = ProbeState.ENABLED;

	private boolean passThrough;

	private final ChartDescriptor config;

	// Integer.MAX_VALUE means no depth was given, and startNode then refuses to build payload
	// entries. The depth also serves as the order, so it feeds the generated callee class name.
	private int depth = Integer.MAX_VALUE;

	// values() returns this map itself, so callers share and can change it.
	private final Map attributes = new HashMap();

	private String name;

	// Nodes pushed by releaseNode and popped by currentNode, last in, first out.
	private final ThreadStack<ProbeNode> pending = new ThreadStack<ProbeNode>();

	// Caches supertype checks per thread; the WeakHashMap holds classes weakly, so cached entries
	// do not keep a class reachable.
	private final ThreadLocal<Map<Class, Map<String, Boolean>>> classCache = new ThreadLocal<Map<Class, Map<String, Boolean>>>() {

		protected Map<Class, Map<String, Boolean>> newCache() {
			return new WeakHashMap<Class, Map<String, Boolean>>();
		};

		@Override
		protected Map<Class, Map<String, Boolean>> initialValue() {
			return newCache();
		}

	};

	// Same as the four-argument form, but also sets passThrough, which makes isPassThrough true
	// regardless of state.
	public CalleeProbe(String name, Class<? extends CalleeBackend> type, ConfigProvider interceptor, int depth, boolean bool) {
		this(name, type, interceptor, depth);
		this.passThrough = bool;
	}

	public CalleeProbe(String name, Class<? extends CalleeBackend> type, ConfigProvider interceptor, int depth) {
		this(name, type, interceptor);
		this.depth = depth;
	}

	// Order matters here. config must be set before the backend is built because getConfig() is
	// passed to its constructor, and the backend must exist before settings can be taken from it.
	public CalleeProbe(String name, Class<? extends CalleeBackend> type, ConfigProvider interceptor) {
		super(interceptor);
		this.name = name;
		if (interceptor != null) {
			config = (ChartDescriptor) interceptor.getConfig();
			if (interceptor instanceof AbstractProbe) {
				((AbstractProbe) interceptor).setEngine(CalleeProbe.this);
			}
		} else {
			config = null;
		}
		try {
			// The backend type needs a public (ConfigProvider, ChartDescriptor, CalleeProbe)
			// constructor; any failure, including one thrown inside it, is rethrown wrapped in a
			// RuntimeException.
			backend = type.getConstructor(ConfigProvider.class, ChartDescriptor.class, CalleeProbe.class).newInstance(interceptor, getConfig(), CalleeProbe.this);
			if (interceptor != null && interceptor instanceof AbstractProbe) {
				((AbstractProbe) interceptor).attachBackend(backend);
			}
		} catch (Throwable cause) {
			throw new RuntimeException(cause);
		}
		if (HotspotRecorder.class.isAssignableFrom(type)) {
			settings = (HotspotRecorder) backend;
		} else {
			settings = new HotspotRecorder(interceptor, getConfig(), CalleeProbe.this);
		}
		// Without a descriptor the settings keep whatever defaults HotspotRecorder starts with.
		if (config != null) {
			settings.setRecordingOn(config.isExported());
			settings.setCollectTiming(config.isPinned());
			settings.setFrozen(config.isLocked());
		}
	}

	public String getName() {
		return name;
	}

	public ClassTypeRegistry getStats() {
		return backend.getStats();
	}

	public HotspotRecorder getSettings() {
		return settings;
	}

	public CalleeBackend getBackend() {
		return backend;
	}

	// UNCHANGED keeps the stored state, but it is still passed on, with the flush flag, to an
	// AbstractProbe interceptor.
	public void configure(ConfigurableProbe configurable, ProbeState newState, boolean flush) {
		if (newState != ProbeState.UNCHANGED) {
			state = newState;
		}
		if (interceptor instanceof AbstractProbe) {
			((AbstractProbe) interceptor).configure(configurable, newState, flush);
		}
	}

	// These three callbacks require a non-null interceptor that is an Interceptor, and pass this
	// probe as the engine.
	public void beforeCall(Object owner, Class clazz, String className, String methodName, String methodSignature, Object[] args) throws Throwable {
		((Interceptor) interceptor).beforeCall(this, owner, clazz, className, methodName, methodSignature, args);
	}

	public void onReturn(Class c, String className, String methodName, String methodSignature, Object result) throws Throwable {
		((Interceptor) interceptor).onReturn(CalleeProbe.this, c, className, methodName, methodSignature, result);
	}

	public void onThrow(Class c, String className, String methodName, String methodSignature, Throwable throwable) throws Throwable {
		((Interceptor) interceptor).onThrow(this, c, className, methodName, methodSignature, throwable);
	}

	public boolean accepts(String direction) {
		return true;
	}

	public ChartDescriptor getConfig() {
		return config;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isPassThrough() {
		return passThrough || state == ProbeState.DISABLED;
	}

	@Override
	public int getOrder() {
		return getDepth();
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public ProbeNode startNode(String key) {
		return startNode(key, null);
	}

	// The entry is passed to backend.finish before the caller receives it. A probe whose depth was
	// never set throws instead.
	public ProbeNode startNode(String key, Object includedValue) {
		if (depth == Integer.MAX_VALUE) {
			throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
		}
		PayloadEntry entry = new PayloadEntry(this, key, includedValue, depth);
		backend.finish(entry);
		return entry;
	}

	public void releaseNode(ProbeNode context) {
		pending.push(context);
	}

	// Pops, so each released node is returned once; an empty stack gives null.
	public ProbeNode currentNode() {
		if (pending.isEmpty()) {
			return null;
		} else {
			return pending.pop();
		}
	}

	public boolean isPayloadStackEmpty() {
		return pending.isEmpty();
	}

	public void endNode(ProbeNode context) {
		dispatch((InstrumentationHook) null, context);
	}

	public void dispatch(InstrumentationHook hook, ProbeNode context) {
		backend.dispatch(hook, (BaseEntry) context);
	}

	// Kind 1 asks the backend to create a missing tracked value, and kind 2 asks it to attach the
	// stack; labelled kinds from 10 up do neither. A null value leaves the frame without tracked
	// data.
	private CallFrame prepare(InstrumentationHook hook, int i, Object value) {
		CallFrame frame = createFrame(i);
		if (value != null) {
			frame.setValueData(find(hook, value, i == 1, i == 2));
		}
		return frame;
	}

	// Without a descriptor a plain CallFrame is used; otherwise Tracker builds one with the
	// descriptor's sorting and value type, and it is cast to CallFrame.
	private CallFrame createFrame(int i) {
		CallFrame frame;
		if (config == null) {
			frame = new CallFrame(i);
		} else {
			ValueType valueType = config.getValueType();
			frame = (CallFrame) Tracker.create(i, config.isSorted(), valueType, true);
		}
		return frame;
	}

	private CallFrame startWith(InstrumentationHook hook, int i, BaseEntry parent, Object value) {
		return prepare(hook, i, value).setParent(parent);
	}

	public Arguments startCall(InstrumentationHook hook, ProbeNode parent, Object includedValue) {
		return startWith(hook, 1, (BaseEntry) parent, includedValue);
	}

	public Arguments startReturn(InstrumentationHook hook, ProbeNode parent, Object includedValue) {
		return startWith(hook, 2, (BaseEntry) parent, includedValue);
	}

	// The frame kind is 10 plus the label, so label 0 gives kind 10 and label 3 gives kind 13.
	public Arguments startCallAt(InstrumentationHook hook, ProbeNode parent, int label, Object includedValue) {
		return startWith(hook, 10 + label, (BaseEntry) parent, includedValue);
	}

	public Arguments startNamed(InstrumentationHook hook, String payload, Object includedValue) {
		return prepare(hook, 1, includedValue).open(this, payload);
	}

	// Delegates with size 0, so the tracked value's size is reset to 0.
	public Arguments startNamedWithArgs(InstrumentationHook hook, String payload, Object source, Object[] metadata) {
		return startIndexedIn(hook, payload, source, 0, metadata);
	}

	// These convenience forms pass a null hook to the hooked variants.
	public Arguments enter(ProbeNode parent, Object includedValue) {
		return startCall(null, parent, includedValue);
	}

	public Arguments exit(ProbeNode parent, Object includedValue) {
		return startReturn(null, parent, includedValue);
	}

	public Arguments enterAt(ProbeNode parent, int label, Object includedValue) {
		return startCallAt(null, parent, label, includedValue);
	}

	public Arguments record(String payload, Object includedValue) {
		return startNamed(null, payload, includedValue);
	}

	public Arguments record(String payload, Object source, Object[] metadata) {
		return startNamedWithArgs(null, payload, source, metadata);
	}

	// Opens a kind-1 frame named by payload with no tracked value at all.
	public Arguments startRoot(String payload) {
		return prepare(null, 1, null).open(this, payload);
	}

	public Arguments startIndexed(String payload, Object source, int size, Object[] metadata) {
		return startIndexedIn(null, payload, source, size, metadata);
	}

	// The source's tracked value is created if missing, without stack attachment, and its size and
	// arguments are overwritten on every call. When the backend still returns null, the frame
	// opens without value data.
	public Arguments startIndexedIn(InstrumentationHook hook, String payload, Object source, int size, Object[] metadata) {
		CallFrame frame = createFrame(1);
		if (source != null) {
			TrackedValue method = find(hook, source, true, false);
			if (method != null) {
				frame.setValueData(method);
				method.setSize(size);
				method.setArguments(metadata);
			}
		}
		return frame.open(this, payload);
	}

	public Arguments startObject(Object key) {
		return startObjectIn((InstrumentationHook) null, key);
	}

	// This is a kind-2 lookup that attaches the stack but never creates. When a value is found,
	// the frame opens with the tracked value's own value instead of a name.
	public Arguments startObjectIn(InstrumentationHook hook, Object key) {
		CallFrame frame = createFrame(2);
		TrackedValue method = find(hook, key, false, true);
		if (method != null) {
			frame.setValueData(method);
			frame.openWithValue(this, method.getValue());
		} else {
			frame.open(this, null);
		}
		return frame;
	}

	// data must be non-null, since its value is read to open the frame.
	public Arguments startFromData(TrackedValue data) {
		CallFrame frame = createFrame(2);
		frame.setValueData(data);
		frame.openWithValue(this, data.getValue());
		return frame;
	}

	public Arguments recordOnce(String mode, Object handle) {
		return startLabeled(null, mode, handle);
	}

	public Arguments record(String origin, int label, Object handle) {
		return startLabeledAt(null, origin, label, handle);
	}

	public Arguments startLabeled(InstrumentationHook hook, String methodName, Object keyValue) {
		return prepare(hook, 2, keyValue).open(this, methodName);
	}

	public Arguments startLabeledAt(InstrumentationHook hook, String methodName, int label, Object keyValue) {
		return prepare(hook, 10 + label, keyValue).open(this, methodName);
	}

	// All three find flags are false, so nothing is created; an untracked object is silently
	// ignored.
	public void markExit(InstrumentationHook hook, Object object) {
		TrackedValue method = find(hook, object, false, false, false);
		if (method != null) {
			method.mark(3);
		}
	}

	public void markAt(Object object, int markerId) {
		markAt(null, object, markerId);
	}

	// The marker is offset by 10, so markerId 2 marks the value with 12.
	public void markAt(InstrumentationHook hook, Object object, int markerId) {
		TrackedValue method = find(hook, object, false, false, false);
		if (method != null) {
			method.mark(markerId + 10);
		}
	}

	public String describe(Object object) {
		return describe((InstrumentationHook) null, object);
	}

	// Returns the tracked value's toString, or null when the object is null, untracked, or its
	// tracked value is null.
	public String describe(InstrumentationHook hook, Object object) {
		if (object != null) {
			TrackedValue data = find(hook, object, false, false, false);
			if (data != null && data.getValue() != null) {
				Object o = data.getValue();
				return o != null ? o.toString() : null;
			}
		}
		return null;
	}

	public Object invokeProbe(Object object, int idx, boolean create) {
		return getValueAt(null, object, idx, create);
	}

	// idx -1 or lower marks with 3 and idx 0 marks with 10. The create flag goes in as the last
	// find flag, where markAt always passes false.
	public Object getValueAt(InstrumentationHook hook, Object object, int idx, boolean create) {
		if (object != null) {
			TrackedValue entry = find(hook, object, false, false, create);
			if (entry != null) {
				int marker = idx > -1 ? (idx + 10) : 3;
				entry.mark(marker);
				return entry.getValue();
			}
		}
		return null;
	}

	// Attaches with marker 1.
	public void accept(Arguments args) {
		attachTo(args, 1);
	}

	public void attachTo(Arguments args, int marker) {
		backend.attachTo((CallFrame) args, marker);
	}

	// Results, including false ones, are cached per thread, class and supertype name. A hierarchy
	// is therefore walked only on the first query for that pair while the class stays in the weak
	// map.
	public boolean accepts(Class c, String supertype) {
		Map cache = (Map) classCache.get();
		Map supertypeCache = (Map) cache.get(c);
		if (supertypeCache == null) {
			supertypeCache = new HashMap();
			cache.put(c, supertypeCache);
		}
		Boolean result = (Boolean) supertypeCache.get(supertype);
		if (result == null) {
			result = hasSupertype(c, supertype);
			supertypeCache.put(supertype, result);
		}
		return result;
	}

	// A null methodName or semantics throws NullPointerException.
	public boolean matches(String methodName, String semantics, String candidateMethodName, String candidateSemantics) {
		return methodName.equals(candidateMethodName) && semantics.equals(candidateSemantics);
	}

	// isActive and isEnabled both report the backend's isEnabled.
	public boolean isActive() {
		return backend.isEnabled();
	}

	public boolean isEnabled() {
		return backend.isEnabled();
	}

	// Interfaces are checked depth-first, including superinterfaces, before the superclass chain
	// is walked. The class's own name is never compared, so a class is not its own supertype.
	// Example: ArrayList and "java.util.Collection" gives TRUE through List.
	private static Boolean hasSupertype(Class c, String s) {
		for (Class i : c.getInterfaces()) {
			if (i.getName().equals(s) || hasSupertype(i, s)) {
				return Boolean.TRUE;
			}
		}
		Class superClass = c.getSuperclass();
		if (superClass == null) {
			return Boolean.FALSE;
		} else {
			return superClass.getName().equals(s) ? Boolean.TRUE : hasSupertype(superClass, s);
		}
	}

	@Override
	public InterceptionMethod[] getMetaData() {
		return interceptor instanceof Interceptor ? ((Interceptor) interceptor).openScope() : null;
	}

	public Map values() {
		return attributes;
	}

	// The methods below delegate directly to the backend.
	public TrackedValue lookup(Object owner, Object key) {
		return backend.lookup(owner, key);
	}

	public void release(Object instance) {
		backend.release(instance);
	}

	public void record(BaseEntry entry) {
		backend.record(entry);
	}

	public boolean isReady() {
		return backend.isReady();
	}

	public ProbeState getState() {
		return state;
	}

	// The public form always passes true as the last flag to the backend.
	public TrackedValue find(InstrumentationHook hook, Object object, boolean create, boolean attachStack) {
		return find(hook, object, create, attachStack, true);
	}

	private TrackedValue find(InstrumentationHook hook, Object object, boolean create, boolean attachStack, boolean attach) {
		return backend.findInternal(hook, object, create, attachStack, attach);
	}
}
