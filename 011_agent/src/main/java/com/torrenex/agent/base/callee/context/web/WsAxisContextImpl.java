/*
 * Pulls the operation, operation name and service name out of Axis2 client objects by reflection,
 * and reads the this$0 field of the non-blocking invocation worker. Each class is looked up in its
 * own try block, so a missing class disables only the accessors that depend on it.
 * getAxisOperation reads the axisOp field of an OperationClient; getOperationName and
 * getServiceName reflect on AxisOperation methods. Each accessor returns null when its lookup
 * failed or the access throws.
 */
package com.torrenex.agent.base.callee.context.web;

import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WsAxisContextImpl implements WebServiceInterceptor.AxisAccessor {
	public static final WsAxisContextImpl INSTANCE = new WsAxisContextImpl();
	
	private static final Field axisOpField;
	private static final Method getAxisServiceMethod;
	private static final Method getServiceNameMethod;
	private static final Method getOperationNameMethod;
	private static final Field outerInstanceField;

	static {
		Field field = null;
		try {
			field = Reflect.findField(Class.forName("org.apache.axis2.client.OperationClient"), "axisOp").value;
		} catch (Throwable ex) {
		}
		axisOpField = field;
		Method method = null;
		Method method1 = null;
		try {
			final Class<?> axisOperationClass = Class.forName("org.apache.axis2.description.AxisOperation");
			method = Reflect.findMethod(axisOperationClass, "getName").value;
			method1 = Reflect.findMethod(axisOperationClass, "getAxisService").value;
		} catch (Throwable ex) {
		}
		getOperationNameMethod = method;
		getAxisServiceMethod = method1;
		Method method2 = null;
		try {
			method2 = Reflect.findMethod(Class.forName("org.apache.axis2.description.AxisService"), "getName").value;
		} catch (Throwable ex) {
		}
		getServiceNameMethod = method2;
		
		Field field1 = null;
		try {
			// The $ in the name is how Class.forName addresses a member class; the worker's this$0
			// field is what getOuterInstance reads.
			field1 = Reflect.findField(Class.forName("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker"), "this$0").value;
		} catch (Throwable ex) {
		}
		outerInstanceField = field1;
	}
	
	@Override
	public Object getAxisOperation(Object client) {
		if (axisOpField != null) {
			try {
				return axisOpField.get(client);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	public Object getOperationName(Object operation) {
		if (getOperationNameMethod != null) {
			try {
				return getOperationNameMethod.invoke(operation, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	public Object getServiceName(Object operation) {
		if ((getAxisServiceMethod != null) && (getServiceNameMethod != null)) {
			try {
				// Two hops: the operation's AxisService, then that service's name. A null service
				// stops the chain with null instead of invoking on null.
				Object axisService = getAxisServiceMethod.invoke(operation, Reflect.NO_ARGS);
				if (axisService == null)
					return null;
				return getServiceNameMethod.invoke(axisService, Reflect.NO_ARGS);
			} catch (Throwable ex) {
			}
		}
		return null;
	}

	@Override
	public Object getOuterInstance(Object worker) {
		if (outerInstanceField != null) {
			try {
				return outerInstanceField.get(worker);
			} catch (Throwable ex) {
			}
		}
		return null;
	}
}
