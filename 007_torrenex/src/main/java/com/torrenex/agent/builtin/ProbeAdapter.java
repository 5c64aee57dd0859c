package com.torrenex.agent.builtin;

import com.torrenex.agent.cache.CalleeBase;
import com.torrenex.agent.probe2.ConfigProvider;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.util.BytecodeHook;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reaches a hook whose methods have no callee class of their own through the probe callee's generic entry
 * points: the call of an intercepted method goes to the hook's handler method "handle" plus the hook's
 * handler name (javaLog gives handleJavaLog), with the class, the receiver and the hook's arguments.
 */
public class ProbeAdapter extends CalleeBase {

	public static final int DEFAULT_ORDER = 1;

	private final int order;
	private final Map<String, Method> handlers = new HashMap<String, Method>();
	private final Map<String, BytecodeHook> hooks = new HashMap<String, BytecodeHook>();

	public ProbeAdapter(ConfigProvider interceptor, int order) {
		super(interceptor);
		this.order = order;
		InterceptionMethod[] methods = getMetaData();
		if (methods != null) {
			for (InterceptionMethod method : methods) {
				if (method instanceof BytecodeHook && ((BytecodeHook) method).getHandlerName() != null) {
					BytecodeHook hook = (BytecodeHook) method;
					String name = "handle" + Character.toUpperCase(hook.getHandlerName().charAt(0)) + hook.getHandlerName().substring(1);
					for (Method candidate : interceptor.getClass().getMethods()) {
						if (candidate.getName().equals(name)) {
							handlers.put(key(hook.getClassName(), hook.getMethodName(), hook.getMethodSignature()), candidate);
							hooks.put(key(hook.getClassName(), hook.getMethodName(), hook.getMethodSignature()), hook);
						}
					}
				}
			}
		}
	}

	private static String key(String className, String methodName, String signature) {
		return className + '.' + methodName + signature;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void beforeCall(Object owner, Class clazz, String className, String methodName, String methodSignature, Object[] args)
			throws Throwable {
		String key = key(className, methodName, methodSignature);
		Method handler = handlers.get(key);
		if (handler != null) {
			int[] indices = hooks.get(key).getArguments();
			Object[] handlerArgs = new Object[2 + (indices == null ? 0 : indices.length)];
			handlerArgs[0] = clazz;
			handlerArgs[1] = owner;
			for (int i = 2; i < handlerArgs.length; i++) {
				handlerArgs[i] = args == null ? null : args[indices[i - 2]];
			}
			handler.invoke(interceptor, handlerArgs);
		}
	}

	@Override
	public void onReturn(Class c, String className, String methodName, String methodSignature, Object result) {
	}

	@Override
	public void onThrow(Class c, String className, String methodName, String methodSignature, Throwable throwable) {
	}

	@Override
	public boolean accepts(String direction) {
		return true;
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
