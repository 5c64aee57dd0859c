/*
 * Records JAX-WS client calls (the JDK's internal stack, the standalone com.sun.xml.ws stack,
 * Axis2 and CXF) as hotspot nodes and remote-tracking transactions, and reads the tracking header
 * on the built-in HTTP server. getInterceptionMethods names the library methods to hook, and the
 * public methods below keep state as those calls enter and leave. The state lives in a per-thread
 * CallState whose stack gets one entry per begin*, endAxisCall, resolve* or startTiming call, even
 * when nothing is tracked, so each matching after* or stopTiming pop stays balanced. Two
 * synchronized maps are shared across threads: serviceNames links a created port or dispatch
 * object to its service name, and pendingCalls passes a client transaction from the thread that
 * starts an async call to the thread that completes it.
 */
package com.torrenex.agent.base.h.a.webservice;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe.loading.ClassDefiner;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistration;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.collections.ReferenceMap;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

public class WebServiceInterceptor extends AbstractProbe {
	/**
	 * Argument positions passed to setEnterParameterIndices; getPort(Class) uses FIRST_INDEX for
	 * its Class argument and getPort(QName, Class) uses SECOND_INDEX.
	 */
	private static final int FIRST_INDEX = 0;

	private static final int SECOND_INDEX = 1;

	/**
	 * Slash-separated names of the javax and jakarta Service classes. Both get the same
	 * createDispatch and getPort hooks, so either API generation is covered.
	 */
	private static final String JAVAX_SERVICE_CLASS = "javax/xml/ws/Service";

	private static final String JAKARTA_SERVICE_CLASS = "jakarta/xml/ws/Service";

	private static final String GET_PORT = "getPort";

	private static final String CREATE_DISPATCH = "createDispatch";

	private static final String INVOKE_ASYNC = "invokeAsync";

	private static final String INVOKE = "invoke";

	/**
	 * Display strings for the descriptors built in getMetaData.
	 */
	public static final String WEB_SERVICE_CALLS_LABEL = "Web Service Calls";

	public static final String SYNCHRONOUS_CALLS_LABEL = "Synchronous Calls";

	public static final String ASYNCHRONOUS_CALLS_LABEL = "Asynchronous Calls";

	public static final String CALL_DURATION_LABEL = "Call Duration";

	public static final String AVERAGE_SYNC_DURATION_LABEL = "Average Synchronous Call Duration";

	public static final String SYNCHRONOUS_LABEL = "Synchronous";

	public static final String ASYNCHRONOUS_LABEL = "Asynchronous";

	/**
	 * Extracts a service name from the payload captured by setPayload or setCallTarget.
	 * putServiceName drops anything it throws and skips a null result.
	 */
	public interface ServiceNameSource {
		public Object getServiceName(Object target);
	}

	/**
	 * Writes one header onto a library request or response object, used to send the trace id of
	 * the call on top of the thread's stack.
	 */
	public interface HeaderWriter {
		public void setRequestHeader(Object target, String headerName, String headerValue);
	}

	/**
	 * Reads Axis2 objects for beginAxisCall and endAxisCall. getAxisOperation is applied to the
	 * root, getOperationName and getServiceName to the operation client it returns, and
	 * getOuterInstance turns a worker into the key its async call was stored under.
	 */
	public interface AxisAccessor {
		public Object getAxisOperation(Object target);

		public Object getOperationName(Object target);

		public Object getServiceName(Object target);

		public Object getOuterInstance(Object target);
	}

	/**
	 * Gets the request-header map of a com.sun.net.httpserver HttpExchange for startTiming.
	 * INSTANCE is chosen once when the class initialises and falls back to an accessor that always
	 * returns null.
	 */
	public abstract static class HeaderAccessor {
		public abstract Object getPacket(Object target);

		public static final HeaderAccessor INSTANCE;

		public static class RequestHeaderAccessor extends HeaderAccessor {
			/**
			 * Stays null when HttpExchange or its getRequestHeaders cannot be found; getPacket
			 * then returns null for every target.
			 */
			private static final Method GET_REQUEST_HEADERS;

			static {
				Method method = null;
				try {
					method = Reflect.findMethod(Class.forName("com.sun.net.httpserver.HttpExchange"), "getRequestHeaders",
							new Class[0]).value;
				} catch (Throwable t) {
				}
				GET_REQUEST_HEADERS = method;
			}

			@Override
			public Object getPacket(final Object target) {
				// A failed reflective call, including one on a target that is not an HttpExchange,
				// yields null instead of throwing into the hooked server code.
				if (GET_REQUEST_HEADERS != null) {
					try {
						return GET_REQUEST_HEADERS.invoke(target, Reflect.NO_ARGS);
					} catch (final Throwable t) {
						return null;
					}
				}
				return null;
			}
		}

		static {
			HeaderAccessor instance = null;
			Class<?> headerAccessorClass = RequestHeaderAccessor.class;
			// On a modular JVM the nested class is swapped for a copy defined through
			// loadIsolated. If that returns null, no instance is made and the null-returning
			// fallback below is used.
			if (JavaVersion.isModular()) {
				headerAccessorClass = loadIsolated(RequestHeaderAccessor.class.getName());
			}
			if (headerAccessorClass != null) {
				try {
					// newInstance relies on the nested class's public no-arg constructor. A
					// failure goes to ProbeRegistry.handleThrowable and leaves instance null.
					instance = (HeaderAccessor) headerAccessorClass.newInstance();
				} catch (final Throwable t) {
					ProbeRegistry.handleThrowable(t);
				}
			}
			if (instance == null) {
				instance = new HeaderAccessor() {
					@Override
					public Object getPacket(final Object target) {
						return null;
					}
				};
			}
			INSTANCE = instance;
		}
	}

	/**
	 * Supplies the pendingCalls key for resolveWith, in place of the Fiber packet that
	 * resolveFuture reads through PacketAccessor.
	 */
	public interface ResultSource {
		public Object getPacket(Object target);
	}

	/**
	 * Chosen the same way as HeaderAccessor, but reads the packet of a JDK-internal Fiber.
	 * resolveFuture uses that packet as its pendingCalls key.
	 */
	public abstract static class PacketAccessor {
		public abstract Object getPacket(Object target);

		public static final PacketAccessor INSTANCE;

		public static class FiberPacketAccessor extends PacketAccessor {
			private static final Method GET_PACKET;

			static {
				// A failed lookup leaves GET_PACKET null, so getPacket always returns null and
				// resolveFuture never finds a pending call.
				Method method = null;
				try {
					method = Reflect.findMethodHierarchy(Class.forName("com.sun.xml.internal.ws.api.pipe.Fiber"), "getPacket",
							new Class[0]).value;
				} catch (Throwable t) {
				}
				GET_PACKET = method;
			}

			@Override
			public Object getPacket(final Object target) {
				if (GET_PACKET != null) {
					try {
						return GET_PACKET.invoke(target, Reflect.NO_ARGS);
					} catch (final Throwable t) {
						return null;
					}
				}
				return null;
			}
		}

		static {
			PacketAccessor instance = null;
			Class<?> packetAccessorClass = FiberPacketAccessor.class;
			if (JavaVersion.isModular()) {
				packetAccessorClass = loadIsolated(FiberPacketAccessor.class.getName());
			}
			if (packetAccessorClass != null) {
				try {
					instance = (PacketAccessor) packetAccessorClass.newInstance();
				} catch (final Throwable t) {
					ProbeRegistry.handleThrowable(t);
				}
			}
			if (instance == null) {
				instance = new PacketAccessor() {
					@Override
					public Object getPacket(final Object target) {
						return null;
					}
				};
			}
			INSTANCE = instance;
		}
	}

	/**
	 * Takes the tracking header name from a new HttpClientProbe's settings.
	 */
	public WebServiceInterceptor() {
		this(true, new HttpClientProbe());
	}

	public WebServiceInterceptor(final boolean enabled, final HttpRecorder settings) {
		super(enabled);
		headerName = settings.getHeaderName();
	}

	/**
	 * An accessor class defined from the agent's jar into the loader that sees the JDK's web service
	 * classes; null if that fails.
	 */
	private static Class<?> loadIsolated(String className) {
		try {
			return ClassDefiner.defineClass(className, Agent.getAgentPath(), ClassDefiner.definingLoader());
		} catch (Throwable t) {
			// Failures are reported and not rethrown, so the static initialisers above can fall
			// back to their null-returning accessors.
			ProbeRegistry.handleThrowable(t);
			return null;
		}
	}

	/**
	 * Each definition names a library class, method and descriptor to hook. setTargetMethodName
	 * tags it, setScope ties it to a library group, and setEnterParameterIndices picks argument
	 * positions, for example the Class argument of getPort.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// The createDispatch and getPort overloads create the objects that later serve as roots.
		// getPort hooks point at the service-interface Class argument, SECOND_INDEX after a QName
		// and FIRST_INDEX when the Class comes first.
		final List<InterceptionDefinition> interceptionMethods = new ArrayList<InterceptionDefinition>(Arrays.asList(
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.WS),

				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { SECOND_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						721554505728L).setEnterParameterIndices(new int[] { SECOND_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
						.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.WS),
				new InterceptionDefinition("javax/xml/ws/EndpointReference", GET_PORT,
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.WS),

				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljakarta/xml/ws/EndpointReference;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljakarta/xml/ws/EndpointReference;Ljakarta/xml/bind/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).setTargetMethodName(CREATE_DISPATCH)
								.setScope(InstrumentedLibrary.JAKARTA_WS),

				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { SECOND_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						721554505728L).setEnterParameterIndices(new int[] { SECOND_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
						.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.JAKARTA_WS),
				new InterceptionDefinition("jakarta/xml/ws/EndpointReference", GET_PORT,
						"(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.setEnterParameterIndices(new int[] { FIRST_INDEX }).setTargetMethodName(GET_PORT)
								.setScope(InstrumentedLibrary.JAKARTA_WS),

				new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod",
						"(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
						6144L).setTargetMethodName(
								"executeHttp").setEnterParameterIndices(new int[] { SECOND_INDEX })
										.setScope(InstrumentedLibrary.WS_APACHE3),

				new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle",
						"(Lcom/sun/net/httpserver/HttpExchange;)V", 16384L).setTargetMethodName("handle")
								.setEnterParameterIndices(new int[] { FIRST_INDEX }),
				new InterceptionDefinition("com/sun/xml/ws/transport/http/server/WSHttpHandler", "handle",
						"(Lcom/sun/net/httpserver/HttpExchange;)V", 16384L).setTargetMethodName("handle")
								.setEnterParameterIndices(new int[] { FIRST_INDEX })));
		// Client transport constructors of both com.sun stacks, with the position of their Map
		// argument, the shape addTrackingHeaders accepts.
		interceptionMethods.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport",
				"<init>", "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144L)
						.setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[] { SECOND_INDEX }));
		interceptionMethods.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport",
				"<init>", "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144L)
						.setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[] { SECOND_INDEX }));
		// Axis2 execute(boolean) passes its boolean; the NonBlockingInvocationWorker run hook is
		// the worker-thread side of a non-blocking call.
		interceptionMethods
				.add(new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 34359755008L)
						.setTargetMethodName("axisExecute")
						.setEnterParameterIndices(new int[] { FIRST_INDEX }).setScope(InstrumentedLibrary.WS_AXIS));
		interceptionMethods.add(
				new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker",
						"run", "()V", 34359755008L).setTargetMethodName("axisNonBlocking").setScope(InstrumentedLibrary.WS_AXIS));
		// Every stack gets the same set: the proxy's invoke(Object, Method, Object[]) plus the
		// dispatch invoke, invokeOneWay and invokeAsync overloads.
		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("com/sun/xml/internal/ws/client/sei/SEIStub",
				"com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("com/sun/xml/ws/client/sei/SEIStub",
				"com/sun/xml/ws/client/dispatch/DispatchImpl")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
				"org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("org/apache/cxf/jaxws/JaxWsClientProxy",
				"org/apache/cxf/jaxws/DispatchImpl")));

		// The Packet sits at a different position per overload: first in the three-argument form,
		// second after AsyncResponseImpl.
		interceptionMethods
				.add(new InterceptionDefinition("com/sun/xml/internal/ws/client/Stub", "processAsync",
						"(Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144L).setTargetMethodName(
								"javaProcessAsync")
										.setEnterParameterIndices(new int[] { FIRST_INDEX }));

		interceptionMethods.add(
				new InterceptionDefinition("com/sun/xml/internal/ws/client/Stub", "processAsync",
						"(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144L).setTargetMethodName(
								"javaProcessAsync").setEnterParameterIndices(new int[] { SECOND_INDEX }));

		// Fiber.run of the internal and standalone stacks carry different tags, and only the
		// standalone one has a scope.
		interceptionMethods.add(new InterceptionDefinition("com/sun/xml/internal/ws/api/pipe/Fiber", "run", "()V", 34359755008L)
				.setTargetMethodName("javaFiberRunInternal"));
		interceptionMethods
				.add(new InterceptionDefinition("com/sun/xml/ws/api/pipe/Fiber", "run", "()V", 34359755008L)
						.setTargetMethodName("javaFiberRun").setScope(
								InstrumentedLibrary.WS_FIBER));

		interceptionMethods.add(new InterceptionDefinition("com/sun/xml/ws/client/Stub", "processAsync",
				"(Lcom/sun/xml/ws/client/AsyncResponseImpl;Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;Lcom/sun/xml/ws/api/pipe/Fiber$CompletionCallback;)V",
				6144L).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(
						new int[] { SECOND_INDEX }));

		// CXF's async request producer constructor, with its CXFHttpRequest argument, grouped
		// under the Apache HttpClient 4 scope.
		interceptionMethods.add(
				new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>",
						"(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V",
						6144L).setTargetMethodName(
						"cxfInitAsync").setEnterParameterIndices(new int[] { FIRST_INDEX }).setScope(
						InstrumentedLibrary.APACHE_4_HTTP));
		return interceptionMethods.toArray(new InterceptionDefinition[0]);
	}

	/**
	 * Builds seven definitions for one proxy class and one dispatch class. invokeAsync appears
	 * with both javax and jakarta Response and AsyncHandler signatures, so one name pair serves
	 * either API.
	 */
	private InterceptionDefinition[] buildServiceInterceptions(final String stubName, final String disaptchName) {
		// Passes the proxy object and the Method, the shape of beginInvocation's root and method
		// parameters.
		return new InterceptionDefinition[] {
				new InterceptionDefinition(stubName, INVOKE,
						"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 4294983936L)
								.setTargetMethodName("invocationHandler")
								.setEnterParameterIndices(
										new int[] { FIRST_INDEX, SECOND_INDEX }),
				new InterceptionDefinition(disaptchName, INVOKE, "(Ljava/lang/Object;)Ljava/lang/Object;", 38654722304L).setTargetMethodName(
						INVOKE + "_" + INVOKE),
				new InterceptionDefinition(disaptchName, "invokeOneWay", "(Ljava/lang/Object;)V", 38654722304L)
						.setTargetMethodName(INVOKE + "_" + "invokeOneWay"),

				new InterceptionDefinition(disaptchName, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 38654722304L)
						.setTargetMethodName(
						INVOKE_ASYNC),
				new InterceptionDefinition(disaptchName, INVOKE_ASYNC,
						"(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 38654722304L).setTargetMethodName(
								INVOKE_ASYNC),

				new InterceptionDefinition(disaptchName, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljakarta/xml/ws/Response;", 38654722304L)
						.setTargetMethodName(
						INVOKE_ASYNC),
				new InterceptionDefinition(disaptchName, INVOKE_ASYNC,
						"(Ljava/lang/Object;Ljakarta/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 38654722304L).setTargetMethodName(
								INVOKE_ASYNC)
		};
	}

	/**
	 * Keys are ordered Synchronous then Asynchronous. So the call counters use key index 0 and 1,
	 * and the average duration rate uses index 0 only, synchronous calls.
	 */
	@Override
	public ProbeDescriptor getMetaData() {
		final ProbeDescriptor metaData = ProbeDescriptor.create("Web Services").setHotspot(true).setCached(true)
				.setLegacy(
				true);
		metaData.addBooleanDescriptor(WEB_SERVICE_CALLS_LABEL, true, false);
		metaData.addIndexedCounter(SYNCHRONOUS_CALLS_LABEL, new int[] { 0 }, "sc", false);
		metaData.addIndexedCounter(ASYNCHRONOUS_CALLS_LABEL, new int[] { 1 }, "ac", false);
		metaData.addBooleanDescriptor(CALL_DURATION_LABEL, true, false);
		metaData.addIndexedRate(AVERAGE_SYNC_DURATION_LABEL, new int[] { 0 }, "sd", false);
		metaData.addKeys(new String[] { SYNCHRONOUS_LABEL, ASYNCHRONOUS_LABEL });
		return metaData;
	}

	/**
	 * Stores an object for the next bindServiceName on this thread.
	 */
	public void setPayload(final Object object) {
		final CallState callState = currentState();
		callState.payload = object;
	}

	public void clearPayload() {
		final CallState callState = currentState();
		callState.payload = null;
	}

	/**
	 * Binds the service name taken from the stored payload to root, the object the hooked call
	 * produced. beginInvocation and beginTrackedCall read it back for calls on that root. A second
	 * bind without a new setPayload finds null and records nothing.
	 */
	public void bindServiceName(final Object root, final ServiceNameSource source) {
		final CallState callState = currentState();
		putServiceName(source, takePayload(callState), root);
	}

	/**
	 * Reads and clears in one step, so a stale payload can't be bound to a later root on this
	 * thread.
	 */
	private Object takePayload(final CallState callState) {
		Object result = callState.payload;
		callState.payload = null;
		return result;
	}

	/**
	 * Stores the object the service name is read from, together with the requested interface
	 * class. endCall consumes both.
	 */
	public void setCallTarget(final Object root, final Class<?> returnType) {
		final CallState callState = currentState();
		callState.payload = root;
		callState.targetClass = returnType;
	}

	public void clearCallTarget() {
		final CallState callState = currentState();
		callState.payload = null;
		callState.targetClass = null;
	}

	/**
	 * targetClass is cleared before the null check, so it is consumed even when root is null. With
	 * both present, the root's runtime class, such as a generated proxy, is registered under the
	 * interface's name.
	 */
	public void endCall(final Object root, ServiceNameSource source) {
		final CallState callState = currentState();
		putServiceName(source, takePayload(callState), root);
		final Class<?> targetClass = callState.targetClass;
		callState.targetClass = null;
		if ((root != null) && (targetClass != null)) {
			final Class<?> rootClass = root.getClass();
			final ProbeRegistration recorder = contextImpl.getRecorderPart();
			recorder.registerDisplayName(rootClass, targetClass.getName(), 12);
		}
	}

	/**
	 * Pops whatever is on top. Only a TimingSpan with a nonzero handle has a registered metric,
	 * which is cleared by storing null under its handle.
	 */
	public void stopTiming() {
		final CallState callState = currentState();
		if (!callState.callStack.isEmpty()) {
			final Object top = callState.callStack.pop();
			if (top instanceof TimingSpan) {
				final TimingSpan timingSpan = (TimingSpan) top;
				if (timingSpan.spanHandle != 0) {
					callState.context.storeValue(timingSpan.spanHandle, null);
				}
			}
		}
	}

	/**
	 * Server side of tracking. With tracking on and headers {headerName: ["abc"]}, "abc" is
	 * registered and its handle kept. No tracking, a null packet, a missing header, an empty list
	 * or a null first value leave spanHandle at 0. A span is pushed in every case, for stopTiming
	 * to pop.
	 */
	public void startTiming(final Object packet) {
		final CallState callState = currentState();

		final TimingSpan timingSpan = new TimingSpan();
		if (this.isRemoteTracking() && (packet != null)) {
			final Object tempPacket = HeaderAccessor.INSTANCE.getPacket(packet);

			// Only the first value of a multi-valued header is used.
			if (tempPacket instanceof Map) {
				@SuppressWarnings("unchecked")
				final Object value = ((Map<String, List<String>>) tempPacket).get(headerName);
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					final List<Object> values = (List<Object>) value;
					if (!values.isEmpty() && (values.get(0) != null)) {
						final String trackingId = values.get(0).toString();
						timingSpan.spanHandle = callState.context.registerMetric(trackingId, 4, false);
					}
				}
			}
		}

		callState.callStack.push(timingSpan);
	}

	/**
	 * A spanHandle of 0 means no metric was registered for this request.
	 */
	private static class TimingSpan {
		public long spanHandle;
	}

	/**
	 * callStack mixes ActiveCall and TimingSpan entries, so every pop or peek checks the type
	 * before acting.
	 */
	static class CallState extends AbstractProbe.BaseProbeState {
		private final Stack<Object> callStack = new Stack<Object>();

		/**
		 * Set by setPayload or setCallTarget and consumed by takePayload.
		 */
		public Object payload;

		/**
		 * Interface class given to getPort, consumed by endCall.
		 */
		public Class<?> targetClass;

		public CallState(final AbstractProbe interceptionSupport) {
			super(interceptionSupport);
		}
	}

	/**
	 * The source is only asked when both payload and root are non-null. The stored name is the
	 * result's toString. Any Throwable is dropped and leaves the map unchanged.
	 */
	private void putServiceName(ServiceNameSource source, Object payload, Object root) {
		try {
			if ((payload != null) && (root != null)) {
				final Object serviceObject = source.getServiceName(payload);
				if (serviceObject != null) {
					serviceNames.put(root, serviceObject.toString());
				}
			}
		} catch (final Throwable t) {
			// ignored
		}
	}

	/**
	 * Puts the trace id under headerName as a one-element list, replacing any earlier value. A
	 * nested inherited entry holds the outer call's record, so the outer trace id is sent.
	 */
	public void addTrackingHeaders(Map<String, List<String>> headers) {
		if ((headers != null) && this.isRemoteTracking()) {
			final CallState state = currentState();
			if (!state.callStack.isEmpty()) {
				final Object top = state.callStack.peek();
				if (top instanceof ActiveCall) {
					final ActiveCall activeCall = (ActiveCall) top;
					if (activeCall.record != null) {
						final List<String> values = new ArrayList<String>(1);
						values.add(activeCall.record.getTraceId());
						headers.put(headerName, values);
					}
				}
			}
		}
	}

	/**
	 * Same rule as addTrackingHeaders, but writes through a HeaderWriter onto a request object.
	 */
	public void writeTrackingHeader(HeaderWriter writer, Object wsRequest) {
		if ((wsRequest != null) && this.isRemoteTracking()) {
			final CallState state = currentState();
			if (!state.callStack.isEmpty()) {
				final Object top = state.callStack.peek();
				if (top instanceof ActiveCall) {
					final ActiveCall activeCall = (ActiveCall) top;
					if (activeCall.record != null) {
						writer.setRequestHeader(wsRequest, headerName, activeCall.record.getTraceId());
					}
				}
			}
		}
	}

	/**
	 * Proxy entry point. A payload and a transaction are only made when the top is not already an
	 * ActiveCall, so a nested proxy call pushes an empty entry and records nothing. The name is
	 * prefix + service name + "." + method when root is known, else prefix + declaring class + "."
	 * + method. For example, root bound to "OrderService" and a synchronous place() gives
	 * "OrderService.place".
	 */
	public void beginInvocation(final Class<?> pClass, final Object root, final Method method) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isActive();

		final boolean trackRemoteCalls = isRemoteTrackingUpdatePossible();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if ((addServicePayload || trackRemoteCalls)
				&& (callStack.isEmpty() || !(callStack.peek() instanceof ActiveCall))) {
			final Class<?> returnType = method.getReturnType();
			if (addServicePayload) {
				final String servicePrefix = serviceNames.get(root);
				// Response extends Future, so any Future-returning method gets the settings label
				// at index 1 as prefix, and synchronous methods get none.
				final String prefix = returnType == null ? ""
						: (Future.class.isAssignableFrom(returnType) ? metaData.getSettings().getLabel(1) : "");
				if (servicePrefix != null) {
					activeCall.payload = new ServicePayload(contextImpl, new StringBuilder(prefix).append(servicePrefix).append(".")
							.append(method.getName()).toString());
				} else {
					activeCall.payload = new ServicePayload(contextImpl, prefix + methodName(method));
				}
			}
			if (trackRemoteCalls) {
				final boolean async = (returnType == Future.class) || returnType.getName().equals("javax.xml.ws.Response")
						|| returnType.getName().equals("jakarta.xml.ws.Response");
				// The transaction is finished by flushPayload, because this entry is not marked
				// inherited.
				activeCall.attach(state.context.startTransaction(true, addServicePayload, 32768));
			}
		}
		// Pushed in every case, so the after call always has an entry to pop.
		callStack.push(activeCall);
	}

	public void afterInvocation() {
		flushPayload();
	}

	/**
	 * Dispatch invokeAsync entry, marked async so the async label prefixes the name.
	 */
	public void beginAsyncCall(Class pClass, Object root) {
		beginTrackedCall(INVOKE_ASYNC, pClass, root, true);
	}

	public void beginCall(final String methodName, Class pClass, Object root) {
		beginTrackedCall(methodName, pClass, root, false);
	}

	public void afterCall() {
		flushPayload();
	}

	public void afterAsyncCall() {
		flushPayload();
	}

	/**
	 * Unlike beginInvocation, a call nested under an ActiveCall shares the outer record, marked
	 * inherited. Headers then carry the outer trace id, while only the outer entry completes it.
	 * An outermost call's payload name is the bound service name alone, with no method, and no
	 * payload is made for an unknown root.
	 */
	public void beginTrackedCall(final String methodName, final Class<?> pClass, final Object root, boolean async) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isActive();

		final boolean trackRemoteCalls = isRemoteTrackingUpdatePossible();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if (addServicePayload || trackRemoteCalls) {
			if (!callStack.isEmpty() && (callStack.peek() instanceof ActiveCall)) {
				if (trackRemoteCalls) {
					activeCall.record = ((ActiveCall) callStack.peek()).record;
					activeCall.inherited = true;
				}
			} else {
				if (addServicePayload) {
					final String servicePrefix = serviceNames.get(root);
					if (servicePrefix != null) {
						final String prefix = async ? metaData.getSettings().getLabel(1) : "";
						activeCall.payload = new ServicePayload(contextImpl, new StringBuilder(prefix).append(servicePrefix).toString());
					}
				}
				if (trackRemoteCalls) {
					activeCall.attach(state.context.startTransaction(true, addServicePayload, 32768));
				}
			}
		}
		callStack.push(activeCall);
	}

	/**
	 * Axis2 entry point, with the same nesting rules as beginTrackedCall. The name comes from the
	 * operation's QName and the service name reached through the accessor.
	 */
	public void beginAxisCall(AxisAccessor accessor, Object root, boolean sync) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isActive();

		final boolean trackRemoteCalls = isRemoteTrackingUpdatePossible();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if (addServicePayload || trackRemoteCalls) {

			if (!callStack.isEmpty() && (callStack.peek() instanceof ActiveCall)) {
				if (trackRemoteCalls) {
					activeCall.record = ((ActiveCall) callStack.peek()).record;
					activeCall.inherited = true;
				}
			} else {
				if (addServicePayload && (root != null)) {
					QName paramQName = null;
					String prefix = null;
					final Object operationClient = accessor.getAxisOperation(root);
					if (operationClient != null) {
						final Object operationName = accessor.getOperationName(operationClient);
						if (operationName instanceof QName) {
							paramQName = (QName) operationName;

							Object serviceName = accessor.getServiceName(operationClient);
							if (serviceName instanceof String) {
								// Generated suffixes are removed; for example "OrderService_3"
								// becomes "OrderService". A name made only of digits and
								// underscores gives null, and the plain QName is used.
								prefix = stripTrailingDigits((String) serviceName);
							}
						}
					}
					if (paramQName != null) {
						final String coupledPrefix = sync ? "" : metaData.getSettings().getLabel(1);
						final String serviceName;
						// Examples with QName {urn:x}place, synchronous: no prefix gives
						// "{urn:x}place", prefix "OrderService" gives "{urn:x}OrderService.place",
						// and an empty namespace gives "OrderService.place".
						if (prefix == null) {
							serviceName = coupledPrefix + paramQName;
						} else if ((paramQName.getNamespaceURI() == null) || (paramQName.getNamespaceURI().length() == 0)) {
							serviceName = coupledPrefix + prefix + "." + paramQName.getLocalPart();
						} else {
							serviceName = coupledPrefix + "{" + paramQName.getNamespaceURI() + "}" + prefix + "."
									+ paramQName.getLocalPart();
						}
						activeCall.payload = new ServicePayload(contextImpl, serviceName);
					}
				}
				if (trackRemoteCalls) {
					activeCall.attach(
							state.context.startTransaction(true, addServicePayload, 32768));
				}
			}
			// A non-blocking call on OutInAxisOperationClient leaves its record in pendingCalls
			// keyed by that client, for endAxisCall on the worker thread.
			if (!sync && trackRemoteCalls && (activeCall.record != null) && (root != null) && root.getClass().getName()
					.equals("org.apache.axis2.description.OutInAxisOperationClient")) {
				pendingCalls.put(root, activeCall.record);
			}
		}
		callStack.push(activeCall);
	}

	/**
	 * Worker side of a non-blocking Axis2 call. Removing the record means each stored record is
	 * claimed once. The entry is marked inherited, so this thread's flushPayload doesn't complete
	 * it. Without a match the record stays null.
	 */
	public void endAxisCall(AxisAccessor accessor, Object root) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean trackRemoteCalls = this.isRemoteTracking();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if (trackRemoteCalls && (root != null)) {
			final Object responseKey = accessor.getOuterInstance(root);
			if (responseKey != null) {
				activeCall.record = pendingCalls.remove(responseKey);
				activeCall.inherited = true;
			}
		}
		callStack.push(activeCall);
	}

	public void afterAxisCall() {
		flushPayload();
	}

	/**
	 * Walks back over trailing digits and underscores, and returns the rest or null when nothing
	 * is left.
	 */
	private String stripTrailingDigits(String encodedString) {
		int i = encodedString.length() - 1;
		for (; i >= 0; i--) {
			final char c = encodedString.charAt(i);
			if ((c != '_') && ((c < '0') || (c > '9'))) {
				break;
			}
		}
		return (i < 0) ? null : encodedString.substring(0, i + 1);
	}

	public void afterRequest() {
		flushPayload();
	}

	/**
	 * Pops one entry. An ActiveCall's payload is recorded as a node, and its record is completed
	 * only when this entry started it, not when inherited. A TimingSpan popped here is discarded.
	 */
	private void flushPayload() {
		final CallState state = currentState();
		final Stack<Object> callStack = state.callStack;
		if (!callStack.isEmpty()) {
			final Object top = callStack.pop();
			if (top instanceof ActiveCall) {
				final ActiveCall activeCall = (ActiveCall) top;
				if (activeCall.payload != null) {
					contextImpl.recordNode(state.context, activeCall.payload);
				}

				if ((activeCall.record != null) && !activeCall.inherited) {
					state.context.completeTransaction(activeCall.record, activeCall.payload, 32768);
				}
			}
		}
	}

	/**
	 * Same rule as writeTrackingHeader, applied to the response object.
	 */
	public void writeHeader(HeaderWriter sink, Object response) {
		if (response != null) {
			final boolean trackRemoteCalls = this.isRemoteTracking();
			final CallState state = currentState();
			final Stack<Object> callStack = state.callStack;
			if (trackRemoteCalls && !callStack.isEmpty()) {
				final Object top = callStack.peek();
				if ((top instanceof ActiveCall) && (((ActiveCall) top).record != null)) {
					sink.setRequestHeader(response, headerName,
							((ActiveCall) top).record.getTraceId());
				}
			}
		}
	}

	/**
	 * Maps response to the top entry's record, so resolveFuture or resolveWith on the completing
	 * thread can find it.
	 */
	public void storePending(Object response) {
		final boolean trackRemoteCalls = this.isRemoteTracking();
		final CallState state = currentState();
		final Stack<Object> callStack = state.callStack;
		if (trackRemoteCalls && !callStack.isEmpty()) {
			final Object top = callStack.peek();
			if (top instanceof ActiveCall) {
				pendingCalls.put(response, ((ActiveCall) top).record);
			}
		}
	}

	/**
	 * Uses the Fiber packet of root as the key.
	 */
	public void resolveFuture(Object root) {
		resolveResult(root, null);
	}

	public void afterResponse() {
		flushPayload();
	}

	public void resolveWith(ResultSource source, final Object root) {
		resolveResult(root, source);
	}

	public void afterFiber() {
		flushPayload();
	}

	/**
	 * The lookup only runs when this thread has no open entry, so a thread already inside a call
	 * keeps its own context. A found record is removed and marked inherited, so completing it
	 * stays with the entry that started it. An entry is pushed in every case for afterResponse or
	 * afterFiber to pop.
	 */
	private void resolveResult(final Object root, final ResultSource source) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean trackRemoteCalls = this.isRemoteTracking();
		final CallState state = currentState();
		final Stack<Object> callStack = state.callStack;
		if ((root != null) && trackRemoteCalls && callStack.isEmpty()) {
			final Object key = (source == null ? PacketAccessor.INSTANCE.getPacket(root)
					: source.getPacket(root));
			if (key != null) {
				activeCall.record = pendingCalls.remove(key);
				activeCall.inherited = true;
			}
		}
		callStack.push(activeCall);
	}

	/**
	 * Hotspot node carrying the call's display name. Its constructor also passes the new node to
	 * ProbeRegistry.exitSite.
	 */
	private static class ServicePayload extends MetricsNode {
		public ServicePayload(final ProbeContext contextImpl, final String data) {
			super(contextImpl, data);

			ProbeRegistry.exitSite(contextImpl, this);
		}

		@Override
		public int getTypeCode() {
			return -33;
		}
	}

	private CallState currentState() {
		return callStateHolder.get();
	}

	/**
	 * Each thread lazily gets its own CallState bound to this probe.
	 */
	private final ThreadLocal<CallState> callStateHolder = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new CallState(WebServiceInterceptor.this));

	/**
	 * For example, "com.example.OrderPort.place".
	 */
	private String methodName(final Method method) {
		return method.getDeclaringClass().getName() + "." + method.getName();
	}

	/**
	 * Written on the thread that creates a port and read on any thread that later calls it, hence
	 * synchronized.
	 */
	private final Map<Object, String> serviceNames = Collections.synchronizedMap(new ReferenceMap<Object, String>());

	/**
	 * Put on one thread and removed on another, hence synchronized.
	 */
	private final Map<Object, TraceNode> pendingCalls = Collections.synchronizedMap(new ReferenceMap<Object, TraceNode>());

	/**
	 * A web service call on the thread's stack: its hotspot payload and the client call that tracks it, which
	 * an inherited entry shares with the call that started it.
	 */
	static class ActiveCall {
		TraceNode record;
		MetricsNode payload;
		boolean inherited;

		void attach(TraceNode record) {
			this.record = record;
		}
	}

	/**
	 * Header read by startTiming and written by the tracking-header methods.
	 */
	private final String headerName;
}
