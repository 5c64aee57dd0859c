package com.torrenex.agent.util;

import com.torrenex.agent.cache.ProbeHandler;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe3.ProbeRegistry;

import java.util.Set;

/**
 * A method that the native agent library instruments: calls of it go to the handler method of the callee
 * class, with the listed arguments. The native library reads the fields flags, calleeClass, handlerName,
 * arguments, id and filter (core.ProbeRegistry hands them over as Field objects).
 */
public class BytecodeHook extends InterceptionMethod {

	private long flags;
	private String calleeClass;
	private String handlerName;
	private int[] arguments;
	private int id;
	private String filter;
	private int order;
	private Set<InterceptionMethod> rules;
	private ProbeHandler target;

	/**
	 * Bit of the flags: the hook is applied after the class has been loaded, when its hierarchy is known.
	 */
	public static final long DEFERRED = 0x10000000L;

	public BytecodeHook(String className, String methodName, String methodSignature, long flags) {
		super(className, methodName, methodSignature);
		this.flags = flags;
	}

	/**
	 * A method of any class.
	 */
	public BytecodeHook(String methodName, String methodSignature, long flags) {
		this(null, methodName, methodSignature, flags);
	}

	/**
	 * The name of the handler method, which the callee methods are named after.
	 */
	public BytecodeHook withMethod(String handlerName) {
		this.handlerName = handlerName;
		return this;
	}

	/**
	 * The indices of the arguments that the handler receives.
	 */
	public BytecodeHook withArgs(int... arguments) {
		this.arguments = arguments;
		return this;
	}

	/**
	 * The handler is named after the method, and receives no arguments unless some were given.
	 */
	public BytecodeHook withDefaults() {
		if (handlerName == null) {
			handlerName = getMethodName();
		}
		if (arguments == null) {
			arguments = new int[0];
		}
		return this;
	}

	/**
	 * The callee that the hook was registered for, else the one registered under this hook's order.
	 */
	public ProbeHandler getHandler() {
		return target != null ? target : ProbeRegistry.findProbe(order);
	}

	public void setTarget(ProbeHandler target) {
		this.target = target;
	}

	public String getHandlerName() {
		return handlerName;
	}

	public int[] getArguments() {
		return arguments;
	}

	public long getFlags() {
		return flags;
	}

	/**
	 * The internal name of the class whose static methods the instrumented code calls.
	 */
	public String getCalleeClass() {
		return calleeClass;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * A hook of a named class applies to its subclasses and implementations too.
	 */
	public boolean isTypeScoped() {
		return getClassName() != null && getClassName().length() > 0;
	}

	public boolean isDeferred() {
		return (flags & DEFERRED) != 0;
	}

	public void setCalleeClass(String calleeClass) {
		this.calleeClass = calleeClass;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Set<InterceptionMethod> getRules() {
		return rules;
	}

	public void setRules(Set<InterceptionMethod> rules) {
		this.rules = rules;
	}
}
