package com.torrenex.agent.base.h.a.webservice;

import com.torrenex.agent.base.Agent;
import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.base.Suppliers;
import com.torrenex.agent.base.model.probe.meta.MetaData;
import com.torrenex.agent.base.interception.BaseInterceptor;
import com.torrenex.agent.base.interception.CallRecord;
import com.torrenex.agent.base.interception.CallRecorder;
import com.torrenex.agent.base.interception.Diagnostics;
import com.torrenex.agent.base.interception.probes.common.DefaultSettings;
import com.torrenex.agent.base.interception.probes.common.HeaderSink;
import com.torrenex.agent.base.interception.probes.common.Settings;
import com.torrenex.agent.base.interception.probes.common.Settings.ActiveCall;
import com.torrenex.agent.base.interception.payload.Payload;
import com.torrenex.agent.base.interception.context.InvocationContext;
import com.torrenex.agent.base.interception.meta.MetaDataBuilder;
import com.torrenex.agent.base.interception.meta.TrackingId;
import com.torrenex.agent.base.interception.loading.ClassLoaders;
import com.torrenex.agent.base.util.InterceptionMethod;
import com.torrenex.agent.base.util.InterceptorTag;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.collections.Stack;
import com.torrenex.agent.base.util.collections.cache.builder.CacheBuilder;
import com.torrenex.agent.base.util.reflection.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

public class WebServiceInterceptor extends BaseInterceptor {
	private static final int FIRST_INDEX = 0;

	private static final int SECOND_INDEX = 1;

	private static final String JAVAX_SERVICE_CLASS = "javax/xml/ws/Service";

	private static final String JAKARTA_SERVICE_CLASS = "jakarta/xml/ws/Service";

	private static final String GET_PORT = "getPort";

	private static final String CREATE_DISPATCH = "createDispatch";

	private static final String INVOKE_ASYNC = "invokeAsync";

	private static final String INVOKE = "invoke";

	public static final String WEB_SERVICE_CALLS_LABEL = "Web Service Calls";

	public static final String SYNCHRONOUS_CALLS_LABEL = "Synchronous Calls";

	public static final String ASYNCHRONOUS_CALLS_LABEL = "Asynchronous Calls";

	public static final String CALL_DURATION_LABEL = "Call Duration";

	public static final String AVERAGE_SYNC_DURATION_LABEL = "Average Synchronous Call Duration";

	public static final String SYNCHRONOUS_LABEL = "Synchronous";

	public static final String ASYNCHRONOUS_LABEL = "Asynchronous";

	public interface ServiceNameSource {
		public Object getServiceObject(Object target);
	}

	public interface HeaderWriter {
		public void addHeader(Object target, String headerName, String headerValue);
	}

	public interface AxisAccessor {
		public Object getOperationClient(Object target);

		public Object getOperationName(Object target);

		public Object getServiceName(Object target);

		public Object getResponseKey(Object target);
	}

	public abstract static class HeaderAccessor {
		public abstract Object getPacket(Object target);

		public static final HeaderAccessor INSTANCE;

		public static class RequestHeaderAccessor extends HeaderAccessor {
			private static final Method GET_REQUEST_HEADERS;

			static {
				// If the class or method cannot be found the method stays null and getPacket
				// returns null for every target.
				Method method = null;
				try {
					method = ReflectionUtil.findMethod(Class.forName("com.sun.net.httpserver.HttpExchange"), "getRequestHeaders",
							new Class[0]).value;
				} catch (Throwable t) {
				}
				GET_REQUEST_HEADERS = method;
			}

			@Override
			public Object getPacket(final Object target) {
				if (GET_REQUEST_HEADERS != null) {
					try {
						return GET_REQUEST_HEADERS.invoke(target, ReflectionUtil.NO_ARGS);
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
			if (JavaVersion.isModular()) {
				headerAccessorClass = ClassLoaders.loadIsolated(RequestHeaderAccessor.class.getName(), AgentConfig.getLoaderRoot(),
						ClassLoaders.getAgentLoader());
			}
			if (headerAccessorClass != null) {
				try {
					instance = (HeaderAccessor) headerAccessorClass.newInstance();
				} catch (final Throwable t) {
					Diagnostics.logError(t);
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

	public interface ResultSource {
		public Object getResult(Object target);
	}

	public abstract static class PacketAccessor {
		public abstract Object getPacket(Object target);

		public static final PacketAccessor INSTANCE;

		public static class FiberPacketAccessor extends PacketAccessor {
			private static final Method GET_PACKET;

			static {
				// Lookup failure leaves GET_PACKET null; getPacket then always returns null.
				Method method = null;
				try {
					method = ReflectionUtil.findDeclaredMethod(Class.forName("com.sun.xml.internal.ws.api.pipe.Fiber"), "getPacket",
							new Class[0]).method;
				} catch (Throwable t) {
				}
				GET_PACKET = method;
			}

			@Override
			public Object getPacket(final Object target) {
				if (GET_PACKET != null) {
					try {
						return GET_PACKET.invoke(target, ReflectionUtil.NO_ARGS);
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
				packetAccessorClass = ClassLoaders.loadIsolated(FiberPacketAccessor.class.getName(), AgentConfig.getLoaderRoot(),
						ClassLoaders.getAgentLoader());
			}
			if (packetAccessorClass != null) {
				try {
					instance = (PacketAccessor) packetAccessorClass.newInstance();
				} catch (final Throwable t) {
					Diagnostics.logError(t);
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

	public WebServiceInterceptor() {
		this(true, new DefaultSettings());
	}

	/**
	 * The header name is read once here; later changes to the settings are not seen.
	 */
	public WebServiceInterceptor(final boolean enabled, final Settings settings) {
		super(enabled);
		headerName = settings.getHeaderName();
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// The index passed to withArguments is a zero-based argument position: getPort(QName,
		// Class) hands over the Class at SECOND_INDEX, getPort(Class) at FIRST_INDEX. Each Service
		// entry is listed for both the javax and jakarta packages.
		final List<InterceptionMethod> interceptionMethods = new ArrayList<InterceptionMethod>(Arrays.asList(
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.WS),

				new InterceptionMethod(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { SECOND_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						721554505728L).withArguments(new int[] { SECOND_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
						.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod(JAVAX_SERVICE_CLASS, GET_PORT,
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.WS),
				new InterceptionMethod("javax/xml/ws/EndpointReference", GET_PORT,
						"(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.WS),

				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljakarta/xml/ws/EndpointReference;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, CREATE_DISPATCH,
						"(Ljakarta/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;",
						721554505728L).withHandler(CREATE_DISPATCH)
								.withTag(InterceptorTag.JAKARTA_WS),

				new InterceptionMethod(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { SECOND_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
						721554505728L).withArguments(new int[] { SECOND_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, GET_PORT, "(Ljava/lang/Class;)Ljava/lang/Object;", 721554505728L)
						.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod(JAKARTA_SERVICE_CLASS, GET_PORT,
						"(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.JAKARTA_WS),
				new InterceptionMethod("jakarta/xml/ws/EndpointReference", GET_PORT,
						"(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 721554505728L)
								.withArguments(new int[] { FIRST_INDEX }).withHandler(GET_PORT)
								.withTag(InterceptorTag.JAKARTA_WS),

				new InterceptionMethod("org/apache/commons/httpclient/HttpClient", "executeMethod",
						"(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
						6144L).withHandler(
								"executeHttp").withArguments(new int[] { SECOND_INDEX })
										.withTag(InterceptorTag.WS_APACHE3),

				new InterceptionMethod("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle",
						"(Lcom/sun/net/httpserver/HttpExchange;)V", 16384L).withHandler("handle")
								.withArguments(new int[] { FIRST_INDEX }),
				new InterceptionMethod("com/sun/xml/ws/transport/http/server/WSHttpHandler", "handle",
						"(Lcom/sun/net/httpserver/HttpExchange;)V", 16384L).withHandler("handle")
								.withArguments(new int[] { FIRST_INDEX })));
		interceptionMethods.add(new InterceptionMethod("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport",
				"<init>", "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144L)
						.withHandler("initClientTransport").withArguments(new int[] { SECOND_INDEX }));
		interceptionMethods.add(new InterceptionMethod("com.sun.xml.ws.transport.http.client.HttpClientTransport",
				"<init>", "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144L)
						.withHandler("initClientTransport").withArguments(new int[] { SECOND_INDEX }));
		interceptionMethods
				.add(new InterceptionMethod("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 34359755008L)
						.withHandler("axisExecute")
						.withArguments(new int[] { FIRST_INDEX }).withTag(InterceptorTag.WS_AXIS));
		interceptionMethods.add(
				new InterceptionMethod("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker",
						"run", "()V", 34359755008L).withHandler("axisNonBlocking").withTag(InterceptorTag.WS_AXIS));
		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("com/sun/xml/internal/ws/client/sei/SEIStub",
				"com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("com/sun/xml/ws/client/sei/SEIStub",
				"com/sun/xml/ws/client/dispatch/DispatchImpl")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
				"org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));

		interceptionMethods.addAll(Arrays.asList(buildServiceInterceptions("org/apache/cxf/jaxws/JaxWsClientProxy",
				"org/apache/cxf/jaxws/DispatchImpl")));

		interceptionMethods
				.add(new InterceptionMethod("com/sun/xml/internal/ws/client/Stub", "processAsync",
						"(Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144L).withHandler(
								"javaProcessAsync")
										.withArguments(new int[] { FIRST_INDEX }));

		interceptionMethods.add(
				new InterceptionMethod("com/sun/xml/internal/ws/client/Stub", "processAsync",
						"(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V",
						6144L).withHandler(
								"javaProcessAsync").withArguments(new int[] { SECOND_INDEX }));

		interceptionMethods.add(new InterceptionMethod("com/sun/xml/internal/ws/api/pipe/Fiber", "run", "()V", 34359755008L)
				.withHandler("javaFiberRunInternal"));
		interceptionMethods
				.add(new InterceptionMethod("com/sun/xml/ws/api/pipe/Fiber", "run", "()V", 34359755008L)
						.withHandler("javaFiberRun").withTag(
								InterceptorTag.WS_FIBER));

		interceptionMethods.add(new InterceptionMethod("com/sun/xml/ws/client/Stub", "processAsync",
				"(Lcom/sun/xml/ws/client/AsyncResponseImpl;Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;Lcom/sun/xml/ws/api/pipe/Fiber$CompletionCallback;)V",
				6144L).withHandler("javaProcessAsync").withArguments(
						new int[] { SECOND_INDEX }));

		interceptionMethods.add(
				new InterceptionMethod("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>",
						"(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V",
						6144L).withHandler(
						"cxfInitAsync").withArguments(new int[] { FIRST_INDEX }).withTag(
						InterceptorTag.APACHE_4_HTTP));
		return interceptionMethods.toArray(new InterceptionMethod[0]);
	}

	/**
	 * The proxy invoke passes the Method and its argument array positions 0 and 1 to the handler.
	 * Both javax and jakarta Response signatures are listed because the same dispatch class name
	 * is used for both.
	 */
	private InterceptionMethod[] buildServiceInterceptions(final String stubName, final String disaptchName) {
		return new InterceptionMethod[] {
				new InterceptionMethod(stubName, INVOKE,
						"(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 4294983936L)
								.withHandler("invocationHandler")
								.withArguments(
										new int[] { FIRST_INDEX, SECOND_INDEX }),
				new InterceptionMethod(disaptchName, INVOKE, "(Ljava/lang/Object;)Ljava/lang/Object;", 38654722304L).withHandler(
						INVOKE + "_" + INVOKE),
				new InterceptionMethod(disaptchName, "invokeOneWay", "(Ljava/lang/Object;)V", 38654722304L)
						.withHandler(INVOKE + "_" + "invokeOneWay"),

				new InterceptionMethod(disaptchName, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 38654722304L)
						.withHandler(
						INVOKE_ASYNC),
				new InterceptionMethod(disaptchName, INVOKE_ASYNC,
						"(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 38654722304L).withHandler(
								INVOKE_ASYNC),

				new InterceptionMethod(disaptchName, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljakarta/xml/ws/Response;", 38654722304L)
						.withHandler(
						INVOKE_ASYNC),
				new InterceptionMethod(disaptchName, INVOKE_ASYNC,
						"(Ljava/lang/Object;Ljakarta/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 38654722304L).withHandler(
								INVOKE_ASYNC)
		};
	}

	@Override
	public MetaData getMetaData() {
		final MetaDataBuilder metaData = (MetaDataBuilder) MetaData.create("Web Services").setRecorded(true).setCharted(true)
				.setTracked(
				true);
		metaData.addGroup(WEB_SERVICE_CALLS_LABEL);
		metaData.addCountSeries(SYNCHRONOUS_CALLS_LABEL, new int[] { 0 }, "sc", false);
		metaData.addCountSeries(ASYNCHRONOUS_CALLS_LABEL, new int[] { 1 }, "ac", false);
		metaData.addGroup(CALL_DURATION_LABEL);
		metaData.addAverageSeries(AVERAGE_SYNC_DURATION_LABEL, new int[] { 0 }, "sd", false);
		metaData.setCategories(new String[] { SYNCHRONOUS_LABEL, ASYNCHRONOUS_LABEL });
		metaData.setCategorized(true);
		return metaData;
	}

	public void setPayload(final Object object) {
		final CallState callState = currentState();
		callState.payload = object;
	}

	public void clearPayload() {
		final CallState callState = currentState();
		callState.payload = null;
	}

	public void bindServiceName(final Object root, final ServiceNameSource source) {
		final CallState callState = currentState();
		putServiceName(source, takePayload(callState), root);
	}

	/**
	 * Reads and clears in one step so a payload is bound at most once.
	 */
	private Object takePayload(final CallState callState) {
		Object result = callState.payload;
		callState.payload = null;
		return result;
	}

	/**
	 * Holds the getPort root until endCall names it; clearCallTarget discards both values.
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
	 * Consumes both the payload and the target class so a later call on this thread cannot reuse
	 * them. The root's class is named after the target class only when the recorder still needs a
	 * name for it.
	 */
	public void endCall(final Object root, ServiceNameSource source) {
		final CallState callState = currentState();
		putServiceName(source, takePayload(callState), root);
		final Class<?> targetClass = callState.targetClass;
		callState.targetClass = null;
		if ((root != null) && (targetClass != null)) {
			final Class<?> rootClass = root.getClass();
			final CallRecorder recorder = contextImpl.getCallRecorder();
			if (recorder.needsName(rootClass, 12)) {
				recorder.assignName(rootClass, targetClass.getName(), 12);
			}
		}
	}

	public void stopTiming() {
		final CallState callState = currentState();
		if (!callState.callStack.isEmpty()) {
			final Object top = callState.callStack.pop();
			if (top instanceof TimingSpan) {
				final TimingSpan timingSpan = (TimingSpan) top;
				// Ends the server call only for a span startTiming actually opened; any other top
				// entry is popped and dropped.
				if (timingSpan.spanHandle != 0) {
					callState.tracker.endServerCall(timingSpan.spanHandle, null);
				}
			}
		}
	}

	public void startTiming(final Object packet) {
		final CallState callState = currentState();

		// Pushed even when no tracking header is found, so stopTiming always has an entry to pop.
		// A spanHandle of 0 means no server call was started.
		final TimingSpan timingSpan = new TimingSpan();
		if (this.isRemoteTracking() && (packet != null)) {
			final Object tempPacket = HeaderAccessor.INSTANCE.getPacket(packet);

			if (tempPacket instanceof Map) {
				@SuppressWarnings("unchecked")
				final Object value = ((Map<String, List<String>>) tempPacket).get(headerName);
				if (value instanceof List) {
					@SuppressWarnings("unchecked")
					final List<Object> values = (List<Object>) value;
					// Only the first value of the tracking header is parsed; an empty list, a null
					// first value or an unparsable id leaves the span untracked.
					if (!values.isEmpty() && (values.get(0) != null)) {
						final TrackingId trackingId = TrackingId.parse(values.get(0).toString());
						if (trackingId != null) {
							timingSpan.spanHandle = callState.tracker.startServerCall(trackingId, 4, false);
						}
					}
				}
			}
		}

		callState.callStack.push(timingSpan);
	}

	private static class TimingSpan {
		public long spanHandle;
	}

	/**
	 * Per-thread state; callStack holds both ActiveCall and TimingSpan entries and must stay
	 * balanced across begin/after pairs.
	 */
	static class CallState extends InterceptorState {
		private final Stack<Object> callStack = Settings.stacks().newStack();

		public Object payload;

		public Class<?> targetClass;

		public CallState(final BaseInterceptor interceptionSupport) {
			super(interceptionSupport);
		}
	}

	/**
	 * Failures in the source are swallowed so naming never disturbs the intercepted call. Keys are
	 * weak, so an entry goes away with its root.
	 */
	private void putServiceName(ServiceNameSource source, Object payload, Object root) {
		try {
			if ((payload != null) && (root != null)) {
				final Object serviceObject = source.getServiceObject(payload);
				if (serviceObject != null) {
					serviceNames.put(root, serviceObject.toString());
				}
			}
		} catch (final Throwable t) {
			// ignored
		}
	}

	/**
	 * Only reads the top of the stack; it must run between a begin and its after. Any existing
	 * values under the header name are replaced by the single tracking value.
	 */
	public void addTrackingHeaders(Map<String, List<String>> headers) {
		if ((headers != null) && this.isRemoteTracking()) {
			final CallState state = (CallState) currentState();
			if (!state.callStack.isEmpty()) {
				final Object top = state.callStack.peek();
				if (top instanceof ActiveCall) {
					final ActiveCall activeCall = (ActiveCall) top;
					if (activeCall.record != null) {
						final List<String> values = new ArrayList<String>(1);
						values.add(activeCall.record.toHeaderValue());
						headers.put(headerName, values);
					}
				}
			}
		}
	}

	/**
	 * Peeks without popping, so it must run inside an open call; nothing is written when the top
	 * entry has no record.
	 */
	public void writeTrackingHeader(HeaderWriter writer, Object wsRequest) {
		if ((wsRequest != null) && this.isRemoteTracking()) {
			final CallState state = (CallState) currentState();
			if (!state.callStack.isEmpty()) {
				final Object top = state.callStack.peek();
				if (top instanceof ActiveCall) {
					final ActiveCall activeCall = (ActiveCall) top;
					if (activeCall.record != null) {
						writer.addHeader(wsRequest, headerName, activeCall.record.toHeaderValue());
					}
				}
			}
		}
	}

	public void beginInvocation(final Class<?> pClass, final Object root, final Method method) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isPayloadRecording();

		final boolean trackRemoteCalls = isRemoteTrackingUpdatePossible();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		// Only the outermost invocation builds a payload and starts a client call; a nested one
		// still pushes an empty ActiveCall so flushPayload pops the right entry.
		if ((addServicePayload || trackRemoteCalls)
				&& (callStack.isEmpty() || !(callStack.peek() instanceof ActiveCall))) {
			final Class<?> returnType = method.getReturnType();
			if (addServicePayload) {
				final String servicePrefix = serviceNames.get(root);
				// Any Future subtype gets the asynchronous category prefix. With "OrderService"
				// bound for root and a method "place", the label is that prefix plus
				// "OrderService.place"; without a bound name it is the declaring class name plus
				// ".place".
				final String prefix = returnType == null ? ""
						: (Future.class.isAssignableFrom(returnType) ? metaData.getCategories().prefix(1) : "");
				if (servicePrefix != null) {
					activeCall.payload = new ServicePayload(contextImpl, new StringBuilder(prefix).append(servicePrefix).append(".")
							.append(method.getName()).toString());
				} else {
					activeCall.payload = new ServicePayload(contextImpl, prefix + methodName(method));
				}
			}
			if (trackRemoteCalls) {
				// The tracking flag counts only Future itself or a Response type as async, while
				// the payload prefix above accepts any Future subtype.
				final boolean async = (returnType == Future.class) || returnType.getName().equals("javax.xml.ws.Response")
						|| returnType.getName().equals("jakarta.xml.ws.Response");
				activeCall.attach(state.tracker.startClientCall(pClass.getName(), INVOKE, async));
			}
		}
		callStack.push(activeCall);
	}

	public void afterInvocation() {
		flushPayload();
	}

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

	public void beginTrackedCall(final String methodName, final Class<?> pClass, final Object root, boolean async) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isPayloadRecording();

		final boolean trackRemoteCalls = isRemoteTrackingUpdatePossible();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if (addServicePayload || trackRemoteCalls) {
			// Only the outermost call gets its own payload and client call. A nested one shares
			// the outer record so headers carry the same value, and is marked inherited so
			// flushPayload leaves ending it to the outer entry.
			if (!callStack.isEmpty() && (callStack.peek() instanceof ActiveCall)) {
				if (trackRemoteCalls) {
					activeCall.record = ((ActiveCall) callStack.peek()).record;
					activeCall.inherited = true;
				}
			} else {
				if (addServicePayload) {
					final String servicePrefix = serviceNames.get(root);
					if (servicePrefix != null) {
						final String prefix = async ? metaData.getCategories().prefix(1) : "";
						// Unlike beginInvocation there is no fallback name, so with no bound
						// service name no payload is recorded. For an async call named "Orders"
						// the label is the category prefix at index 1 followed by "Orders".
						activeCall.payload = new ServicePayload(contextImpl, new StringBuilder(prefix).append(servicePrefix).toString());
					}
				}
				if (trackRemoteCalls) {
					activeCall.attach(state.tracker.startClientCall(pClass.getName(), methodName, async));
				}
			}
		}
		callStack.push(activeCall);
	}

	public void beginAxisCall(AxisAccessor accessor, Object root, boolean sync) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean addServicePayload = contextImpl.isPayloadRecording();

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
					final Object operationClient = accessor.getOperationClient(root);
					if (operationClient != null) {
						final Object operationName = accessor.getOperationName(operationClient);
						if (operationName instanceof QName) {
							paramQName = (QName) operationName;

							Object serviceName = accessor.getServiceName(operationClient);
							if (serviceName instanceof String) {
								prefix = stripTrailingDigits((String) serviceName);
							}
						}
					}
					if (paramQName != null) {
						// Label forms, assuming operation "op" and service "Orders_12": with
						// namespace "urn:x" gives "{urn:x}Orders.op"; with an empty namespace
						// gives "Orders.op"; with no usable service name the QName's own string
						// form is used.
						final String coupledPrefix = sync ? "" : metaData.getCategories().prefix(1);
						final String serviceName;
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
							state.tracker.startClientCall("org.apache.axis2.client.OperationClient", "execute", !sync));
				}
			}
			if (!sync && trackRemoteCalls && (activeCall.record != null) && (root != null) && root.getClass().getName()
					.equals("org.apache.axis2.description.OutInAxisOperationClient")) {
				// Kept only for the non-blocking Axis client, whose response is handled later.
				// endAxisCall finds this record again only when getResponseKey returns the key
				// stored here, so the two must agree.
				pendingCalls.put(root, activeCall.record);
			}
		}
		callStack.push(activeCall);
	}

	public void endAxisCall(AxisAccessor accessor, Object root) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean trackRemoteCalls = this.isRemoteTracking();

		final CallState state = currentState();

		final Stack<Object> callStack = state.callStack;
		if (trackRemoteCalls && (root != null)) {
			final Object responseKey = accessor.getResponseKey(root);
			if (responseKey != null) {
				// Removing the entry means a second lookup with the same key finds nothing.
				activeCall.record = pendingCalls.remove(responseKey);
				activeCall.inherited = true;
			}
		}
		// Always pushed, even without a record, so afterAxisCall stays balanced. The record is
		// marked inherited so this thread never ends a client call it did not start.
		callStack.push(activeCall);
	}

	public void afterAxisCall() {
		flushPayload();
	}

	/**
	 * Strips trailing digits and underscores: "Orders_12" gives "Orders". Returns null when
	 * nothing is left, e.g. for "123", "_" or an empty string, which makes the caller fall back to
	 * the plain QName.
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
	 * Every begin, start and resolve method pushes exactly one entry and its matching after method
	 * pops one, so calls must be strictly nested per thread. The client call ends only when this
	 * entry started it; an inherited record belongs to the outer or originating entry, and ending
	 * it here would close it twice.
	 */
	private void flushPayload() {
		final CallState state = currentState();
		final Stack<Object> callStack = state.callStack;
		if (!callStack.isEmpty()) {
			final Object top = callStack.pop();
			if (top instanceof ActiveCall) {
				final ActiveCall activeCall = (ActiveCall) top;
				recordPayload(state.tracker, activeCall.payload, 0);

				if ((activeCall.record != null) && !activeCall.inherited) {
					state.tracker.endClientCall();
				}
			}
		}
	}

	/**
	 * Peeks without popping; the header is set only when the current call carries a record.
	 */
	public void writeHeader(HeaderSink sink, Object response) {
		if (response != null) {
			final boolean trackRemoteCalls = this.isRemoteTracking();
			final CallState state = (CallState) currentState();
			final Stack<Object> callStack = state.callStack;
			if (trackRemoteCalls && !callStack.isEmpty()) {
				final Object top = callStack.peek();
				if ((top instanceof ActiveCall) && (((ActiveCall) top).record != null)) {
					sink.setHeader(response, headerName,
							((ActiveCall) top).record.toHeaderValue());
				}
			}
		}
	}

	/**
	 * Keys the current record by the response object so resolveFuture or resolveWith can pick it
	 * up later, possibly on another thread.
	 */
	public void storePending(Object response) {
		final boolean trackRemoteCalls = this.isRemoteTracking();
		final CallState state = (CallState) currentState();
		final Stack<Object> callStack = state.callStack;
		if (trackRemoteCalls && !callStack.isEmpty()) {
			final Object top = callStack.peek();
			if (top instanceof ActiveCall) {
				pendingCalls.put(response, ((ActiveCall) top).record);
			}
		}
	}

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

	private void resolveResult(final Object root, final ResultSource source) {
		final ActiveCall activeCall = new ActiveCall();

		final boolean trackRemoteCalls = this.isRemoteTracking();
		final CallState state = (CallState) currentState();
		final Stack<Object> callStack = state.callStack;
		// Looks up a pending record only when nothing else is on this thread's stack, i.e. when
		// the response arrives outside any tracked call. Removing the entry means each pending
		// record is resumed at most once.
		if ((root != null) && trackRemoteCalls && callStack.isEmpty()) {
			final Object key = (source == null ? PacketAccessor.INSTANCE.getPacket(root)
					: source.getResult(root));
			if (key != null) {
				activeCall.record = pendingCalls.remove(key);
				activeCall.inherited = true;
			}
		}
		// Pushed even when nothing was found, so the paired afterFiber or afterResponse pop stays
		// balanced.
		callStack.push(activeCall);
	}

	private static class ServicePayload extends Payload {
		/**
		 * Registers itself with Diagnostics on construction, so every created payload is
		 * registered even if never recorded.
		 */
		public ServicePayload(final InvocationContext contextImpl, final String data) {
			super(contextImpl, data);

			Diagnostics.registerPayload(contextImpl, this);
		}

		@Override
		public int getType() {
			return -33;
		}
	}

	private CallState currentState() {
		return callStateHolder.get();
	}

	@SuppressWarnings("unchecked")
	private final ThreadLocal<CallState> callStateHolder = Agent.getInstance().newThreadLocal(new Suppliers.Supplier() {
		public CallState newState() {
			return new CallState(WebServiceInterceptor.this);
		}

		@Override
		public Object create() {
			return newState();
		}
	});

	private String methodName(final Method method) {
		return method.getDeclaringClass().getName() + "." + method.getName();
	}

	/**
	 * Weak keys let port and dispatch objects be collected without being held by this cache.
	 */
	private final Map<Object, String> serviceNames = new CacheBuilder().weakKeys().build();

	/**
	 * Weak keys let pending entries vanish when their response or client object is collected, so
	 * unresolved async calls do not accumulate.
	 */
	private final Map<Object, CallRecord> pendingCalls = new CacheBuilder().weakKeys().build();

	private final String headerName;
}
