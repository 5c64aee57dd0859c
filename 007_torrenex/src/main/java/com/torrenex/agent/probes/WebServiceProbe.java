/*
 * Instruments JAX-WS clients and servers to time web service calls and carry a correlation
 * reference in an HTTP header. openScope hooks Service.createDispatch and getPort, client proxy
 * and dispatch invocations for four client stacks, an HttpClient execute call and a server
 * handler. afterGetPort and afterCreateDispatch store service names in serviceNames, keyed by the
 * source object. Each thread's ThreadContext stack pairs pushes with pops: onInvokeBegin and
 * beginInvoke push an InvokeState that finishCall pops, captureCorrelation pushes a
 * CorrelationState that afterAsyncCall pops, and the header injectors only peek at the top.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe.spec.Instrumented;
import com.torrenex.agent.core.probe.spec.MethodSpec;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.HotspotRecorder;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.core.util.collections.ObjectStack;
import com.google.common.collect.MapMaker;
import com.torrenex.agent.core.util.reflect.MethodRef;
import com.torrenex.agent.core.util.reflect.Reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The addHeader spec uses the same flags as the MessageHeader.print hook that openScope registers
 * under that method name.
 */
@Instrumented(methods=
@MethodSpec(name="addHeader",flags=6144))
public class WebServiceProbe extends AbstractInterceptor {
  /**
   * Default value of headerName, set by the no-argument constructor.
   */
  public static final String CS_HEADER = "X-ejt-ws-cs";
  public static final String PWS_HEADER = "X-ejt-pws";
  /**
   * Indices 0 and 1 match the "Synchronous" and "Asynchronous" series set in getConfig.
   */
  private static final int SYNC_INDEX = 0;
  private static final int ASYNC_INDEX = 1;
  private static final String SERVICE_CLASS = "javax/xml/ws/Service";
  private static final String GET_PORT = "getPort";
  private static final String CREATE_DISPATCH = "createDispatch";
  private static final String INVOKE_ASYNC = "invokeAsync";
  private static final String INVOKE = "invoke";
  /**
   * Concurrent map shared by all threads; recordServiceName writes it, and onInvokeBegin and
   * beginInvoke read it.
   */
  private final Map<Object, String> serviceNames = new MapMaker().makeMap();
  /**
   * Each thread gets its own ThreadContext through initialValue on its first get.
   */
  private final ThreadLocal<ThreadContext> contexts = new ThreadLocal() {
    protected WebServiceProbe.ThreadContext createContext() {
      return new WebServiceProbe.ThreadContext(WebServiceProbe.this);
    }
    @Override
    protected Object initialValue()
    {
      return createContext();
    }
  };

  /**
   * Header read by captureCorrelation and written by injectCorrelationHeader and
   * injectRequestHeader.
   */
  private final String headerName;
  public WebServiceProbe()
  {
    this.headerName = "X-ejt-ws-cs";
  }
  /**
   * Lets callers choose a different correlation header name.
   */
  public WebServiceProbe(String headerName) {
    this.headerName = headerName;
  }

  @Override
  public InterceptionMethod[] openScope() {
    // Six createDispatch overloads and five getPort overloads come first. withArgs picks the
    // endpoint interface Class: index 1 for getPort(QName, Class) and index 0 for getPort(Class).
    // executeMethod captures argument 1, the HttpMethod, and handle captures argument 0, the
    // HttpExchange.
    List list = new ArrayList(Arrays.asList(new InterceptionMethod[] { new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 70656).withMethod("createDispatch"), new BytecodeHook("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 70656).withArgs(new int[] { 1 }).withMethod("getPort"), new BytecodeHook("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).withArgs(new int[] { 1 }).withMethod("getPort"), new BytecodeHook("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;", 70656).withArgs(new int[] { 0 }).withMethod("getPort"), new BytecodeHook("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).withArgs(new int[] { 0 }).withMethod("getPort"), new BytecodeHook("javax/xml/ws/EndpointReference", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).withArgs(new int[] { 0 }).withMethod("getPort"), new BytecodeHook("org/apache/commons/httpclient/HttpClient", "executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I", 6144).withMethod("executeHttp").withArgs(new int[] { 1 }), new BytecodeHook("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).withMethod("handle").withArgs(new int[] { 0 }) }));
    // The MessageHeader.print hook is added only when the engine's backend is not a
    // HotspotRecorder.
    if (!(this.engine.getBackend() instanceof HotspotRecorder)) {
      list.add(new BytecodeHook("sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V", 6144).withMethod("addHeader"));
    }
    // The same five stub and dispatch hooks are repeated for each proxy-handler and dispatch class
    // pair.
    list.addAll(Arrays.asList(createStubHooks("com/sun/xml/internal/ws/client/sei/SEIStub", "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
    list.addAll(Arrays.asList(createStubHooks("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
    list.addAll(Arrays.asList(createStubHooks("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler", "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
    list.addAll(Arrays.asList(createStubHooks("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));
    return (InterceptionMethod[])list.toArray(new InterceptionMethod[list.size()]);
  }

  /**
   * Builds five hooks for one client stack. The proxy handler's invoke captures arguments 0 and 1,
   * the proxy and the Method. The other four are the dispatch's invoke, invokeOneWay and both
   * invokeAsync overloads, which share one method name.
   */
  private InterceptionMethod[] createStubHooks(String serviceClass, String dispatchClass) {
    return new InterceptionMethod[] { new BytecodeHook(serviceClass, "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 16640).withMethod("invocationHandler").withArgs(new int[] { 0, 1 }), new BytecodeHook(dispatchClass, "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;", 16640).withMethod("invoke_invoke"), new BytecodeHook(dispatchClass, "invokeOneWay", "(Ljava/lang/Object;)V", 16640).withMethod("invoke_invokeOneWay"), new BytecodeHook(dispatchClass, "invokeAsync", "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640).withMethod("invoke_invokeAsync"), new BytecodeHook(dispatchClass, "invokeAsync", "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 16640).withMethod("invoke_invokeAsync") };
  }

  @Override
  public MetricBuilder getConfig()
  {
    // Synchronous data uses series index 0 and asynchronous data index 1; the duration timer
    // covers only index 0.
    ChartDescriptor builder = (ChartDescriptor)MetricBuilder.create("Web Services")
      .setExpanded(true).setVisible(true).setHidden(true);

    builder.addSeries("Web Service Calls");
    builder.addHistogram("Synchronous Calls", new int[] { 0 }, "sc", false);

    builder.addHistogram("Asynchronous Calls", new int[] { 1 }, "ac", false);

    builder.addSeries("Call Duration");
    builder.addTimer("Average Synchronous Call Duration", new int[] { 0 }, "sd", false);

    builder.setSeriesNames(new String[] { "Synchronous", "Asynchronous" });
    builder.setExpanded(true);
    return builder;
  }

  public void afterGetPort(Object source, Class eptClass, Object result) {
    // result is the object checked for being a Service, and source is the key its name is stored
    // under.
    recordServiceName(result, source);
  }

  public void afterCreateDispatch(Object source, Class type, Object result, Class clazz) {
    recordServiceName(result, source);
    // The source class is registered with 12 in the stats registry only when source and clazz are
    // non-null and assignClassId returns true.
    if ((source != null) && (clazz != null)) {
      Class intfClass = source.getClass();
      ClassTypeRegistry methodCache = this.engine.getStats();
      if (methodCache.assignClassId(intfClass, 12)) {
        methodCache.registerMethod(intfClass, intfClass.getName(), clazz.getName(), 12);
      }
    }
  }

  public void afterAsyncCall(Class clazz) {
    ThreadContext context = context();
    // Pops the entry that captureCorrelation pushed. The top entry is removed even when it is not
    // a CorrelationState, and a traceId of 0 means no reference was found, so nothing is tagged.
    if (!context.stack.isEmpty()) {
      Object state = context.stack.pop();
      if ((state instanceof CorrelationState)) {
        CorrelationState correlationState = (CorrelationState)state;
        if (correlationState.traceId != 0L)
          context.hook.tagObject(correlationState.traceId, null);
      }
    }
  }

  public void captureCorrelation(Class clazz, Object arg1, Object target)
  {
    ThreadContext ctx = context();
    // A state is pushed on every call, even when inactive or when target is null, so the single
    // pop in afterAsyncCall stays paired with it.
    CorrelationState state = new CorrelationState();
    if (isActive())
      if (target != null) {
        // getRequestHeaders is resolved once per thread from the class of the first target seen,
        // then reused.
        if (ctx.getHeadersCache == null)
          ctx.getHeadersCache = Reflection.methodRef(target.getClass(), "getRequestHeaders", new Class[0]);
        Object result = ctx.getHeadersCache.invoke(target);
        if ((result instanceof Map)) {
          Object header = ((Map)result).get(this.headerName);
          // Only the first value of a non-empty list is used; e.g. a header mapped to ["ref1",
          // "ref2"] parses "ref1". A null parse result leaves traceId at 0.
          if (((header instanceof List)) && (!((List)header).isEmpty()) && (((List)header).get(0) != null)) {
            String ref = ((List)header).get(0).toString();
            ReferenceId idRef = ReferenceId.parse(ref);
            if (idRef != null) {
              state.traceId = ctx.hook.idOfClass(idRef);
            }
          }
        }
      }
    ctx.stack.push(state);
  }

  private void recordServiceName(Object service, Object service2) {
    try {
      if (service != null) {
        ThreadContext ctx = context();
        // javax.xml.ws.Service is loaded through the service's own class loader, so the isInstance
        // check below matches that loader's copy of the type. The class and the getServiceName
        // handle are then cached for this thread.
        if (ctx.targetClass == null)
          ctx.targetClass = Class.forName("javax.xml.ws.Service", true, service.getClass().getClassLoader());
        if (ctx.readHeadersCache == null)
          ctx.readHeadersCache = Reflection.methodRef(ctx.targetClass, "getServiceName", new Class[0]);
        // A name is stored only when the key is non-null, the first argument is a Service and
        // getServiceName returns non-null.
        if ((service2 != null) && (ctx.targetClass.isInstance(service))) {
          Object name = ctx.readHeadersCache.invoke(service);
          if (name != null)
            this.serviceNames.put(service2, name.toString());
        }
      }
    }
    catch (Throwable ignored)
    {
      // the service name is optional; failures are ignored
    }
  }

  public void injectCorrelationHeader(Class class1, Object obj) {
    if (isActive()) {
      ThreadContext ctx = context();
      // Peeks rather than pops, so finishCall still finds the InvokeState; nothing is added unless
      // the call opened a session header.
      if (!ctx.stack.isEmpty()) {
        Object state = ctx.stack.peek();
        if ((state instanceof InvokeState)) {
          InvokeState invokeState = (InvokeState)state;
          if (invokeState.header != null) {
            // The add(String, String) handle is resolved from the first obj's class on this thread
            // and then reused.
            if (ctx.addHeaderCache == null)
              ctx.addHeaderCache = Reflection.methodRef(obj.getClass(), "add", new Class[] { String.class, String.class });
            ctx.addHeaderCache.invoke(obj, this.headerName, invokeState.header.key());
          }
        }
      }
    }
  }
  public void injectRequestHeader(Class class1, Object obj1, Object obj2) {
    // Works like injectCorrelationHeader, but calls setRequestHeader on obj2, which must be
    // non-null.
    if ((obj2 != null) && (isActive())) {
      ThreadContext ctx = context();
      if (!ctx.stack.isEmpty()) {
        Object state = ctx.stack.peek();
        if ((state instanceof InvokeState)) {
          InvokeState invokeState = (InvokeState)state;
          if (invokeState.header != null) {
            if (ctx.setHeaderCache == null)
              ctx.setHeaderCache = Reflection.methodRef(obj2.getClass(), "setRequestHeader", new Class[] { String.class, String.class });
            ctx.setHeaderCache.invoke(obj2, this.headerName, invokeState.header.key());
          }
        }
      }
    }
  }

  /**
   * Starts a proxy call, filling only the outermost InvokeState. A nested call, where the top is
   * already an InvokeState, pushes an empty one. With the engine active, the entry is named
   * service.method, e.g. OrderService.place, or DeclaringClass.method when no service name is
   * known. scriptProbe.prefixFor(1) goes in front when the method returns a Future. When
   * isActive() holds, a session header is also opened.
   */
  public void onInvokeBegin(Class class1, Object obj1, Object obj2, Method method) {
    InvokeState state = new InvokeState();
    boolean isManualActive = this.engine.isActive();
    boolean wsActive = isActive();
    ThreadContext context = context();
    ObjectStack stack = context.stack;
    if ((isManualActive) || (wsActive))
      if ((stack.isEmpty()) || (!(stack.peek() instanceof InvokeState))) {
        if (isManualActive) {
          String serviceName = this.serviceNames.get(obj2);
          String prefix = (method.getReturnType() != null) && (Future.class.isAssignableFrom(method.getReturnType())) ? scriptProbe.prefixFor(1) : "";
          if (serviceName != null)
            state.entry = new ProbeEntry(this.engine, prefix + serviceName + "." + method.getName());
          else {
            state.entry = new ProbeEntry(this.engine, prefix + methodName(method));
          }
        }
        if (wsActive) {
          state.header = context.hook.openSession(class1.getName(), "invoke");
        }
      }
    // Pushed even when empty, so the pop in finishCall stays paired with it.
    stack.push(state);
  }

  public void afterInvoke(Class class1) {
    finishCall();
  }

  /**
   * Dispatch counterpart of onInvokeBegin: an entry is created only when a service name is known,
   * and it is named by the service alone. The prefix applies only when name is "invokeAsync".
   */
  public void beginInvoke(String name, Class interfaceClass, Object serviceObject) {
    InvokeState state = new InvokeState();
    boolean isManualActive = this.engine.isActive();
    boolean wsActive = isActive();
    ThreadContext context = context();
    ObjectStack stack = context.stack;
    if ((isManualActive) || (wsActive))
      if ((stack.isEmpty()) || (!(stack.peek() instanceof InvokeState))) {
        if (isManualActive) {
          String serviceName = this.serviceNames.get(serviceObject);
          if (serviceName != null) {
            String prefix = name.equals("invokeAsync") ? scriptProbe.prefixFor(1) : "";

            state.entry = new ProbeEntry(this.engine, prefix + serviceName);
          }
        }
        if (wsActive) {
          state.header = context.hook.openSession(interfaceClass.getName(), name);
        }
      }
    stack.push(state);
  }

  public void endInvoke(String name, Class clazz) {
    finishCall();
  }

  /**
   * Pops the top entry. For an InvokeState it calls enterProbeAt with its entry, and it flushes
   * the hook only if a session header was opened. Any other state on top is popped and dropped.
   */
  private void finishCall() {
    ThreadContext context = context();
    ObjectStack stack = context.stack;
    if (!stack.isEmpty()) {
      Object state = stack.pop();
      if ((state instanceof InvokeState)) {
        InvokeState invokeState = (InvokeState)state;
        enterProbeAt(context.hook, invokeState.entry, 0);

        if (invokeState.header != null)
          context.hook.flush();
      }
    }
  }

  private ThreadContext context() {
    return this.contexts.get();
  }

  /**
   * e.g. com.example.Port.place for a method place declared in com.example.Port.
   */
  private String methodName(Method method) {
    return method.getDeclaringClass().getName() + "." + method.getName();
  }

  /**
   * entry is set only when the engine was active, and header only when isActive() held; both stay
   * null for nested calls.
   */
  private static class InvokeState
  {
    ProbeEntry entry;
    ProbeControl.TimedReference header;
  }

  /**
   * traceId stays 0 when no header reference was parsed.
   */
  private static class CorrelationState {
    public long traceId;
  }

  private static class ProbeEntry extends BaseEntry
  {
    /**
     * ProbeControl.exitEvent is called with the new entry as soon as it is built.
     */
    public ProbeEntry(CalleeProbe probe, String name)
    {
      super(probe, name);
      ProbeControl.exitEvent(probe, this);
    }
    @Override
    public int getProbeId()
    {
      return -33;
    }
  }

  /**
   * Per-thread state: reflective handles that are resolved on first use and kept for the thread's
   * lifetime, and one stack shared by InvokeState and CorrelationState entries.
   */
  public class ThreadContext extends AbstractInterceptor.BaseContext
  {
    private Class<?> targetClass;
    private MethodRef readHeadersCache;
    private MethodRef setHeaderCache;
    private MethodRef getHeadersCache;
    private MethodRef addHeaderCache;
    private ObjectStack<Object> stack = new ObjectStack();

    public ThreadContext(AbstractInterceptor interceptor)
    {
      super(interceptor);
    }
  }
}
