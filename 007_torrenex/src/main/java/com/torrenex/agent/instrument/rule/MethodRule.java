package com.torrenex.agent.instrument.rule;

import com.torrenex.agent.util.BytecodeHook;

import java.lang.reflect.Method;

/**
 * A probe's hook applied to a method. A hook with a handler name whose callee class exists calls that
 * class's methods of the handler (__ejt_i_enter_&lt;name&gt; and, if the class has them, the exit and
 * exception methods), whose parameters tell what they take. Any other hook calls the probe callee's
 * generic methods with its probe's id.
 */
public class MethodRule implements Rule {

	private static final int[] NONE = new int[0];

	private final BytecodeHook hook;
	private final boolean dedicated;
	private final boolean enter, exit, exception;
	private boolean ignoresReturnValue;
	private boolean needsOwner;
	private int[] exitArguments = NONE;

	public MethodRule(BytecodeHook hook) {
		this.hook = hook;
		Class<?> callee = null;
		if (hook.getHandlerName() != null && hook.getCalleeClass() != null) {
			try {
				callee = Class.forName(hook.getCalleeClass().replace('/', '.'));
			} catch (ClassNotFoundException e) {
				// the generic methods are called
			}
		}
		dedicated = callee != null;
		if (dedicated) {
			Method exitMethod = find(callee, "__ejt_i_exit_");
			Method exceptionMethod = find(callee, "__ejt_i_exception_");
			enter = find(callee, "__ejt_i_enter_") != null;
			exit = exitMethod != null;
			exception = exceptionMethod != null;
			if (exitMethod != null) {
				Class<?>[] types = exitMethod.getParameterTypes();
				ignoresReturnValue = types.length > 0 && types[0] == Class.class;
				readAfterClass(types, ignoresReturnValue ? 1 : 2);
			} else if (exceptionMethod != null) {
				readAfterClass(exceptionMethod.getParameterTypes(), 2);
			}
		} else {
			enter = exit = exception = true;
		}
	}

	private Method find(Class<?> callee, String prefix) {
		for (Method method : callee.getMethods()) {
			if (method.getName().equals(prefix + hook.getHandlerName())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The parameters after the class: the receiver and the hook's arguments, the arguments alone, or the
	 * receiver alone.
	 */
	private void readAfterClass(Class<?>[] types, int start) {
		int remaining = types.length - start;
		int[] arguments = hook.getArguments() == null ? NONE : hook.getArguments();
		if (remaining > 0 && remaining == arguments.length + 1) {
			needsOwner = true;
			exitArguments = arguments;
		} else if (remaining > 0 && remaining == arguments.length) {
			exitArguments = arguments;
		} else {
			needsOwner = remaining > 0;
		}
	}

	public boolean hasDedicatedCallee() {
		return dedicated;
	}

	public String calleeClass() {
		return hook.getCalleeClass();
	}

	public String calleeSuffix() {
		return hook.getHandlerName();
	}

	/**
	 * For the generic methods null, which passes all arguments as an array.
	 */
	public int[] enterArguments() {
		if (!dedicated) {
			return null;
		}
		return hook.getArguments() == null ? NONE : hook.getArguments();
	}

	public int[] exitArguments() {
		return exitArguments;
	}

	public int probeId() {
		return hook.getOrder();
	}

	public boolean ignoresReturnValue() {
		return ignoresReturnValue;
	}

	/**
	 * A callee without an exception method hears of an exception through its exit method.
	 */
	public boolean exitOnException() {
		return dedicated && !exception && exit;
	}

	@Override
	public boolean isEnterEnabled() {
		return enter;
	}

	@Override
	public boolean isReturnEnabled() {
		return exit;
	}

	@Override
	public boolean isExceptionEnabled() {
		return exception || exitOnException();
	}

	@Override
	public boolean appliesToStatic() {
		return true;
	}

	@Override
	public boolean needsOwner() {
		return needsOwner;
	}

	@Override
	public boolean needsArguments() {
		return exitArguments.length > 0;
	}
}
