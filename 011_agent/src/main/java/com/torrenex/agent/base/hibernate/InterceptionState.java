package com.torrenex.agent.base.hibernate;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.NodeData;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe2.AbstractProbe2;
import com.torrenex.agent.base.probe2.ProbeRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state that the persistence probe's interceptors share (the JDBC probe and the ORM interceptors of one
 * registry get the same instance): per thread, the query or entity action whose statements are being
 * executed, the nodes that entities were touched at, and the actions that the next commit records. A
 * finished query or action is recorded as a hotspot of the persistence probe, the node its entities belong
 * to holding it as a child.
 */
public class InterceptionState extends AbstractProbe2 {

	/**
	 * Whether query strings are described with their parameters.
	 */
	public static final boolean DEFAULT_MODE = false;

	private final boolean profiling;
	private final ThreadLocal<SessionState> sessions = PlatformSupport.getPlatformHelper().createThreadLocal(SessionState::new);
	final Tracker tracker = new Tracker();

	/**
	 * @param profiling true for the profiler's probe registry, false for the transaction probes
	 */
	public InterceptionState(boolean profiling) {
		this.profiling = profiling;
	}

	public boolean isEnabled() {
		return enabled && contextImpl != null && contextImpl.isActive();
	}

	public boolean isActive() {
		return isEnabled();
	}

	public SessionState currentSession() {
		return sessions.get();
	}

	/**
	 * Binds a pending result that was kept on a query object to this probe again.
	 */
	public void bind(PendingResult pending) {
		pending.setAttachedValue(contextImpl);
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor d = ProbeDescriptor.create("Persistence").setHotspot(true).setCached(true).setLegacy(true);
		d.setSampled(profiling);
		d.addKeys(new String[] {"Query", "Native query", "Criteria query", "Flush", "Statement", "Entity delete",
				"Entity insert", "Entity update", "Collection remove", "Collection update"});
		return d;
	}

	/**
	 * One pending query or entity action: kind is the key index of getMetaData, parent the node its
	 * entity belongs to.
	 */
	public static class PendingResult extends MetricsNode {
		public final int kind;
		public final NodeData parent;

		public PendingResult(InterceptionState state, String description, int kind, NodeData parent) {
			super(ProbeRegistry.getDescriptor((Object) description));
			this.kind = kind;
			this.parent = parent;
		}

		@Override
		public int getTypeCode() {
			return -14;
		}

		/**
		 * Starts timing the action.
		 */
		public void activate() {
			ThreadContext.markNanoTime(this);
		}

		public void resume() {
			ThreadContext.markNanoTime(this);
		}
	}

	public static class QueryState {
		public PendingResult pendingResult;
		/**
		 * Whether the pending query may be handed over to the result object that it produces.
		 */
		public boolean bindPending;
		public boolean restored;

		public void reset() {
			pendingResult = null;
			restored = false;
		}
	}

	public static class StateFlags {
		public boolean collecting;
		public boolean tracking;

		public void update(boolean collecting, boolean tracking) {
			this.collecting = collecting;
			this.tracking = tracking;
		}
	}

	/**
	 * Keeps the keys whose actions were tracked while flushing was not suppressed.
	 */
	public static class FlushSuppressor {
		public boolean suppressed;
		final Map<Object, PendingResult> tracked = new HashMap<Object, PendingResult>();

		public void track(Object key, PendingResult action) {
			if (action != null) {
				tracked.put(key, action);
			}
		}
	}

	/**
	 * Ends the unit of work: the session's entity actions are recorded and its bindings dropped.
	 */
	public class Commit {
		private final SessionState session;

		Commit(SessionState session) {
			this.session = session;
		}

		/**
		 * @param discard whether the actions are dropped unrecorded (a rollback)
		 * @param keepBindings whether the entities keep their nodes
		 */
		public void complete(boolean discard, boolean keepBindings) {
			List<MetricsNode> actions = new ArrayList<MetricsNode>(session.actionsByObject.values());
			for (PendingResult action : session.flushSuppressor.tracked.values()) {
				if (!actions.contains(action)) {
					actions.add(action);
				}
			}
			session.actionsByObject.clear();
			session.flushSuppressor.tracked.clear();
			if (!keepBindings) {
				session.nodesByObject.clear();
			}
			if (!discard) {
				for (MetricsNode action : actions) {
					tracker.record((PendingResult) action);
				}
			}
		}
	}

	public class SessionState {
		public final QueryState query = new QueryState();
		public final Map<Object, NodeData> nodesByObject = new HashMap<Object, NodeData>();
		public final Map<Object, MetricsNode> actionsByObject = new HashMap<Object, MetricsNode>();
		public final FlushSuppressor flushSuppressor = new FlushSuppressor();
		public final Commit commit = new Commit(this);
		public final StateFlags flags = new StateFlags();
		/**
		 * The node that the running flush charges its work to, null outside a flush.
		 */
		public NodeData trace;
		public boolean flushed;
		int depth;
	}

	/**
	 * Times the pending query of the thread across nested calls of the ORM (the outermost call counts)
	 * and binds entities to the node they were touched at.
	 */
	public class Tracker {

		public void enter() {
			SessionState session = currentSession();
			if (session.depth++ == 0 && session.query.pendingResult != null) {
				session.query.pendingResult.activate();
			}
		}

		/**
		 * Leaving the outermost call records the pending query, unless it is to be handed over to its
		 * result object.
		 */
		public void exit() {
			SessionState session = currentSession();
			if (session.depth > 0 && --session.depth == 0) {
				QueryState query = session.query;
				if (query.pendingResult != null && !query.bindPending) {
					record(query.pendingResult);
					query.reset();
				}
			}
		}

		void record(PendingResult result) {
			ThreadContext.finishTiming(result);
			if (result.parent != null) {
				result.parent.addChild(result);
			}
			if (isEnabled()) {
				contextImpl.recordNode(result);
			}
		}

		public void beginTiming() {
			enter();
		}

		public void endTiming() {
			exit();
		}

		public void beginFlush() {
			SessionState session = currentSession();
			session.trace = currentNode(session);
			enter();
		}

		public void endFlush() {
			currentSession().trace = null;
			exit();
		}

		/**
		 * The node that entities touched now belong to: the running flush's, else the thread's current
		 * call-tree node (none without a call tree).
		 */
		public NodeData currentNode(SessionState session) {
			if (session.trace != null) {
				return session.trace;
			}
			// under the transaction agent the thread's backend has no call tree
			ProbeBackend backend = ProviderRegistry.getCurrent();
			return backend instanceof ThreadContext ? ((ThreadContext) backend).fillPayloadPair(0) : null;
		}

		public void beginQueryEnd(SessionState session) {
			enter();
		}

		public void endQueryEnd() {
			exit();
		}

		/**
		 * Binds the query object to the current node; deleted (false) drops the binding.
		 */
		public void recordQuery(SessionState session, Object query, Boolean kept) {
			if (Boolean.FALSE.equals(kept)) {
				session.nodesByObject.remove(query);
			} else {
				session.nodesByObject.put(query, currentNode(session));
			}
		}

		public void recordResult(SessionState session, Object result) {
			if (result != null) {
				session.nodesByObject.put(result, currentNode(session));
			}
		}

		public void endResult() {
			exit();
		}

		/**
		 * Binds the entity to the current node; loaded (false) keeps an earlier binding.
		 */
		public void trackEntity(SessionState session, Object entity, Boolean created) {
			if (entity != null && !(Boolean.FALSE.equals(created) && session.nodesByObject.containsKey(entity))) {
				session.nodesByObject.put(entity, currentNode(session));
			}
		}

		public void flush(SessionState session) {
			session.flushed = true;
		}

		public void beginBatch(SessionState session) {
			enter();
		}

		public void endBatch(SessionState session) {
			exit();
		}

		public void finishRestored(NodeData trace, QueryState query) {
			if (query.pendingResult != null) {
				record(query.pendingResult);
			}
			query.reset();
		}

		public void abortRestored(QueryState query) {
			query.reset();
		}

		public void endQuery() {
			exit();
		}

		public void endQueryAfterFlush(SessionState session) {
			session.flushed = false;
			exit();
		}
	}
}
