/*
 * Instruments Apache HttpClient 4 (org.apache.http) synchronous and asynchronous calls so that
 * each call may open a request span, write the current trace id onto outgoing requests under
 * headerName, and end the span with the response status or a failure. traceExecution does the
 * shared work: it picks the trace id, builds the URL and creates the span. Synchronous hooks keep
 * the span and id in the thread's HttpRequestContext between their before and after calls.
 * Asynchronous hooks keep them on a FrameDataWrapper that travels with the exchange. When the
 * recorder's isRecordingEnabled is true, finished spans wait until their connection or session is
 * released or closed.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Declares further named hooks and the value kinds of their parameters; the fluent hook receives a
 * Runnable at argument index 0.
 */
@Intercepts({
    @Intercept(name = "apacheExecuteInternalWrap", parameters = {ValueKind.OBJECT, ValueKind.OBJECT}, withAccessor = true),
    @Intercept(name = "apacheExecuteInternal43", parameters = {ValueKind.OBJECT, ValueKind.OBJECT}, withAccessor = true),
    @Intercept(name = "asyncMinimalStart", parameters = {ValueKind.OBJECT, ValueKind.OBJECT}, withAccessor = true),
    @Intercept(name = "fluent", argType = ValueKind.RUNNABLE, index = 0)})
public class ApacheHttpInterceptor extends AbstractProbe {

  /**
   * Producer data value meaning the request was already handled but has no trace id to propagate.
   */
  private static final String NO_TRACKING_MARKER = "<notracking>";
  // These modes select what traceExecution joins to a relative path as the URL base: the owner
  // itself, adapter.getContext(owner), or adapter.getResponse(owner).
  private static int MODE_NONE = 0;
  private static int MODE_FIRST_ARG = 1;
  private static int MODE_SECOND_ARG = 2;

  // Property name under which setProperty writes the trace id onto requests or other objects.
  private final String headerName;
  // Per-thread call context; a span or id stored by a before hook is visible only to later hooks
  // running on the same thread.
  private final ThreadLocal<HttpRequestContext> state;
  // Finished spans waiting for release, keyed by connection handler or session object;
  // releaseTracking removes each one and records it.
  private final java.util.concurrent.ConcurrentMap<Object, Object> pendingSpans;
  // Recorder that filters URLs and creates and records spans. Hook methods also take a parameter
  // named adapter of type ApacheHttpAccessor that shadows this field, so this.adapter means the
  // recorder, as does the bare name in finishWithError and failAsyncSpan, which have no such
  // parameter.
  private final HttpRecorder adapter;

  public ApacheHttpInterceptor(boolean enabled,
      String headerName,
      ThreadLocal<HttpRequestContext> state,
      java.util.concurrent.ConcurrentMap<Object, Object> pendingSpans,
      HttpRecorder adapter) {
    super(enabled);
    this.state = state;
    this.headerName = headerName;
    this.pendingSpans = pendingSpans;
    this.adapter = adapter;
  }

  protected HttpRequestContext getState() {
    return state.get();
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // Each entry names a target class, method and JVM descriptor, the hook method it is routed to,
    // and, where set, which target arguments reach the hook on entry and a filter index.
    // asyncClosed serves both responseCompleted and close, and asyncExecute serves both async
    // client classes.
    return new InterceptionDefinition[]{
        new InterceptionDefinition("org.apache.http.impl.client.InternalHttpClient",
                "doExecute",
                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                206158431232L)
            .setTargetMethodName("apacheExecute")
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.impl.client.MinimalHttpClient",
                "doExecute",
                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                206158430208L)
            .setTargetMethodName("apacheExecuteMinimal")
            .setEnterParameterIndices(new int[]{0, 1})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient",
                "doExecute",
                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                206158430208L)
            .setTargetMethodName("apacheExecuteDefault")
            .setEnterParameterIndices(new int[]{0, 1})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient",
                "execute",
                "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                206158430208L)
            .setTargetMethodName("apacheExecute40")
            .setEnterParameterIndices(new int[]{0, 1})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.impl.client.DefaultRequestDirector",
                "rewriteRequestURI",
                "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V",
                6144L)
            .setTargetMethodName("apacheWrapDefault")
            .setEnterParameterIndices(new int[]{0})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org/apache/http/client/methods/HttpRequestWrapper",
                "wrap",
                "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;",
                137438958592L)
            .setTargetMethodName("apacheWrap")
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.conn.HttpClientConnectionManager",
                "releaseConnection",
                "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V",
                6160L)
            .setTargetMethodName("apacheRelease")
            .setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org.apache.http.conn.ClientConnectionManager",
                "releaseConnection",
                "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V",
                6160L)
            .setTargetMethodName("apacheRelease40")
            .setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org.apache.http.impl.nio.client.InternalHttpAsyncClient",
                "execute",
                "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                6144L)
            .setTargetMethodName("asyncExecute")
            .setEnterParameterIndices(new int[]{1})
            .setFilterIndex(1)
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org.apache.http.impl.nio.client.MinimalHttpAsyncClient",
                "execute",
                "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                6144L)
            .setTargetMethodName("asyncExecute")
            .setEnterParameterIndices(new int[]{1})
            .setFilterIndex(1)
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer",
                "responseReceived",
                "(Lorg/apache/http/HttpResponse;)V",
                34359744512L)
            .setTargetMethodName("asyncReceived")
            .setEnterParameterIndices(new int[]{0})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer",
                "responseCompleted",
                "(Lorg/apache/http/protocol/HttpContext;)V",
                34359744512L)
            .setTargetMethodName("asyncClosed"),
        new InterceptionDefinition("com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer",
                "close",
                "()V",
                34359744512L)
            .setTargetMethodName("asyncClosed"),
        new InterceptionDefinition("com/torrenex/agent/base/callee/ApacheHttpAsyncResponseConsumer",
                "failed",
                "(Ljava/lang/Exception;)V",
                34359744512L)
            .setTargetMethodName("asyncFailed")
            .setEnterParameterIndices(new int[]{0}),
        new InterceptionDefinition("org.apache.http.impl.nio.client.MainClientExec",
                "prepareRequest",
                "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V",
                6144L)
            .setTargetMethodName("asyncPrepareRequest")
            .setEnterParameterIndices(new int[]{0, 1})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org/apache/http/impl/nio/client/InternalState",
                "setCurrentRequest",
                "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V",
                34359744512L)
            .setTargetMethodName("async40SetCurrent")
            .setEnterParameterIndices(new int[]{0})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP),
        new InterceptionDefinition("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl",
                "connectionRequestFailed",
                "(Ljava/lang/Exception;)V",
                34359744512L)
            .setTargetMethodName("async40ConnectionFailed")
            .setEnterParameterIndices(new int[]{0})
            .setScope(InstrumentedLibrary.APACHE_4_HTTP)
    };
  }

  // Picks the trace id to propagate and, when recording, may create a span for the call. The
  // result is the new span only when onApiHookIntercept is false and a span was created; otherwise
  // it is the trace id or null. With onApiHookIntercept true, the span is left in state.context
  // for the matching after or error hook instead. owner supplies the URL base for relative paths,
  // and carrier is the object whose header is set.
  private Object traceExecution(boolean onApiHookIntercept, String className, String methodName, Object owner,
                                int eventMode, Object carrier, boolean syncMode,
                                HttpRequestContext state, ApacheHttpAccessor adapter) {
    boolean trackingEnabled = isRemoteTrackingUpdatePossible();
    boolean traceEvents = this.recording;
    String id = null;
    String path = null;
    Object request = null;

    if (trackingEnabled || traceEvents) {
      TraceNode active = state.ownerTask;
      if (trackingEnabled) {
        boolean eventEnabled = true;
        // With URL tracking, the path comes from the target request's URI or else from the
        // carrier's toString, and shouldTrackUrl may veto propagation. The path is kept so it is
        // resolved only once.
        if (this.adapter.isUrlTracking()) {
          request = adapter.getTarget(carrier);
          if (request != null) {
            path = adapter.getRequestUri(request);
          }
          if (path == null) {
            path = carrier.toString();
          }
          eventEnabled = this.adapter.shouldTrackUrl(state, false, path);
        }
        if (eventEnabled) {
          // Without an owner task, the id comes from the entry of a current CallContext if there
          // is one; otherwise it comes from a session that the backend finds for this class and
          // method.
          if (active == null) {
            Object context = state.attributes.current();
            if (context instanceof HttpRecorder.CallContext) {
              AbbrevCodec event = ((HttpRecorder.CallContext) context).entry;
              if (event != null) {
                id = event.getTraceId();
                // Only the async path (onApiHookIntercept false) writes the header immediately;
                // API-hook callers write it later through syncMode or state.method.
                if (!onApiHookIntercept) {
                  adapter.setProperty(carrier, this.headerName, id);
                }
              }
            } else {
              AbbrevCodec remoteCall = state.backend.findSession(className, methodName, true);
              if (remoteCall != null) {
                id = remoteCall.getTraceId();
                if (!onApiHookIntercept) {
                  adapter.setProperty(carrier, this.headerName, id);
                }
              }
            }
          } else if (active.getDepth() != 0) {
            // Reached only for an owner task with non-zero depth; at depth 0 no id is taken.
            id = active.getTraceId();
            if (!onApiHookIntercept) {
              adapter.setProperty(carrier, this.headerName, id);
            }
          }
        }
      }
      if (traceEvents) {
        // Resolved here only if URL tracking above did not already do it.
        if (path == null) {
          request = adapter.getTarget(carrier);
          if (request != null) {
            path = adapter.getRequestUri(request);
          }
          if (path == null) {
            path = carrier.toString();
          }
        }
        // The authority stays <unknown> unless a target request was resolved and event recording
        // is on.
        String authority = "<unknown>";
        if (request != null && this.eventRecording) {
          authority = adapter.getKey(request);
        }
        if (owner != null && !path.startsWith("http")) {
          Object urlBase = owner;
          if (eventMode == MODE_FIRST_ARG) {
            urlBase = adapter.getContext(owner);
          } else if (eventMode == MODE_SECOND_ARG) {
            urlBase = adapter.getResponse(owner);
          }
          if (urlBase != null) {
            if (!path.isEmpty() && !path.startsWith("/")) {
              path = urlBase + "/" + path;
            } else {
              path = urlBase + path;
            }
          }
        }
        // A null label from buildUrlKey means the URL is not recorded, so no span is created.
        String label = this.adapter.buildUrlKey(state, true, path);
        boolean startEvent = label != null;
        if (startEvent) {
          String url = null;
          // The full URL is kept on the span only when the recorder records request URIs; label
          // and authority are passed either way.
          if (this.adapter.isRequestUriRecorded()) {
            url = path;
          }
          // The span is stored for the after or error hook on this thread, and the method falls
          // through to return the id.
          if (onApiHookIntercept) {
            HttpRecorder.RequestSpan event = this.adapter.createSpan(label, url, authority);
            state.backend.completeTransaction(active, event, 32768);
            state.context = event;
          } else {
            HttpRecorder.RequestSpan event;
            // The span carries the propagated id when there is one.
            if (id == null) {
              event = this.adapter.createSpan(label, url, authority);
            } else {
              event = this.adapter.createSpan(label, url, authority, id);
            }
            state.backend.completeTransaction(active, event, 32768);
            return event;
          }
        }
      }
    }
    // Reached by API-hook callers and whenever no span was returned. With syncMode the id is
    // written onto the carrier here, because the API-hook branch above skipped writing it.
    if (id != null && syncMode) {
      adapter.setProperty(carrier, this.headerName, id);
    }
    return id;
  }

  // Passes its arguments to beginClientCall in the opposite order from beforeMinimalExecute:
  // request becomes the owner used as URL base, and param becomes the carrier that must be
  // non-null to be traced.
  public void beforeInternalExecute(ApacheHttpAccessor adapter, Object param, Object request) {
    beginClientCall(adapter, "org.apache.http.impl.client.InternalHttpClient", "doExecute", request, param);
  }

  public void afterInternalExecute(ApacheHttpAccessor adapter, Object param, Object request) {
    if (param != null) {
      HttpRequestContext state = getState();
      // With onApiHookIntercept and syncMode both true, the result is a String or null and the
      // header is written inside traceExecution. The id is also kept in state.method for
      // recordSpanHeader.
      String remoteCall = (String) traceExecution(true, "org.apache.http.impl.client.InternalHttpClient", "doExecute", request, MODE_NONE, param, true, state, adapter);
      if (remoteCall != null) {
        state.method = remoteCall;
      }
    }
  }

  public void onResponseReturned(Object response, ApacheHttpAccessor adapter) {
    attachResponseTracking(response, adapter);
  }

  /**
   * Applies the response status to the pending span and finishes it, or parks it
   * until the response's connection is released.
   */
  private void attachResponseTracking(Object response, ApacheHttpAccessor adapter) {
    HttpRequestContext state = getState();
    // Both fields are cleared first so the span is consumed once, even when the response is null
    // or not recognised.
    state.method = null;
    HttpRecorder.RequestSpan span = state.context;
    if (span != null) {
      state.context = null;
      if (response != null) {
        Object owner = null;
        // Only an HttpResponseProxy, or a JDK dynamic proxy (class name starting com.sun.proxy. or
        // jdk.proxy) whose handler is ResponseProxyHandler, yields an owner from which the
        // connection is read.
        String cls = response.getClass().getName();
        if (cls.equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
          owner = response;
        } else if (cls.startsWith("com.sun.proxy.") || cls.startsWith("jdk.proxy")) {
          try {
            // getInvocationHandler throws IllegalArgumentException for a non-proxy object; any
            // failure just leaves owner null.
            InvocationHandler ih = Proxy.getInvocationHandler(response);
            if (ih != null && ih.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
              owner = ih;
            }
          } catch (Throwable ignored) {
          }
        }
        if (owner != null) {
          span.setStatusCode(adapter.getCode(response));
          // With recording enabled in the recorder, the span waits until releaseTracking sees this
          // connection released. Without a connection, or with recording disabled, it is recorded
          // at once.
          if (this.adapter.isRecordingEnabled()) {
            Object connection = adapter.getHandler(owner);
            if (connection != null) {
              pendingSpans.put(connection, span);
            } else {
              this.adapter.recordSpan(state.backend, span);
            }
          } else {
            this.adapter.recordSpan(state.backend, span);
          }
        }
      }
    }
  }

  public void onExecuteFailure(Throwable thrown) {
    finishWithError(thrown);
  }

  // Clears state.method and state.context before recording the failure, so the same span cannot be
  // finished twice.
  private void finishWithError(Throwable thrown) {
    HttpRequestContext state = getState();
    state.method = null;
    HttpRecorder.RequestSpan span = state.context;
    if (span != null) {
      state.context = null;
      adapter.recordSpanFailure(state.backend, thrown, span);
    }
  }

  public void beforeMinimalExecute(ApacheHttpAccessor adapter, Object param, Object request) {
    beginClientCall(adapter, "org.apache.http.impl.client.MinimalHttpClient", "doExecute", param, request);
  }

  // Traces only when request is non-null, with param as owner. syncMode is false, so no header is
  // written here; the id goes to state.method for recordSpanHeader to write later.
  private void beginClientCall(ApacheHttpAccessor adapter, String className, String methodName, Object param, Object request) {
    if (request != null) {
      HttpRequestContext state = getState();
      String remoteCall = (String) traceExecution(true, className, methodName, param, MODE_NONE, request, false, state, adapter);
      if (remoteCall != null) {
        state.method = remoteCall;
      }
    }
  }

  public void onResponseFinished(Object response, ApacheHttpAccessor adapter) {
    attachResponseTracking(response, adapter);
  }

  public void onExecuteError(Throwable thrown) {
    finishWithError(thrown);
  }

  public void beforeAbstractDoExecute(ApacheHttpAccessor adapter, Object param, Object request) {
    beginClientCall(adapter, "org.apache.http.impl.client.AbstractHttpClient", "doExecute", param, request);
  }

  public void onAbstractResponse(Object response, ApacheHttpAccessor adapter) {
    finishAbstractDoExecute(response, adapter);
  }

  public void onAbstractError(Throwable thrown) {
    onExecuteError(thrown);
  }

  public void onAbstractDoError(Throwable thrown) {
    onExecuteError(thrown);
  }

  public void beforeAbstractExecute(ApacheHttpAccessor adapter, Object param, Object request) {
    beginClientCall(adapter, "org.apache.http.impl.client.AbstractHttpClient", "execute", param, request);
  }

  public void onExecuteResult(Object response, ApacheHttpAccessor adapter) {
    recordSpanHeader(response, adapter);
  }

  // Writes the id kept by beginClientCall or afterInternalExecute onto the given object, and does
  // nothing when no id is pending.
  private void recordSpanHeader(Object response, ApacheHttpAccessor adapter) {
    if (response != null) {
      String remoteCall = getState().method;
      if (remoteCall != null) {
        adapter.setProperty(response, this.headerName, remoteCall);
      }
    }
  }

  public void onSpanHeaderTransfer(ApacheHttpAccessor adapter, Object response) {
    recordSpanHeader(response, adapter);
  }

  public void releaseTrackedObject(Object receiver) {
    releaseTracking(receiver);
  }

  public void releaseTrackedResponse(Object response) {
    releaseTracking(response);
  }

  // ConcurrentMap.remove hands a span to only one caller, so it is recorded once even if release
  // fires repeatedly or on several threads. Null is passed as backend instead of the thread's
  // context.
  private void releaseTracking(Object receiver) {
    if (this.recording && this.adapter.isRecordingEnabled()) {
      HttpRecorder.RequestSpan span = (HttpRecorder.RequestSpan) this.pendingSpans.remove(receiver);
      if (span != null) {
        this.adapter.recordSpan(null, span);
      }
    }
  }

  // Replaces a non-null result with what adapter.invokeTarget returns when that is non-null. A
  // failure goes to handleThrowable, and if that returns, the original result is kept.
  public Object unwrapResult(ApacheHttpAccessor adapter, Object result) throws Throwable {
    if (result != null) {
      if (this.recording || isRemoteTracking()) {
        try {
          Object invoke = adapter.invokeTarget(result);
          if (invoke != null) {
            result = invoke;
          }
        } catch (Throwable e) {
          handleThrowable(e);
        }
      }
    }
    return result;
  }

  // The connection argument must be a FrameDataWrapper to hold the exchange's tag and span. param
  // is null, so startAsyncSpan takes the request from adapter.getEntity(carrier).
  public void beforeMinimalStart(ApacheHttpAccessor adapter, Object carrier, Object connection) {
    if (this.recording || isRemoteTracking()) {
      if (carrier != null) {
        if (connection instanceof FrameDataWrapper) {
          startAsyncSpan("org.apache.http.impl.nio.client.MinimalClientExchangeHandlerImpl", "start", null, carrier, MODE_FIRST_ARG, (FrameDataWrapper) connection, adapter);
        }
      }
    }
  }

  // The wrapper comes from adapter.getChannel(state), and param serves as owner with
  // MODE_FIRST_ARG.
  public void beforePrepareRequest(ApacheHttpAccessor adapter, Object state, Object param) {
    if (state != null) {
      if (this.recording || isRemoteTracking()) {
        Object params = adapter.getChannel(state);
        if (params instanceof FrameDataWrapper) {
          startAsyncSpan("org.apache.http.impl.nio.client.MainClientExec", "prepareRequest", null, param, MODE_FIRST_ARG, (FrameDataWrapper) params, adapter);
        }
      }
    }
  }

  // httpState is passed as startAsyncSpan's param, so no getEntity lookup happens, and the URL
  // base comes from adapter.getResponse(param) through MODE_SECOND_ARG.
  public void beforeInternalStatePrepare(ApacheHttpAccessor adapter, Object param, Object httpState) {
    if (httpState != null) {
      if (param != null) {
        if (this.recording || isRemoteTracking()) {
          Object request = adapter.getChannel(param);
          if (request instanceof FrameDataWrapper) {
            startAsyncSpan("org.apache.http.impl.nio.client.InternalState", "prepareRequest", httpState, param, MODE_SECOND_ARG, (FrameDataWrapper) request, adapter);
          }
        }
      }
    }
  }

  // Traces once per FrameDataWrapper. The first call stores the tag as the wrapper's data and the
  // span as its payload. Later calls only rewrite the stored tag onto the request object, or
  // return at once when the marker shows there is no id.
  private void startAsyncSpan(String className, String methodName, Object param, Object request, int eventMode,
                              FrameDataWrapper carrier, ApacheHttpAccessor adapter) {
    HttpRequestContext state = getState();
    String oldTag = (String) carrier.__ejt_getData();
    if (oldTag != null) {
      // Reference comparison matches because the marker is stored below as this same constant.
      if (oldTag == NO_TRACKING_MARKER) {
        // already handled without a trace id: nothing to propagate
        return;
      }
      if (param == null) {
        param = adapter.getEntity(request);
      }
      if (param != null) {
        adapter.setProperty(param, this.headerName, oldTag);
      }
      return;
    }
    if (param == null) {
      param = adapter.getEntity(request);
    }
    if (param != null) {
      Object context = traceExecution(false, className, methodName, request, eventMode, param, false, state, adapter);
      // The marker is the default, so a result that is a plain span or null still marks the
      // wrapper as handled.
      String callId = NO_TRACKING_MARKER;
      HttpRecorder.RequestSpan eventInfo = null;
      // TrackedExchange is checked first because it is also a RequestSpan; it supplies both the
      // span and the tag.
      if (context instanceof TrackedExchange) {
        eventInfo = (HttpRecorder.RequestSpan) context;
        callId = ((TrackedExchange) context).tag;
      } else if (context instanceof HttpRecorder.RequestSpan) {
        eventInfo = (HttpRecorder.RequestSpan) context;
      } else if (context instanceof String) {
        callId = (String) context;
      }
      carrier.__ejt_setPayload(eventInfo);
      carrier.__ejt_setData(callId);
    }
  }

  // Sets the status code. The span is recorded here only when recording is disabled in the
  // recorder; otherwise completeAsyncSpan records it on close. The payload is cleared first so no
  // other hook records it again.
  public void onAsyncCompleteResult(ApacheHttpAccessor adapter, Object carrier, Object response) {
    if (this.recording && response != null) {
      FrameDataWrapper fd = (FrameDataWrapper) carrier;
      HttpRecorder.RequestSpan s = (HttpRecorder.RequestSpan) fd.__ejt_getPayload();
      if (s != null) {
        s.setStatusCode(adapter.getCode(response));
        if (!this.adapter.isRecordingEnabled()) {
          fd.__ejt_setPayload(null);
          this.adapter.recordSpan(null, s);
        }
      }
    }
  }

  public void onFutureFailure(Object carrier, Exception t) {
    if (this.recording && t != null) {
      failAsyncSpan(t, (FrameDataWrapper) carrier);
    }
  }

  // Clears the payload before recording the failure, so a later completion or close hook finds
  // nothing to record.
  private void failAsyncSpan(Exception t, FrameDataWrapper frameData) {
    HttpRecorder.RequestSpan obj = (HttpRecorder.RequestSpan) frameData.__ejt_getPayload();
    if (obj != null) {
      frameData.__ejt_setPayload(null);
      adapter.recordSpanFailure(null, t, obj);
    }
  }

  public void onAsyncFailure(ApacheHttpAccessor adapter, Object handlerInstance, Exception thrown) {
    if (this.recording && handlerInstance != null && thrown != null) {
      Object connection = adapter.getConnection(handlerInstance);
      if (connection instanceof FrameDataWrapper) {
        failAsyncSpan(thrown, (FrameDataWrapper) connection);
      }
    }
  }

  // Runs only when the recorder defers recording, which is the case where onAsyncCompleteResult
  // left the span on the wrapper.
  public void completeAsyncSpan(Object carrier) {
    if (this.recording && this.adapter.isRecordingEnabled()) {
      FrameDataWrapper fd = (FrameDataWrapper) carrier;
      HttpRecorder.RequestSpan s = (HttpRecorder.RequestSpan) fd.__ejt_getPayload();
      if (s != null) {
        fd.__ejt_setPayload(null);
        this.adapter.recordSpan(null, s);
      }
    }
  }

  // Uses the same consume-then-wait logic as attachResponseTracking, but accepts any non-null
  // response and files the span under adapter.getSession(response).
  public void finishAbstractDoExecute(Object response, ApacheHttpAccessor adapter) {
    HttpRequestContext state = getState();
    state.method = null;
    HttpRecorder.RequestSpan span = state.context;
    if (span != null) {
      state.context = null;
      if (response != null) {
        span.setStatusCode(adapter.getCode(response));
        if (this.adapter.isRecordingEnabled()) {
          Object resource = adapter.getSession(response);
          if (resource != null) {
            pendingSpans.put(resource, span);
          } else {
            this.adapter.recordSpan(state.backend, span);
          }
        } else {
          this.adapter.recordSpan(state.backend, span);
        }
      }
    }
  }

  // Starts a transaction on the calling thread's backend and returns a ContextRunnable holding it
  // with the runnable. If neither recording nor remote tracking is on, or no task starts, the
  // runnable is returned unchanged.
  public Runnable wrapRunnable(Runnable runnable) {
    if (runnable != null) {
      boolean recording = this.recording;
      boolean remoteTracking = isRemoteTracking();
      if (recording || remoteTracking) {
        HttpRequestContext state = getState();
        TraceNode task = state.backend.startTransaction(remoteTracking, recording, 32768);
        if (task != null) {
          return new ContextRunnable(task, runnable);
        }
      }
    }
    return runnable;
  }

  // Span that also carries a tag; startAsyncSpan stores this tag as the wrapper's data so later
  // calls on the same exchange propagate it.
  public static class TrackedExchange extends HttpRecorder.RequestSpan {
    public final String tag;

    public TrackedExchange(ProbeContext context, String label, String url, String authority, String tag) {
      super(context, label, url, authority);
      this.tag = tag;
    }
  }
}
