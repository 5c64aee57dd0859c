package com.torrenex.agent.instrument.rule;

import com.torrenex.agent.callee.Handler;

import org.objectweb.asm.Type;

/**
 * A rule whose calls pass the called method and one of its arguments (or all) to the handler, instead of a
 * transaction name.
 */
public abstract class CallRule extends TypeRule {

	protected CallRule(Object config, Handler handler) {
		super(config, handler);
	}

	/**
	 * What the call passes for a method of the class, with or without a receiver, and its argument types.
	 */
	public abstract CallPlan plan(String fromClassName, String fullMethodName, boolean hasReceiver, Type[] argumentTypes);

	public abstract String callee();

	public abstract String entryClass();

	public abstract String entryMethod();

	/**
	 * The callee's name, the name of the passed argument (null for none) and its index: -1 for all, -2 for
	 * none.
	 */
	public static class CallPlan {
		private final String callee;
		private final String argumentName;
		private final int argumentIndex;

		public CallPlan(String callee, String argumentName, int argumentIndex) {
			this.callee = callee;
			this.argumentName = argumentName;
			this.argumentIndex = argumentIndex;
		}

		public String callee() {
			return callee;
		}

		public String argumentName() {
			return argumentName;
		}

		public int argumentIndex() {
			return argumentIndex;
		}
	}
}
