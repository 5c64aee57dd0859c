package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistration;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.ReferenceMap;
import com.torrenex.agent.base.util.reflect.FieldRef;
import com.torrenex.agent.base.util.reflect.MethodRef;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.transactions.ProbeRecorder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

/**
 * Tracer for web service calls - records client calls and propagates correlation data over HTTP headers.
 */
@Intercepts(value = @Intercept(name = "addHeader", flags = 6144))
public class WebServiceTracer extends AbstractProbe {
    /** Name of the header used for correlation data propagation. */
    public static final String clientSpanHeader = "X-ejt-ws-cs";
    public static final String parentSpanHeader = "X-ejt-pws";

    /**
     * Mode indices used by describe. They must match the positions in setModeNames, where index 0
     * is Synchronous and index 1 is Asynchronous.
     */
    private static final int syncMode = 0;
    private static final int asyncMode = 1;

    private static final String serviceClassName = "javax/xml/ws/Service";
    private static final String getPortMethodName = "getPort";
    private static final String createDispatchMethodName = "createDispatch";
    private static final String invokeAsyncMethodName = "invokeAsync";
    private static final String invokeMethodName = "invoke";

    /**
     * Keys are the dispatch or proxy objects created by a service, and values are the service
     * names. Weak keys let these entries go away with the clients.
     */
    private final Map<Object, String> serviceNames = Collections.synchronizedMap(new ReferenceMap<Object, String>());
    /**
     * Holds a remote call from the thread that starts an async operation until the worker or fiber
     * thread that sends it takes it out. Keys are weak, so an entry that is never taken does not
     * keep its key alive.
     */
    private final Map<Object, TraceNode> asyncResponses = Collections.synchronizedMap(new ReferenceMap<Object, TraceNode>());

    /**
     * Each thread gets its own stack and reflection caches, so hooks running on different threads
     * never share entries.
     */
    private final ThreadLocal<ThreadState> threadContext = new ThreadLocal<ThreadState>() {
        protected ThreadState createContext() {
            return new ThreadState(WebServiceTracer.this);
        }

        @Override
        protected ThreadState initialValue() {
            return createContext();
        }
    };

    // Header name.
    private final String headerName;

    /**
     * Defaults to the clientSpanHeader name for both reading and writing the correlation header.
     */
    public WebServiceTracer() {
        super(true);
        this.headerName = clientSpanHeader;
    }

    /**
     * @param headerName name of the correlation header
     */
    public WebServiceTracer(final String headerName) {
        super(true);
        this.headerName = headerName;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        final List<InterceptionDefinition> out = new ArrayList<InterceptionDefinition>(
            Arrays.asList(new InterceptionDefinition[] {
                // JAX WS client.
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, createDispatchMethodName,
                                  "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                                  70656).setTargetMethodName("createDispatch"),
                new InterceptionDefinition(serviceClassName, getPortMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 70656).setExitParameterIndices(new int[]{1}).setTargetMethodName("getPort"),
                new InterceptionDefinition(serviceClassName, getPortMethodName,
                                  "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                                  70656).setExitParameterIndices(new int[]{1}).setTargetMethodName("getPort"),
                new InterceptionDefinition(serviceClassName, getPortMethodName, "(Ljava/lang/Class;)Ljava/lang/Object;", 70656).setExitParameterIndices(new int[]{0}).setTargetMethodName("getPort"),
                new InterceptionDefinition(serviceClassName, getPortMethodName, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                                  70656).setExitParameterIndices(new int[]{0}).setTargetMethodName("getPort"),
                new InterceptionDefinition("javax/xml/ws/EndpointReference", getPortMethodName, "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                                  70656).setExitParameterIndices(new int[]{0}).setTargetMethodName("getPort"),
                new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod",
                                  "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
                                  6144).setTargetMethodName("executeHttp").setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "execute",
                                  "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                                  6144).setTargetMethodName("executeHttp4").setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V",
                                  16384).setTargetMethodName("handle").setEnterParameterIndices(new int[]{0})
            }
        ));

        // Add headers to requests written by the JDK's HTTP client.
        if (!(contextImpl.getCollector() instanceof ProbeRecorder)) {
            // The JDK HTTP client's header printing is hooked only when the agent mode is not a
            // SharedMarker.
            out.add(new InterceptionDefinition("sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V", 6144).setTargetMethodName("addHeader"));
        }
        out.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>",
                                  "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144).setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[]{1}));
        out.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>",
                                  "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144).setTargetMethodName("initClientTransport").setEnterParameterIndices(new int[]{1}));
        out.add(new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 16640).setTargetMethodName("axisExecute").setEnterParameterIndices(new int[]{0}));
        out.add(new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V", 16640).setTargetMethodName("axisNonBlocking"));

        // JDK internal JAX WS client.
        out.addAll(Arrays.asList(proxyInstrumentations("com/sun/xml/internal/ws/client/sei/SEIStub",
                                                       "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));

        // JAX WS RI client.
        out.addAll(Arrays.asList(proxyInstrumentations("com/sun/xml/ws/client/sei/SEIStub",
                                                       "com/sun/xml/ws/client/dispatch/DispatchImpl")));

        // Axis 2 JAX WS client.
        out.addAll(Arrays.asList(proxyInstrumentations("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
                                                       "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));

        // Apache CXF JAX WS client.
        out.addAll(Arrays.asList(proxyInstrumentations("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));

        // Async calls management.
        out.addAll(Arrays.asList(fiberInstrumentations("com/sun/xml/internal/ws/client/Stub", "com/sun/xml/internal/ws/api/pipe/Fiber")));
        out.addAll(Arrays.asList(fiberInstrumentations("com/sun/xml/ws/client/Stub", "com/sun/xml/ws/api/pipe/Fiber")));
        out.add(new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>",
                                  "(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V",
                                  6144).setTargetMethodName("cxfInitAsync").setEnterParameterIndices(new int[]{0}));
        // Sized array so toArray fills it in place rather than allocating a second one.
        return out.toArray(new InterceptionDefinition[out.size()]);
    }

    /**
     * Builds the same five hooks for each JAX WS implementation. One is the proxy's invoke(Object,
     * Method, Object[]); the others are the dispatch's invoke, invokeOneWay and both invokeAsync
     * overloads.
     */
    private InterceptionDefinition[] proxyInstrumentations(final String proxyClass, final String dispatchClass) {
        return new InterceptionDefinition[] {new InterceptionDefinition(
            proxyClass, invokeMethodName,
            "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 16640
        ).setTargetMethodName("invocationHandler").setEnterParameterIndices(0, 1),
            new InterceptionDefinition(dispatchClass, invokeMethodName, "(Ljava/lang/Object;)Ljava/lang/Object;", 16640)
                .setTargetMethodName("invoke_invoke"),
            new InterceptionDefinition(dispatchClass, "invokeOneWay", "(Ljava/lang/Object;)V", 16640).setTargetMethodName("invoke_invokeOneWay"),
            new InterceptionDefinition(dispatchClass, invokeAsyncMethodName, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640).setTargetMethodName("invokeAsync"),
            new InterceptionDefinition(dispatchClass, invokeAsyncMethodName, "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
                              16640).setTargetMethodName("invokeAsync")};
    }

    /**
     * Hooks both processAsync overloads to park the remote call under the packet argument, and
     * Fiber.run to pick it up on the thread that resumes the fiber.
     */
    private InterceptionDefinition[] fiberInstrumentations(final String stubClass, final String fiberClass) {
        final String wsBase = stubClass.substring(0, stubClass.length() - "client/Stub".length());
        return new InterceptionDefinition[] {new InterceptionDefinition(stubClass, "processAsync",
                                                        "(L" + wsBase + "api/message/Packet;L" + wsBase + "client/RequestContext;"
                                                            + "L" + fiberClass + "$CompletionCallback;)V",
                                                        6144).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[]{0}),
            new InterceptionDefinition(stubClass, "processAsync",
                              "(L" + wsBase + "client/AsyncResponseImpl;L" + wsBase + "api/message/Packet;"
                                  + "L" + wsBase + "client/RequestContext;L" + fiberClass + "$CompletionCallback;)V",
                              6144).setTargetMethodName("javaProcessAsync").setEnterParameterIndices(new int[]{1}),
            new InterceptionDefinition(fiberClass, "run", "()V", 16640).setTargetMethodName("javaFiberRun")
        };
    }

    @Override
    public ProbeDescriptor getMetaData() {
        final ProbeDescriptor out = ProbeDescriptor.create("Web Services").setHotspot(true).setCached(true).setLegacy(true);
        out.addBooleanDescriptor("Web Service Calls", true, false);
        out.addIndexedCounter("Synchronous Calls", new int[] {syncMode}, "sc", false);
        out.addIndexedCounter("Asynchronous Calls", new int[] {asyncMode}, "ac", false);
        out.addBooleanDescriptor("Call Duration", true, false);
        // Only synchronous calls get a duration average.
        out.addIndexedRate("Average Synchronous Call Duration", new int[] {syncMode}, "sd", false);
        // The order must follow syncMode and asyncMode, since counts and averages refer to modes
        // by index.
        out.addKeys(new String[] {"Synchronous", "Asynchronous"});
        return out;
    }

    /**
     * Caches the JAX WS service name for a created dispatch.
     *
     * @param serviceResult created dispatch
     * @param reserved1 ignored
     * @param reserved2 JAX WS Service that created the dispatch
     */
    public void onServiceCreated(final Object serviceResult, final Class<?> reserved1, final Object reserved2) {
        // The arguments are swapped on purpose. The service that created the dispatch is the
        // object checked and queried for its name, and the dispatch is the map key later looked up
        // by the invoke hooks.
        cacheServiceName(reserved2, serviceResult);
    }

    /**
     * Caches the JAX WS service name for a created proxy and registers a hook for the proxy class.
     *
     * @param proxyResult JAX WS proxy created by the service
     * @param reserved1 ignored
     * @param methodArgs JAX WS Service that created the proxy
     * @param thiz service endpoint interface passed to 'getPort'
     */
    public void onProxyCreated(final Object proxyResult, final Class<?> reserved1, final Object methodArgs, final Class<?> thiz) {
        // Save JAX WS service name in the cache - we'll be able to use it later.
        cacheServiceName(methodArgs, proxyResult);

        // A hook is registered only when getPort returned a proxy and the interface class is
        // known, and only if the registry reports the proxy class still needs one.
        if (proxyResult != null && thiz != null) {
            final Class<?> refClass = proxyResult.getClass();
            final ProbeRegistration registry = contextImpl.getRecorderPart();

            registry.registerDisplayName(refClass, thiz.getName(), 12);
        }
    }

    public void releaseCorrelation(final Class<?> aClass) {
        final ThreadState state = currentContext();
        final Object topRecord;
        final ContextToken token;

        // Pops whatever is on top, and ends an external call only for a ContextToken carrying a
        // nonzero id from readCorrelationHeader.
        if (!state.stack.isEmpty()) {
            topRecord = state.stack.pop();

            if ((topRecord instanceof ContextToken) && ((token = (ContextToken) topRecord).correlationId != 0)) {
                state.context.storeValue(token.correlationId, null);
            }
        }
    }

    /**
     * Reads correlation data from incoming headers and pushes a token onto the stack. Uses reflection and method
     * cache to invoke the getRequestHeaders method.
     *
     * @param aClass ignored
     * @param requestContext ignored
     * @param jaxWsImpl incoming HTTP exchange
     */
    public void readCorrelationHeader(final Class<?> aClass, final Object requestContext, final Object jaxWsImpl) {
        final ThreadState state = currentContext();
        final ContextToken token = new ContextToken();
        Object headers;

        // The token is pushed even when not tracing or when no header is found, so
        // releaseCorrelation always has an entry to pop. A correlationId of 0 means there is no
        // external call to end.
        if (isRemoteTracking() && jaxWsImpl != null) {
            // Get request headers and look for the correlation header in there.
            if (state.getRequestHeadersMethod == null) {
                // Each reflective lookup like this is cached per thread from the first class seen
                // and reused for later calls on that thread.
                state.getRequestHeadersMethod = Reflect.findMethodHierarchy(jaxWsImpl.getClass(), "getRequestHeaders", new Class[0]);
            }
            headers = state.getRequestHeadersMethod.invoke(jaxWsImpl);

            if (headers instanceof Map<?, ?>) {
                headers = ((Map<?, ?>) headers).get(headerName);

                if (headers instanceof List<?>) {
                    final List<?> val = (List<?>) headers;
                    // Only the first header value is read. An empty list or a null first value
                    // leaves correlationId at 0.
                    if (!val.isEmpty() && val.get(0) != null) {
                        token.correlationId = state.context.registerMetric(val.get(0).toString(), 4, false);
                    }
                }
            }
        }

        state.stack.push(token);
    }

    /**
     * The first parameter must be a javax.xml.ws.Service instance to be named. The second is the
     * key under which the name is cached. Any reflection failure just leaves the name uncached.
     */
    private void cacheServiceName(final Object serviceResult, final Object wsKey) {
        try {
            if (serviceResult != null) {
                final ThreadState state = currentContext();

                if (state.serviceType == null) {
                    // Resolved once per thread through the class loader of the first object seen,
                    // then reused for every later call on that thread.
                    state.serviceType = Class.forName("javax.xml.ws.Service", true, serviceResult.getClass().getClassLoader());
                }
                if (state.serviceNameGetter == null) {
                    state.serviceNameGetter = Reflect.findMethod(state.serviceType, "getServiceName", new Class[0]);
                }
                // The isInstance check skips objects that are not Services, so getServiceName is
                // only invoked where it exists.
                if (wsKey != null && state.serviceType.isInstance(serviceResult)) {
                    final Object wsName = state.serviceNameGetter.invoke(serviceResult);

                    if (wsName != null) {
                        serviceNames.put(wsKey, wsName.toString());
                    }
                }
            }
        } catch (Throwable e) {
            // Failures only mean the service name stays unknown.
        }
    }

    /**
     * Adds client call record ID to the outgoing request. Uses reflection and the method cache to invoke the add method.
     *
     * @param reserved1 ignored
     * @param requestList message header to add to
     */
    public void addHeaderValue(final Class<?> reserved1, final Object requestList) {
        if (isRemoteTracking()) {
            final ThreadState state = currentContext();

            if (!state.stack.isEmpty()) {
                final Object topRecord = state.stack.peek();

                if (topRecord instanceof CallRecord) {
                    final CallRecord call = (CallRecord) topRecord;

                    if (call.remoteCall != null) {
                        if (state.addMethod == null) {
                            state.addMethod = Reflect.findMethod(requestList.getClass(), "add", String.class, String.class);
                        }
                        state.addMethod.invoke(requestList, headerName, call.remoteCall.getTraceId());
                    }
                }
            }
        }
    }

    /**
     * Injects client call record id into the outgoing header map.
     *
     * @param reserved1 ignored
     * @param reserved2 ignored
     * @param headerMap map of headers
     */
    public void injectHeaderMap(final Class<?> reserved1, final Object reserved2, final Map<String, List<String>> headerMap) {
        if (headerMap != null && isRemoteTracking()) {
            final ThreadState state = currentContext();

            if (!state.stack.isEmpty()) {
                final Object topRecord = state.stack.peek();

                if (topRecord instanceof CallRecord) {
                    final CallRecord call = (CallRecord) topRecord;

                    if (call.remoteCall != null) {
                        // The header value list replaces any list already stored under headerName.
                        final List<String> headerValue = new ArrayList<String>(1);

                        headerValue.add(call.remoteCall.getTraceId());
                        headerMap.put(headerName, headerValue);
                    }
                }
            }
        }
    }

    /**
     * Sets correlation data header into the outgoing request. Uses reflection and the method cache to invoke the
     * setRequestHeader method.
     *
     * @param reserved1 ignored
     * @param reserved2 ignored
     * @param request request object (possibly null)
     */
    public void setHeaderValue(final Class<?> reserved1, final Object reserved2, final Object request) {
        if (request != null && isRemoteTracking()) {
            final ThreadState state = currentContext();

            if (!state.stack.isEmpty()) {
                final Object topRecord = state.stack.peek();

                if (topRecord instanceof CallRecord) {
                    final CallRecord call = (CallRecord) topRecord;

                    if (call.remoteCall != null) {
                        if (state.setRequestHeaderMethod == null) {
                            state.setRequestHeaderMethod = Reflect.findMethod(request.getClass(), "setRequestHeader", String.class, String.class);
                        }
                        state.setRequestHeaderMethod.invoke(request, headerName, call.remoteCall.getTraceId());
                    }
                }
            }
        }
    }

    /**
     * Injects correlation data header taken from the most recent call record. Uses reflection and the method cache to invoke
     * the methods necessary to inject the correlation header.
     *
     * @param reserved1 ignored
     * @param reserved2 ignored
     * @param method request object (possibly null)
     */
    public void injectHeaderFromState(final Class<?> reserved1, final Object reserved2, final Object method) {
        if (method != null && isRemoteTracking()) {
            final ThreadState state = currentContext();

            if (!state.stack.isEmpty()) {
                final Object topRecord = state.stack.peek();

                if (topRecord instanceof CallRecord) {
                    setHttpHeader(method, state, (CallRecord) topRecord);
                }
            }
        }
    }

    public void setHttpHeader(final Object method, final ThreadState state, final CallRecord call) {
        if (call.remoteCall != null) {
            if (state.setHeaderMethod == null) {
                // The setHeader lookup prefers the org.apache.http.HttpMessage supertype so the
                // one cached method applies to any request class implementing it. If that type is
                // not found, it falls back to the concrete class.
                final Class<?> classRef = Reflect.findTypeByName(method.getClass(), "org.apache.http.HttpMessage");

                state.setHeaderMethod =
                    Reflect.findMethod(classRef != null ? classRef : method.getClass(), "setHeader", String.class, String.class);
            }
            state.setHeaderMethod.invoke(method, headerName, call.remoteCall.getTraceId());
        }
    }

    /**
     * Pushes invocation record on the stack so that when the correlation header is inserted by the JRE (MessageHeaders.print()) the
     * call record key can be added to the response.
     *
     * @param proxyClass invocation handler class
     * @param serviceProxy invocation handler
     * @param reserved1 proxy on which the invocation was made
     * @param method method being invoked
     */
    public void onInvokeEntry(final Class<?> proxyClass, final Object serviceProxy, final Object reserved1, final Method method) {
        final CallRecord out = new CallRecord();
        final boolean wsHooked = contextImpl.isActive();
        final boolean isTracing = isRemoteTracking();
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        // Only the outermost client call opens a span or a remote call. Nested hooks on the same
        // thread push a record sharing the outer remote call, marked handled, so their end hook
        // still has something to pop and does not finish it.
        if ((wsHooked || isTracing) && (stack.isEmpty() || !(stack.peek() instanceof CallRecord))) {
            if (wsHooked) {
                final String objectName = serviceNames.get(reserved1);
                final String prefix =
                    method.getReturnType() != null && Future.class.isAssignableFrom(method.getReturnType())
                        ? metaData.getSettings().getLabel(1) : "";

                if (objectName != null) {
                    out.span = new TracedSpan(contextImpl, prefix + objectName + '.' + method.getName());
                } else {
                    out.span = new TracedSpan(contextImpl, prefix + qualifiedMethodName(method));
                }
            }
            if (isTracing) {
                // Async is decided by the exact return type Future or javax.xml.ws.Response.
                // Subtypes of Future other than Response count as synchronous here.
                final boolean isAsync = method.getReturnType() == Future.class || method.getReturnType().getName().equals("javax.xml.ws.Response");

                out.remoteCall = state.context.startTransaction(true, wsHooked, 32768);
            }
        } else if (isTracing && !stack.isEmpty() && stack.peek() instanceof CallRecord) {
            out.remoteCall = ((CallRecord) stack.peek()).remoteCall;
            out.handled = true;
        }
        // Pushed unconditionally so the matching end hook pops this record and not an outer one.
        stack.push(out);
    }

    /**
     * Creates an invocation entry on the stack that is popped up at the end of the invocation. If the invocation will be responsible for
     * sending a request, an export entry will be created as well.
     *
     * @param methodName method being invoked
     * @param proxyClass proxy class
     * @param proxy proxy object
     */
    public void startSyncInvocation(final String methodName, final Class<?> proxyClass, final Object proxy) {
        startInvocation(methodName, proxyClass, proxy, false);
    }

    /**
     * Tracks the end of a synchronous client call.
     *
     * @param proxyClass proxy class
     *
     */
    public void onResponseEnd(final Class<?> proxyClass) {
        endSpan();
    }

    /**
     * Tracks the end of a synchronous client call.
     *
     * @param methodName method being invoked
     * @param proxyClass proxy class
     *
     */
    public void endInvocation(final String methodName, final Class<?> proxyClass) {
        endSpan();
    }

    /**
     * Creates an invocation entry on the stack that is popped up at the end of the invocation. If the invocation will be responsible for
     * sending a request, an export entry will be created as well.
     *
     * @param proxyClass proxy class
     * @param proxy proxy object
     */
    public void startAsyncInvocation(final Class<?> proxyClass, final Object proxy) {
        startInvocation("invokeAsync", proxyClass, proxy, true);
    }

    /**
     * Ends the current invocation.
     *
     * @param proxyClass proxy class
     */
    public void onFaultEnd(final Class<?> proxyClass) {
        endSpan();
    }

    public void startInvocation(final String methodName, final Class<?> proxyClass, final Object proxy, final boolean isAsync) {
        final CallRecord out = new CallRecord();
        final boolean wsHooked = contextImpl.isActive();
        final boolean isTracing = isRemoteTracking();
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        if (wsHooked || isTracing) {
            // A nested start under an existing CallRecord opens no span and starts no new remote
            // call. It shares the outer remote call and is marked handled, so only the outer
            // record's end finishes it.
            if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
                if (isTracing) {
                    out.remoteCall = ((CallRecord) stack.peek()).remoteCall;
                    out.handled = true;
                }
            } else {
                if (wsHooked) {
                    final String proxyName = serviceNames.get(proxy);

                    if (proxyName != null) {
                        final String prefix;

                        if (isAsync) {
                            prefix = metaData.getSettings().getLabel(1);
                        } else {
                            prefix = "";
                        }
                        // Without a cached service name for this proxy no span is created, though
                        // tracing still starts a remote call.
                        out.span = new TracedSpan(contextImpl, prefix + proxyName);
                    }
                }
                if (isTracing) {
                    out.remoteCall = state.context.startTransaction(true, wsHooked, 32768);
                }
            }
        }
        stack.push(out);
    }

    /**
     * Creates an invocation entry on the stack that is popped up at the end of the invocation. If the invocation will be responsible for
     * sending a request, an export entry will be created as well.
     *
     * @param self class of the operation client
     * @param serviceClient operation client providing access to the operation and service names
     * @param synchronous true when process is synchronous, false when it's asynchronous
     */
    public void startAxisOperation(final Class<?> self, final Object serviceClient, final boolean synchronous) {
        final CallRecord out = new CallRecord();
        final boolean wsHooked = contextImpl.isActive();
        final boolean isTracing = isRemoteTracking();
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        if (wsHooked || isTracing) {
            if (!stack.isEmpty() && stack.peek() instanceof CallRecord) {
                if (isTracing) {
                    out.remoteCall = ((CallRecord) stack.peek()).remoteCall;
                    out.handled = true;
                }
            } else {
                if (wsHooked) {
                    String serviceName = null;
                    QName operationName = null;

                    // Retrieve the axis operation.
                    if (state.axisOpField == null) {
                        state.axisOpField = Reflect.findField(self, "axisOp");
                    }
                    final Object axisOperation = state.axisOpField.get(serviceClient);

                    if (axisOperation != null) {
                        // Set operation name.
                        if (state.axisOperationNameGetter == null) {
                            state.axisOperationNameGetter = Reflect.findMethod(axisOperation.getClass(), "getName", new Class[0]);
                        }
                        final Object axisOperationName = state.axisOperationNameGetter.invoke(axisOperation);

                        if (axisOperationName instanceof QName) {
                            operationName = (QName) axisOperationName;
                        }

                        // Set service name.
                        if (operationName != null) {
                            if (state.axisServiceGetter == null) {
                                state.axisServiceGetter = Reflect.findMethod(axisOperation.getClass(), "getAxisService", new Class[0]);
                            }
                            final Object axisService = state.axisServiceGetter.invoke(axisOperation);

                            if (axisService != null) {
                                if (state.axisServiceNameGetter == null) {
                                    state.axisServiceNameGetter = Reflect.findMethod(axisService.getClass(), "getName", new Class[0]);
                                }
                                final Object axisServiceName = state.axisServiceNameGetter.invoke(axisService);

                                if (axisServiceName instanceof String) {
                                    // For example, "CalcService_12" becomes "CalcService", while
                                    // "123" or an empty name gives null, so the span name falls
                                    // back to the bare operation QName.
                                    serviceName = stripTrailingDigits((String) axisServiceName);
                                }
                            }
                        }
                    }

                    // Set span name.
                    if (operationName != null) {
                        final String prefix;

                        if (synchronous) {
                            prefix = "";
                        } else {
                            prefix = metaData.getSettings().getLabel(1);
                        }

                        final String spanName;

                        // For example, with service "Calc" and operation {urn:x}add the name is
                        // "{urn:x}Calc.add", and without a namespace it is "Calc.add". Without a
                        // service name the QName's own string form is used.
                        if (serviceName == null) {
                            spanName = prefix + operationName;
                        } else if (operationName.getNamespaceURI() == null || operationName.getNamespaceURI().length() == 0) {
                            spanName = prefix + serviceName + '.' + operationName.getLocalPart();
                        } else {
                            spanName = prefix + '{' + operationName.getNamespaceURI() + '}' + serviceName + '.' + operationName.getLocalPart();
                        }

                        out.span = new TracedSpan(contextImpl, spanName);
                    }
                }
                if (isTracing) {
                    out.remoteCall = state.context.startTransaction(true, wsHooked, 32768);
                }
            }

            // Save export entry if asynchronous.
            if (!synchronous && isTracing && out.remoteCall != null && serviceClient != null
                && serviceClient.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient")) {
                asyncResponses.put(serviceClient, out.remoteCall);
            }
        }
        stack.push(out);
    }

    /**
     * Takes the export entry saved for the enclosing operation client and pushes it on the stack so the correlation header
     * can be set on the request.
     *
     * @param self class of the worker
     * @param outer worker whose enclosing instance is looked up
     */
    public void finishAsyncCall(final Class<?> self, final Object outer) {
        // Always pushed so the worker's end hook has a record to pop. When a remote call is found
        // it is marked handled, so that end hook does not finish it.
        final CallRecord out = new CallRecord();
        final boolean isTracing = isRemoteTracking();
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        if (isTracing) {
            // Retrieve outer.
            if (state.outerField == null) {
                // this$0 is the field javac generates for an inner class's enclosing instance,
                // which here is the operation client used as the asyncResponses key.
                state.outerField = Reflect.findField(self, "this$0");
            }
            final Object outerResult = state.outerField.get(outer);

            if (outerResult != null) {
                // The entry is removed, so a saved remote call is used by at most one worker. If
                // nothing was saved, remoteCall stays null and no header is set.
                out.remoteCall = asyncResponses.remove(outerResult);
                out.handled = true; // Pretending we've handled the span to prevent finishing it at the end.
            }
        }

        stack.push(out);
    }

    /**
     * Tracks the end of a dispatch call.
     *
     * @param dispatchClass dispatch class
     */
    public void onDispatchEnd(final Class<?> dispatchClass) {
        endSpan();
    }

    /**
     * Strips trailing digits and underscores; returns null if nothing else remains.
     */
    private String stripTrailingDigits(final String string) {
        // The scan runs from the end and stops at the first character that is neither a digit nor
        // an underscore.
        for (int i = string.length() - 1; i >= 0; i--) {
            final char c = string.charAt(i);

            if (c != '_' && (c < '0' || c > '9')) {
                return string.substring(0, i + 1);
            }
        }
        return null;
    }

    /**
     * Tracks the end of a send.
     *
     * @param reserved ignored
     */
    public void onSendEnd(final Class<?> reserved) {
        endSpan();
    }

    /**
     * Pops the entry pushed by the matching start hook and closes its span, which may be null. It
     * finishes the remote call only when this record started it. A ContextToken popped here is
     * discarded without ending its external call.
     */
    private void endSpan() {
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        if (!stack.isEmpty()) {
            final Object topRecord = stack.pop();

            if (topRecord instanceof CallRecord) {
                final CallRecord call = (CallRecord) topRecord;

                if (call.span != null) {
                    contextImpl.recordNode(state.context, call.span);
                }

                // Records marked handled borrowed their remote call from an outer record or from
                // asyncResponses. Finishing it here would finish it twice or on the wrong thread.
                if (call.remoteCall != null && !call.handled) {
                    state.context.completeTransaction(call.remoteCall, call.span, 32768);
                }
            }
        }
    }

    /**
     * Sets the correlation header on an asynchronous HTTP request.
     *
     * @param reserved ignored
     * @param responseContext ignored
     * @param request request object (possibly null)
     */
    public void recordAsyncResponse(final Class<?> reserved, final Object responseContext, final Object request) {
        if (request != null) {
            final boolean isTracing = isRemoteTracking();
            final ThreadState state = currentContext();
            final Stack<Object> stack = state.stack;

            if (isTracing && !stack.isEmpty()) {
                final Object topRecord = stack.peek();

                if (topRecord instanceof CallRecord) {
                    setHttpHeader(request, state, (CallRecord) topRecord);
                }
            }
        }
    }

    /**
     * Maps a packet to the call on top of the stack.
     *
     * @param self this
     * @param response ignored
     * @param reserved packet object
     */
    public void registerAsyncPacket(final Class<?> self, final Object response, final Object reserved) {
        final boolean isTracing = isRemoteTracking();
        final Stack<Object> stack = currentContext().stack;

        if (isTracing && !stack.isEmpty()) {
            final Object topRecord = stack.peek();

            if (topRecord instanceof CallRecord) {
                // The stored value may be null when the top record has no remote call. A later
                // resumeFiber then pushes a record without one.
                asyncResponses.put(reserved, ((CallRecord) topRecord).remoteCall);
            }
        }
    }

    /**
     * Pushes a call record holding the export entry saved for the fiber's packet, if any.
     *
     * @param self this
     * @param packet fiber object
     */
    public void resumeFiber(final Class<?> self, final Object packet) {
        // The record is pushed even when nothing is found, so onFinishEnd pops it.
        final CallRecord out = new CallRecord();
        final boolean isTracing = isRemoteTracking();
        final ThreadState state = currentContext();
        final Stack<Object> stack = state.stack;

        // Only a fiber running with an empty stack picks up a parked remote call. When a client
        // call is already in progress on this thread, that call's record stays on top.
        if (isTracing && stack.isEmpty()) {
            if (state.packetGetter == null) {
                state.packetGetter = Reflect.findMethod(self, "getPacket", new Class[0]);
            }
            // The packet parameter is the fiber itself. Its getPacket result is the key stored
            // earlier by registerAsyncPacket.
            final Object job = state.packetGetter.invoke(packet);

            if (job != null) {
                out.remoteCall = asyncResponses.remove(job);
                out.handled = true;
            }
        }

        stack.push(out);
    }

    /**
     * Tracks end of invocation within the fiber.
     *
     * @param reserved ignored
     */
    public void onFinishEnd(final Class<?> reserved) {
        endSpan();
    }

    private ThreadState currentContext() {
        return threadContext.get();
    }

    private String qualifiedMethodName(final Method method) {
        return method
            .getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * span is null when not recording, and remoteCall is null when not tracing. When handled is
     * true the record does not own remoteCall and must not finish it.
     */
    private static class CallRecord {
        TracedSpan span;
        TraceNode remoteCall;
        private boolean handled;
    }

    /**
     * A correlationId of 0 means no external call was begun for this request.
     */
    private static class ContextToken {
        public long correlationId;
    }

    private static class TracedSpan extends MetricsNode {
        public TracedSpan(final ProbeContext agentHandle, final String spanName) {
            super(agentHandle, spanName);

            // Each span registers itself with the agent as soon as it is constructed.
            ProbeRegistry.exitSite(agentHandle, this);
        }

        @Override
        public int getTypeCode() {
            return -33;
        }
    }

    /**
     * Thread context for the {@link WebServiceTracer} - use it to store intermediate reflection results and temporary references
     * created at runtime by the bytecode hooker.
     */
    public class ThreadState extends AbstractProbe.BaseProbeState {
        // The javax.xml.ws.Service class.
        private Class<?> serviceType;
        // Used to retrieve service name.
        private MethodRef serviceNameGetter;
        // Header setter methods.
        private MethodRef setRequestHeaderMethod;
        private MethodRef setHeaderMethod;
        private MethodRef getRequestHeadersMethod;
        private MethodRef addMethod;
        /**
         * Every entry hook pushes exactly one entry on this stack, either a CallRecord or a
         * ContextToken, and every end hook pops exactly one. That balance is why the push happens
         * even when nothing is recorded or traced.
         */
        private Stack<Object> stack = new Stack<Object>();
        public FieldRef axisOpField;
        public MethodRef axisServiceGetter;
        public MethodRef axisServiceNameGetter;
        public MethodRef axisOperationNameGetter;
        // Field holding the enclosing instance of the worker.
        public FieldRef outerField;
        // Used to retrieve the fiber's packet.
        public MethodRef packetGetter;

        /**
         * Constructor.
         *
         * @param tracer parent tracer
         */
        public ThreadState(final AbstractProbe tracer) {
            super(tracer);
        }
    }
}
