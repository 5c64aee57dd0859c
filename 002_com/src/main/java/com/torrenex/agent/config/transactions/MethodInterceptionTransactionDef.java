package com.torrenex.agent.config.transactions;

/**
 * A transaction definition for intercepted method calls, matched by the name of the called class; its
 * transactions are named from the call's environment.
 */
public class MethodInterceptionTransactionDef extends WildcardTransactionDef {

	public MethodInterceptionTransactionDef(TransactionType transactionType, Naming naming, String group, String wildcard,
			boolean discard, boolean namingActive, boolean policyActive) {
		super(transactionType, naming, group, wildcard, discard, namingActive, policyActive);
	}

	/**
	 * The environment of an intercepted call that the naming elements read: the class and method, the
	 * instance (null for a static method) and the arguments (null if not captured).
	 */
	public static class MethodInterceptionTransactionEnvironment {
		private final String className;
		private final String methodName;
		private final Object instance;
		private final Object[] arguments;

		public MethodInterceptionTransactionEnvironment(String className, String methodName, Object instance, Object[] arguments) {
			this.className = className;
			this.methodName = methodName;
			this.instance = instance;
			this.arguments = arguments;
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}

		public Object getInstance() {
			return instance;
		}

		public Object[] getArguments() {
			return arguments;
		}
	}
}
