/*
 * Hands an array of interceptions to native code, together with reflected handles to fields of
 * InterceptionSpec and Interception and to the static method a. With these handles the native side
 * can read those fields and ask for each interception's probe id. setCustomProbeLoader passes a
 * class loader straight to native code.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.config.probe.model.InterceptionSpec;
import com.torrenex.agent.base.util.Interception;
import com.torrenex.agent.base.util.ProbeInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class InterceptionRegistry {

	private static native void registerInterceptions0(Interception[] interceptions, Field jmsProducerTypeField, Field jmsConsumerTypeField, Field jmsSourceSessionField,
			Field jmsProducerDestinationIndexField, Field jmsConsumerDestinationIndexField, Field jmsMessageTypeIndexField, Field jmsIsQueueIndexField,
			Field jmsMessageSourceIndexField, Field jmsMessageSessionIndexField, Field jmsSessionConnectionField, Field jmsDestinationNameIndexField,
			Field jmsConnectionSessionCountIndexField, Field jmsSessionDestinationCountIndexField, Field jmsConsumerTopicSubscriptionNameIndexField,
			Class<InterceptionRegistry> registryClass, Method interceptionIdMethod);

	public static native void setCustomProbeLoader(ClassLoader loader);

	// looked up by name in registerInterceptions
	public static int a(Interception interception) {
		// Yields the id of the interception's probe info, or 0 when it has none.
		ProbeInfo usedProbeInfo = interception.getProbeInfo();
		if (usedProbeInfo != null) {
			return usedProbeInfo.getId();
		}
		else {
			return 0;
		}
	}

	public static void registerInterceptions(Interception[] interceptions) {
		// Every field and method lookup runs before the native call. If any name is missing,
		// registration is skipped entirely, the stack trace is printed and the method returns
		// normally. getMethod only finds a because it is public.
		try {
			registerInterceptions0(interceptions, InterceptionSpec.class.getDeclaredField("b"), InterceptionSpec.class.getDeclaredField("c"), InterceptionSpec.class.getDeclaredField("a"),
					Interception.class.getDeclaredField("R"), Interception.class.getDeclaredField("T"), Interception.class.getDeclaredField("S"), Interception.class.getDeclaredField("ab"),
					Interception.class.getDeclaredField("Y"), Interception.class.getDeclaredField("X"), Interception.class.getDeclaredField("Q"), Interception.class.getDeclaredField("U"),
					Interception.class.getDeclaredField("ac"), Interception.class.getDeclaredField("ad"), Interception.class.getDeclaredField("ae"), InterceptionRegistry.class,
					InterceptionRegistry.class.getMethod("a", Interception.class));
		}
		catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
}
