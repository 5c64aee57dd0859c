/*
 * Instruments Apache HttpClient 5 classic and async clients to build request spans and pass a
 * tracking id along with each outgoing request. On the synchronous path, executeWithTrace calls
 * prepareRemoteTrace, which parks a span in the thread's HttpRequestContext. onPayloadSet can
 * attach the request entity, and finishCall or finishError then clears the thread fields and
 * records the span, or parks it in pendingPayloads until releaseTrace. On the async path,
 * wrapObject, wrapRequest and wrapIfTracking attach a TraceNode to a FrameDataWrapper, and
 * transferData, copyData and setDataFrom carry it across objects. executeAsync stores the span on
 * a wrapper, and endPayload, onFailure or completeWithValue record it.
 */
package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

@Intercepts(@Intercept(name = "fluent", argType = ValueKind.RUNNABLE, index = 0))
public class ApacheHttpClientHook extends AbstractProbe {

	/**
	 * Shared by the three endpoint-release interceptions below, all routed to the same target
	 * method.
	 */
	private static final String EXEC_RUNTIME_CLASS = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";
	
	/**
	 * Class name passed to the request wrapper together with the tracking id.
	 */
	private final String clientClassName;

	/**
	 * Per-thread request state: pending span, entity, tracking id, owner trace and backend.
	 * Callers of currentState use it without a null check.
	 */
	private final ThreadLocal<HttpRequestContext> state;
	/**
	 * Spans whose recording waits for the request entity, keyed by that entity. finishCall adds
	 * entries and releaseTrace removes them.
	 */
	private final ConcurrentMap<Object, Object> pendingPayloads;

	/**
	 * Decides URL filtering, builds URL keys and spans, and records finished spans.
	 */
	private final HttpRecorder settings;

	public ApacheHttpClientHook(boolean active, String className, ThreadLocal<HttpRequestContext> state,
			ConcurrentMap<Object, Object> pendingPayloads, HttpRecorder settings) {
		super(active);
		this.state = state;
		clientClassName = className;
		this.pendingPayloads = pendingPayloads;
		this.settings = settings;
	}
	
	protected HttpRequestContext currentState() {
		return state.get();
	}

	
	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// @formatter:off
		return new InterceptionDefinition[] {
				new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 206158430208L)
						.setTargetMethodName("execute").setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),
						
				new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 206158430208L)
							.setTargetMethodName("executeMinimal").setEnterParameterIndices(new int[] {0, 1}).setFilterIndex(1)
							.setScope(InstrumentedLibrary.APACHE_5_HTTP),	
							
				new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse", "<init>", "(Lorg/apache/hc/core5/http/ClassicHttpResponse;Lorg/apache/hc/client5/http/classic/ExecRuntime;)V", 6144L)
						.setTargetMethodName("initCloseable").setEnterParameterIndices(new int[] {1}),					
				
				new InterceptionDefinition(EXEC_RUNTIME_CLASS, "releaseEndpoint", "()V", 34359744512L).setTargetMethodName("release"),				
				new InterceptionDefinition(EXEC_RUNTIME_CLASS, "discardEndpoint", "()V", 34359744512L).setTargetMethodName("release"),
				new InterceptionDefinition(EXEC_RUNTIME_CLASS, "cancel", "()Z", 34359744512L).setTargetMethodName("release"),
				
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L)
						.setTargetMethodName("asyncExecuteProducer").setEnterParameterIndices(new int[] {1, 2}).setFilterIndex(1)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),
						
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144L)
						.setTargetMethodName("asyncExecuteConsumer").setEnterParameterIndices(new int[] {2}).setFilterIndex(2)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),
						
				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;", 6144L)
						.setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[] {0}).setFilterIndex(0)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),

				new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;", 6144L)
						.setTargetMethodName("asyncExecuteExchange").setEnterParameterIndices(new int[] {0}).setFilterIndex(0)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),

				new InterceptionDefinition("org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$InternalAsyncClientEndpoint", "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 6144L)
						.setTargetMethodName("internalExecuteExchange").setEnterParameterIndices(new int[] {0}).setFilterIndex(0)
						.setScope(InstrumentedLibrary.APACHE_5_HTTP),


				new InterceptionDefinition(ApacheRequestAccessor.APACHE_EXCHANGE_CLASS, "produceRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L)
						.setTargetMethodName("exchangeProduceRequest").setEnterParameterIndices(new int[] {0}).setFilterIndex(0).setScope(InstrumentedLibrary.APACHE_5_HTTP),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_EXCHANGE_CLASS, "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.APACHE_5_HTTP),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_EXCHANGE_CLASS, "releaseResources", "()V", 34359744512L).setTargetMethodName("releaseResources"),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_EXCHANGE_CLASS, "failed", "(Ljava/lang/Exception;)V", 34359744512L).setTargetMethodName("failed").setEnterParameterIndices(new int[] {0}),
				
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_ASYNC_PRODUCER_CLASS, "sendRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L).setTargetMethodName("producerSendRequest").setEnterParameterIndices(new int[] {0}).setFilterIndex(0).setScope(InstrumentedLibrary.APACHE_5_HTTP),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_REQUEST_CHANNEL_CLASS, "sendRequest", "(Lorg/apache/hc/core5/http/HttpRequest;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 34359744512L).setTargetMethodName("channelSendRequest").setEnterParameterIndices(new int[] {0}).setFilterIndex(0).setScope(InstrumentedLibrary.APACHE_5_HTTP),
				
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_ASYNC_CONSUMER_CLASS, "releaseResources", "()V", 34359744512L).setTargetMethodName("releaseResources"),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_ASYNC_CONSUMER_CLASS, "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)V", 34359744512L).setTargetMethodName("consumeResponse").setEnterParameterIndices(new int[] {0}).setScope(InstrumentedLibrary.APACHE_5_HTTP),
				new InterceptionDefinition(ApacheRequestAccessor.APACHE_ASYNC_CONSUMER_CLASS, "failed", "(Ljava/lang/Exception;)V", 34359744512L).setTargetMethodName("failed").setEnterParameterIndices(new int[] {0})
				
		};
		// @formatter:on
		
	}
	
	/**
	 * Returns the tracking id, or null when remote tracking is not possible, the URL is filtered
	 * out, or no trace entry is found. An explicit trace counts only with a non-zero id. Without
	 * one, the current CallContext frame's entry is used, else a session looked up by class and
	 * method. When recording, a span is created only if buildUrlKey returns non-null.
	 */
	private String prepareRemoteTrace(FrameDataWrapper wrapper, TraceNode trace, String className,
			String methodName, Object basePath, Object requestObject, HttpRequestContext state, ApacheRequestAccessor accessor) {
		
		// Both flags are read once, so the two branches below see one consistent value.
		boolean checkRemoteTracking = isRemoteTrackingUpdatePossible();
		boolean recording = this.recording;
		String id = null;
		if (recording || checkRemoteTracking) {
			String uri = null;
			if (checkRemoteTracking) {
				AbbrevCodec traceEntry = null;
				boolean trackingMode = true;
				if (settings.isUrlTracking()) {
					// The URI built here is kept, so the recording branch below does not rebuild
					// it.
					uri = buildUri(accessor, requestObject, basePath);
					trackingMode = settings.shouldTrackUrl(state, false, uri);
				}
				if (trackingMode) {
					if (trace != null) {
						// An explicitly given trace yields an id only if it has a call site.
						if (trace.getId() != 0) {
							traceEntry = trace;
						}					
					} else {
						Object frame = state.attributes.current();
						if (frame instanceof HttpRecorder.CallContext) {
							HttpRecorder.CallContext javaFrame = ((HttpRecorder.CallContext) frame);
							traceEntry = javaFrame.entry;
						} else {
							traceEntry = state.backend.findSession(className, methodName, true);					
						}
					}
					if (traceEntry != null) {
						id = traceEntry.getTraceId();
					}				
				}
			} 
			if (recording) {		
				if (uri == null) {
					uri = buildUri(accessor, requestObject, basePath);
				}
				// Stays "<unknown>" unless event recording is on, and then the accessor supplies
				// the request's name.
				String methodSig = "<unknown>";
				
				if (eventRecording) {
					methodSig = accessor.getName(requestObject);
				}			
				String rumHeader = settings.buildUrlKey(state, true, uri);
				if (rumHeader != null) {
					// The URI goes into the span only when URI recording is enabled; otherwise the
					// span gets null.
					String safeUri = settings.isRequestUriRecorded() ? uri : null;
					HttpRecorder.RequestSpan context = settings.createSpan(rumHeader, safeUri, methodSig);
					
					state.backend.completeTransaction(trace, context, 32768);
					// Only executeAsync passes a wrapper, so async spans travel on the wrapper's
					// payload. Synchronous spans go into thread state, where finishCall or
					// finishError picks them up.
					if (wrapper != null) {
						wrapper.__ejt_setPayload(context); 
					} else {
						state.context = context;
					}
				}			
			}
		}		
		return id;
	}

	private String buildUri(ApacheRequestAccessor accessor, Object requestObject, Object basePath) {
		Object rawUri = accessor.getUri(requestObject);
		if (rawUri == null) {
			rawUri = accessor.getPath(requestObject);
		}
		String uri = String.valueOf(rawUri);

		if (basePath != null && !uri.startsWith("http")) {
			if (uri.isEmpty() || uri.startsWith("/")) {
				uri = basePath + uri;
			} else {
				uri = basePath + "/" + uri;	
			} 		
		}
		
		return uri;
	}
	
	/**
	 * Same completion path as onMinimalResponse; the two exist so each classic client has its own
	 * entry point.
	 */
	public void onResponse(Object response, ApacheRequestAccessor accessor) {
		finishCall(response, accessor);
	}
	
    public void onError(Throwable exception) {    	
		finishError(exception);		
	}
	
	/**
	 * Traces InternalHttpClient.doExecute requests; the class name is used for the session lookup
	 * in prepareRemoteTrace.
	 */
	public Object traceInternalExecute(ApacheRequestAccessor accessor, Object basePath, Object requestObject) {
		return executeWithTrace(accessor, "org.apache.hc.client5.http.impl.classic.InternalHttpClient", basePath, requestObject);		
	}
	
	public void onMinimalResponse(Object response, ApacheRequestAccessor accessor) {
		finishCall(response, accessor);
	}
	
	public void onMinimalError(Throwable exception) {    	
		finishError(exception);		
	}
	
	public Object traceMinimalExecute(ApacheRequestAccessor accessor, Object basePath, Object requestObject) {
		return executeWithTrace(accessor, "org.apache.hc.client5.http.impl.classic.MinimalHttpClient", basePath, requestObject);		
	}


	/**
	 * The entity is kept only while a span is pending on this thread. finishCall later uses it as
	 * the key in pendingPayloads.
	 */
	public void onPayloadSet(Object entity) {
		if (entity != null) {
			if (recording) {
				if (settings.isRecordingEnabled()) {
					HttpRequestContext state = currentState();
					if (state.context != null) {
						state.payload = entity;
					}
				}
			}		
		}
	}

	/**
	 * Always clears the tracking id and entity. With a span and a response, the status is set. If
	 * payload recording is enabled and an entity was seen, the span is parked under that entity
	 * for releaseTrace; otherwise it is recorded now. A null response clears the span without
	 * recording it.
	 */
	private void finishCall(Object response, ApacheRequestAccessor accessor) {
		HttpRequestContext context = currentState();
		context.method = null;
		Object streamKey = context.payload;
		context.payload = null;
		HttpRecorder.RequestSpan tracer = context.context;
		if (tracer != null) {
			context.context = null;
			if (response != null) {
				tracer.setStatusCode(accessor.getStatus(response));					
				if (settings.isRecordingEnabled() && streamKey != null) {
					pendingPayloads.put(streamKey, tracer);
				} else {
					settings.recordSpan(context.backend, tracer);
				}
			}
		}
	}
	
	/**
	 * Clears thread state and records the pending span as a failure; without a pending span, only
	 * the fields are cleared.
	 */
	private void finishError(Throwable exception) {
		HttpRequestContext context = currentState();
		context.method = null;
		context.payload = null;
		HttpRecorder.RequestSpan tracer = context.context;
		if (tracer != null) {
			context.context = null;
			settings.recordSpanFailure(context.backend, exception, tracer);
		}
	}
	
	
	/**
	 * Uses the thread's owner task as the explicit trace. When an id results, it is stored in
	 * state.method and the request is wrapped together with clientClassName and the id. If
	 * wrapping throws, the error is reported and the unwrapped request is returned.
	 */
	public Object executeWithTrace(ApacheRequestAccessor accessor, String className, Object basePath, Object requestObject) {		
		if (requestObject != null) {
			HttpRequestContext state = currentState();
			
			String id = prepareRemoteTrace(null, state.ownerTask, className, "doExecute", basePath, requestObject, state, accessor);
			if (id != null) {
				state.method = id;
				try {
					return accessor.getTracker().wrap(requestObject, clientClassName, id);
				} catch (Throwable t) {
					ProbeRegistry.handleThrowable(t);
				}
			}
		}
		return requestObject;
	}	
	
	
	/**
	 * Second half of the parking done in finishCall: the span is removed and recorded with a null
	 * backend. Keys not present are ignored.
	 */
	public void releaseTrace(Object streamKey) {
		if (recording) {
			if (settings.isRecordingEnabled()) {
				HttpRecorder.RequestSpan tracer = (HttpRecorder.RequestSpan) pendingPayloads.remove(streamKey);
				if (tracer != null) {
					settings.recordSpan((ProbeBackend) null, tracer);
				}
			}
		}
	}
	
	/**
	 * Like wrapIfTracking, but skips the classes named below. Failures from the class check are
	 * reported, and the original object is returned.
	 */
	public Object wrapObject(ApacheRequestAccessor accessor, Object object) throws Throwable {
		if (object != null) {
			if (recording || isRemoteTracking()) {
				try {
					String className = object.getClass().getName();
					// Inner classes of the minimal async client and the profiler's own classes are left unwrapped
					if (!(className.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$") 
							|| className.startsWith("com.torrenex.agent"))) {
						return wrapWithData(accessor, object);
					}
				} catch (Throwable t) {
					handleThrowable(t);
				}
			}
		}
		return object;
	}
	
	public Object wrapIfTracking(ApacheRequestAccessor accessor, Object object) throws Throwable {
		if (object != null) {
			if (recording || isRemoteTracking()) {
				 return wrapWithData(accessor, object);
			}
		} 
		return object;
	}
	
	/**
	 * Takes the trace from the thread's owner task, or starts a transaction if there is none, and
	 * stores it as the exchange wrapper's data. If no trace results, the accessor returns no
	 * wrapper, or anything throws, the original object comes back.
	 */
	@NotNull
	private Object wrapWithData(ApacheRequestAccessor accessor, @NotNull Object object) throws Throwable {
		try {
			HttpRequestContext state = currentState();
			TraceNode trace = state.ownerTask;
			if (trace == null) {
				trace = state.backend.startTransaction(tracking, recording, 32768);					
			}
			if (trace != null) {
				FrameDataWrapper wrapper = accessor.wrapExchange(object);			
				if (wrapper != null) {
					wrapper.__ejt_setData(trace);
					return wrapper;
				}
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}
		return object;
	}
	
	/**
	 * Same steps as wrapWithData, but wraps an HTTP context through wrapContext and catches its
	 * own failures.
	 */
	public Object wrapRequest(ApacheRequestAccessor accessor, Object object) throws Throwable {
		if (object != null) {
			if (recording || isRemoteTracking()) {
				
				try {
					HttpRequestContext state = currentState();
					TraceNode trace = state.ownerTask;
					if (trace == null) {
						trace = state.backend.startTransaction(tracking, recording, 32768);					
					}
					if (trace != null) {
						FrameDataWrapper wrapper = accessor.wrapContext(object);			
						if (wrapper != null) {
							wrapper.__ejt_setData(trace);
							return wrapper;
						}
					}
				} catch (Throwable t) {
					handleThrowable(t);
				}		
			}
		}
		return object;
	}
	
	
	/**
	 * The new wrapper's data is the response wrapper itself, not that wrapper's data, which gives
	 * one extra level of nesting. A response that is not a FrameDataWrapper leaves the context
	 * unwrapped.
	 */
	public Object transferData(ApacheRequestAccessor accessor, Object context, Object response) throws Throwable {
		if (context != null && response instanceof FrameDataWrapper) {
			FrameDataWrapper source = (FrameDataWrapper) response;
			FrameDataWrapper result = accessor.wrapResponse(context);
			if (result != null) {
				result.__ejt_setData(source); 
				return result;
			}
		}
		return context;
	}
	
	public Object copyData(ApacheRequestAccessor accessor, Object context, Object request) throws Throwable {
		if (context != null && request != null) {
			// A context that is not a FrameDataWrapper throws ClassCastException to the caller.
			// Unlike setDataFrom, this copies the source's data one level up instead of nesting
			// the source wrapper.
			FrameDataWrapper source = (FrameDataWrapper) context;
			FrameDataWrapper result = accessor.wrapRequest(request);
			if (result != null) {
				result.__ejt_setData(source.__ejt_getData()); 
				return result;
			}
		}
		return request;		
	}
	
	public Object setDataFrom(ApacheRequestAccessor accessor, Object context, Object request) throws Throwable {
		if (context != null && request != null) {
			FrameDataWrapper source = (FrameDataWrapper) context;
			FrameDataWrapper result = accessor.wrapRequest(request);
			if (result != null) {
				result.__ejt_setData(source); 
				return result;
			}
		}
		return request;
	}	
	
	/**
	 * Expects two levels: the container's data is a wrapper, as setDataFrom or transferData
	 * produce, and that wrapper's data is the TraceNode. The span is stored on the inner wrapper.
	 * basePath is null, so the URI is not prefixed.
	 */
	public Object executeAsync(ApacheRequestAccessor accessor, Object dataContainer, Object requestObject) throws Throwable {
		if (dataContainer != null && requestObject != null) {			
			FrameDataWrapper payload = (FrameDataWrapper) ((FrameDataWrapper) dataContainer).__ejt_getData();
			String id = prepareRemoteTrace(payload, (TraceNode) payload.__ejt_getData(), "", "", null, requestObject, currentState(), accessor);
			if (id != null) {	
				return accessor.getTracker().wrap(requestObject, clientClassName, id);
			}
		}
		return requestObject;
	}	
	
	/**
	 * Records the span left on the wrapper when payload recording is enabled; clearing the payload
	 * first means a repeat call records nothing.
	 */
	public void endPayload(Object context) {
		if (recording) {
			if (settings.isRecordingEnabled()) {
				FrameDataWrapper payload = (FrameDataWrapper) context;
				HttpRecorder.RequestSpan tracer = (HttpRecorder.RequestSpan) payload.__ejt_getPayload();
				if (tracer != null) {
					payload.__ejt_setPayload(null);
					settings.recordSpan((ProbeBackend) null, tracer);
				}
			}
		}
	}
	
	/**
	 * Records the failure whenever a span is present, whether or not payload recording is enabled.
	 */
	public void onFailure(Object futureCallback, Exception e) {
		if (recording) {
			if (e != null) {
				FrameDataWrapper payload = (FrameDataWrapper) futureCallback;
				HttpRecorder.RequestSpan tracer = (HttpRecorder.RequestSpan) payload.__ejt_getPayload();
				if (tracer != null) {
					payload.__ejt_setPayload(null);
					settings.recordSpanFailure((ProbeBackend) null, e, tracer);				
				}
			}					
		}
	}
	
	/**
	 * Always sets the status. The span is recorded here only when payload recording is disabled;
	 * otherwise it stays on the wrapper for endPayload.
	 */
	public void completeWithValue(ApacheRequestAccessor accessor, Object futureCallback, Object result) {
		if (recording) {			
			if (result != null) {
				FrameDataWrapper payload = (FrameDataWrapper) futureCallback;
				HttpRecorder.RequestSpan tracer = (HttpRecorder.RequestSpan) payload.__ejt_getPayload();
				if (tracer != null) {
					tracer.setStatusCode(accessor.getStatus(result));
					if (!settings.isRecordingEnabled()) {
						payload.__ejt_setPayload(null);
						settings.recordSpan((ProbeBackend) null, tracer);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the wrap methods, this always starts a fresh transaction rather than reusing the
	 * thread's owner task. The runnable is returned unwrapped when neither recording nor tracking
	 * is on, or no trace starts.
	 */
	public Runnable wrapRunnable(Runnable runnable) {
		if (runnable != null) {
			boolean recording = this.recording;
			boolean tracking = isRemoteTracking();
			if (recording || tracking) {
				TraceNode current = currentState().backend.startTransaction(tracking, recording, 32768);
				if (current != null) {
					return new ContextRunnable(current, runnable);
				}
			}
		}
		return runnable;
	}

}
