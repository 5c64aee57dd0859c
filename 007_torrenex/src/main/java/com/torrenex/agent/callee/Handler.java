package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.sampling.ThreadTracker;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;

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
	 * The name for a call with its receiver (null for a static method) and the argument or the argument array
	 * that the name is read from (see argumentIndex).
	 */
	protected String calculateTransactionName(String fromName, String fullMethodName, Object instance, Object argument) throws Exception {
		return calculateStaticTransactionName(fromName, fullMethodName);
	}

	/**
	 * The handler of one method (with a receiver or not, and its argument types), which the method's calls go to.
	 */
	public Handler forMethod(String fromName, String methodName, boolean instanceMethod, Type[] argumentTypes) {
		return this;
	}

	/**
	 * The arguments that a call passes on for the name: -2 none, -1 all as an array, otherwise the index of one.
	 */
	public int argumentIndex() {
		return -2;
	}

	/**
	 * Starts the transaction of a call on the thread's tracker.
	 */
	protected abstract void start(ThreadTracker tracker, String name, String fullMethodName);

	public static void __ejt_t_enter(int naming, String staticName, String fromName, String fullMethodName, Object instance) {
		__ejt_t_enter(naming, staticName, fromName, fullMethodName, instance, null);
	}

	/**
	 * With the argument, or the argument array, that the name is read from.
	 */
	public static void __ejt_t_enter(int naming, String staticName, String fromName, String fullMethodName, Object instance, Object argument) {
		ThreadTracker tracker = AgentRegistry.getInstance().getThreadTracker();
		try {
			Handler handler = byId(Math.abs(naming));
			String name = staticName != null ? staticName : handler.calculateTransactionName(fromName, fullMethodName, instance, argument);
			handler.start(tracker, name, fullMethodName);
		} catch (Throwable t) {
			AgentLog.error(t);
			// the call's exit stops a transaction all the same: the call is a part of the running one
			tracker.joinTransaction();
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
