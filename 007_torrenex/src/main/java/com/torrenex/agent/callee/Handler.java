package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.sampling.ThreadTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * What the calls of methods that a transaction definition applies to go to: instrumented methods call the
 * static __ejt_t_ methods here (through the handler's class) on entry, before a return and when an exception
 * leaves them. The transaction's name is computed at instrumentation time where it can be, otherwise at
 * each call; the first argument, the naming identifier, is the handler's id, negative for a name computed at
 * each call.
 */
public abstract class Handler {

	private static final List<Handler> handlers = new ArrayList<Handler>();

	private final int id;
	private final Naming naming = new Naming();

	protected Handler() {
		synchronized (handlers) {
			handlers.add(this);
			id = handlers.size();
		}
	}

	static Handler byId(int id) {
		synchronized (handlers) {
			return handlers.get(id - 1);
		}
	}

	public Naming getNaming() {
		return naming;
	}

	/**
	 * Whether the name of the transaction is the same for every call of a method.
	 */
	protected abstract boolean isStaticName();

	/**
	 * The name for the class that names the transaction and the method ("class.method").
	 */
	public abstract String calculateStaticTransactionName(String fromName, String fullMethodName);

	/**
	 * The name for a call with its receiver (null for a static method).
	 */
	protected String calculateTransactionName(String fromName, String fullMethodName, Object instance) {
		return calculateStaticTransactionName(fromName, fullMethodName);
	}

	/**
	 * Starts the transaction of a call on the thread's tracker.
	 */
	protected abstract void start(ThreadTracker tracker, String name, String fullMethodName);

	public static void __ejt_t_enter(int naming, String staticName, String fromName, String fullMethodName, Object instance) {
		try {
			Handler handler = byId(Math.abs(naming));
			String name = staticName != null ? staticName : handler.calculateTransactionName(fromName, fullMethodName, instance);
			handler.start(AgentRegistry.getInstance().getThreadTracker(), name, fullMethodName);
		} catch (Throwable t) {
			AgentLog.error(t);
		}
	}

	public static void __ejt_t_exit() {
		try {
			AgentRegistry.getInstance().getThreadTracker().stopTransaction(null);
		} catch (Throwable t) {
			AgentLog.error(t);
		}
	}

	public static void __ejt_t_exception(Throwable thrown) {
		try {
			AgentRegistry.getInstance().getThreadTracker().stopTransaction(thrown);
		} catch (Throwable t) {
			AgentLog.error(t);
		}
	}

	/**
	 * How the handler names its transactions.
	 */
	public class Naming {
		public int namingIdentifier() {
			return isStaticName() ? id : -id;
		}
	}
}
