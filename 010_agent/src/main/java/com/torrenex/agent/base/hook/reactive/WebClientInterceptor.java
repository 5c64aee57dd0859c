/*
 * Instruments reactive HTTP client connects in two phases. First, when remote tracking is possible
 * and the URL passes the tracking filter, it writes the current trace id into a request header.
 * Second, when recording, it builds a RequestSpan, starts it on the backend and attaches an
 * EventConsumer whose handlers later call back into detachSpan, finishSpan and failSpan. The wrap
 * methods bind a trace context to suppliers and consumers so that code running on other threads
 * sees it as ownerTask.
 */
package com.torrenex.agent.base.hook.reactive;

import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.apache5.intercept.AsyncSpanTracker;
import com.torrenex.agent.base.apache5.intercept.EventConsumer;
import com.torrenex.agent.base.apache5.intercept.HttpEventHandlers;
import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.apache5.intercept.HttpRequestContext;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

@Intercepts({
	@Intercept(name = "webfluxExchange", argType = ValueKind.OBJECT, index = 0),
	@Intercept(name = "webfluxApacheConnect", argType = ValueKind.OBJECT, index = 0),
	@Intercept(name = "webfluxApacheExecute", argType = ValueKind.OBJECT, index = 0)}
)
public class WebClientInterceptor extends AbstractProbe implements AsyncSpanTracker {
	// Name of the request header that carries the trace id.
	private final String headerName;
	// Per-thread request context read by currentInfo. Callers dereference the result without a
	// null check, so the holder must already have a value.
	private final ThreadLocal<HttpRequestContext> contextHolder;
	final HttpRecorder config;
	
	public WebClientInterceptor(boolean switchChangeRecording, String headerName, ThreadLocal<HttpRequestContext> contextHolder, 
			HttpRecorder config) {
		super(switchChangeRecording);
		this.contextHolder = contextHolder;
		this.headerName = headerName;
		this.config = config;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[] {
				new InterceptionDefinition("reactor.netty.http.client.HttpClientConnect", "connect",
						"()Lreactor/core/publisher/Mono;", 6144)
						.setTargetMethodName("reactorConnect").setScope(InstrumentedLibrary.REACTOR_CLIENT),
		};
	}

	// The request configuration comes from loader.getContext and is fetched lazily, at most once.
	// Whenever it is null the whole method returns, which skips recording as well.
	public void interceptConnect(Class targetClass, HttpEventHandlers loader, Object object) throws Exception {
		Object conf = null;
		URI uri = null;
		String uriStr = null;
		HttpRequestContext contextInfo = null;
		Boolean deferredConf = null;
		if (isRemoteTrackingUpdatePossible()) {
			boolean addHeader = true;
			if (config.isUrlTracking()) {
				conf = loader.getContext(object);
				if (conf == null) {
					return;
				}
				uri = loader.getUri(conf);
				if (uri == null) {
					uriStr = resolveUri(loader, conf);
				} else {
					uriStr = uri.toString();
				}
				if (uriStr != null) {
					// A bare "/" on a secure request means the real URL is not known yet, so it is
					// tracked as "<deferred>".
					if (uriStr.equals("/")) {
						deferredConf = loader.isSecure(conf);
						if (deferredConf == Boolean.TRUE) {
							uriStr = "<deferred>";
						}
					}
					contextInfo = currentInfo();
					addHeader = config.shouldTrackUrl(contextInfo, false, uriStr);
				}
			}
			if (addHeader) {
				if (contextInfo == null) {
					contextInfo = currentInfo();
				}
				// The header uses the owner task's trace id. Without an owner task, it falls back
				// to a session found for this class and "connect". In both cases an id of 0 means
				// no header.
				TraceNode context = contextInfo.ownerTask;
				if (context != null) {
					if (context.getId() != 0) {
						if (conf == null) {
							conf = loader.getContext(object);
							if (conf == null) {
								return;
							}
						}
						loader.setHeader(conf, headerName, context.getTraceId());
					}
				} else {
					AbbrevCodec inConstruction = contextInfo.backend.findSession(targetClass.getName(), "connect", true);
					if ((inConstruction != null) && (inConstruction.getId() != 0)) {
						if (conf == null) {
							conf = loader.getContext(object);
							if (conf == null) {
								return;
							}
						}
						loader.setHeader(conf, headerName, inConstruction.getTraceId());
					}
				}
			}
		}
		if (recording) {
			if (conf == null) {
				conf = loader.getContext(object);
				if (conf == null) {
					return;
				}
			}
			if (contextInfo == null) {
				contextInfo = currentInfo();
			}
			// This reuses the secure flag from the header phase, so it is asked at most once.
			if (deferredConf == null) {
				deferredConf = loader.isSecure(conf);
			}
			boolean deferredConfBool = (deferredConf == Boolean.TRUE);
			HttpRecorder.RequestSpan connectContext = null;
			// For a deferred request the span starts with the protocol only, and detachSpan
			// supplies the URL later. The else branch therefore never sees "<deferred>".
			if (deferredConfBool) {
				connectContext = new RecordingConnectContext(loader.getProtocol(conf));
			} else {
				String resolvedUri = null;
				String resource;
				// Nothing has been resolved yet because URL tracking or the header phase was
				// skipped, so the URI is read here.
				if (uri == null && uriStr == null) {
					URI connectUri = loader.getUri(conf);
					if (connectUri == null) {
						String uriStr0 = resolveUri(loader, conf);
						resource = config.buildUrlKey(contextInfo, true, uriStr0);
						if (config.isRequestUriRecorded()) {
							resolvedUri = uriStr0;
						}
					} else {
						if (config.isRequestUriRecorded()) {
							resolvedUri = connectUri.toString();
							resource = config.buildUrlKeyFromUri(contextInfo, true, resolvedUri, connectUri);
						} else {
							resource = config.buildUriKey(contextInfo, true, connectUri);
						}
					}
				} else if (uriStr == null) {
					if (config.isRequestUriRecorded()) {
						resolvedUri = uri.toString();
						resource = config.buildUrlKeyFromUri(contextInfo, true, resolvedUri, uri);
					} else {
						resource = config.buildUriKey(contextInfo, true, uri);
					}
				} else {
					resource = config.buildUrlKey(contextInfo, true, uriStr);
					if (config.isRequestUriRecorded()) {
						resolvedUri = uriStr;
					}
				}
				// A null resource key means this URL is not recorded, so no span or handlers are
				// set up.
				if (resource != null) {
					connectContext = new HttpRecorder.RequestSpan(contextImpl, resource, resolvedUri, loader.getProtocol(conf));
				}
			}
			if (connectContext != null) {
				TraceNode context = contextInfo.ownerTask;
				// The end handler is installed only when recording is enabled. The data handler is
				// installed only for deferred requests.
				boolean disconnect = config.isRecordingEnabled();
				contextInfo.backend.completeTransaction(context, connectContext, 32768);
				EventConsumer handler = new EventConsumer(this, connectContext, disconnect, deferredConfBool, loader, conf);
				loader.setCompletionHandler(conf, handler);
				loader.setResponseHandler(conf, handler.asResponseConsumer());
				loader.setFailureHandler(conf, handler.asFailureConsumer());
				if (disconnect) {
					loader.setEndHandler(conf, handler.asEndConsumer());
				}
				if (deferredConfBool) {
					loader.setDataHandler(conf, handler.asDataConsumer());
				}
			}
		}
	}

	private HttpRequestContext currentInfo() {
		return contextHolder.get();
	}

	@NotNull
	private String resolveUri(HttpEventHandlers loader, Object conf) {
		String uriStr = loader.getHostName(conf);
		if (uriStr == null) {
			//passing in complete uri as string is also possible
			uriStr = "/";
		}
		if (uriStr.startsWith("/")) {
			String baseUrl = loader.getPath(conf);
			if (baseUrl != null) {
				if (baseUrl.endsWith("/")) {
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}
				uriStr = baseUrl + uriStr;
			}
		}
		return uriStr;
	}

	@Override
	public void detachSpan(HttpEventHandlers loader, HttpRecorder.RequestSpan connectContext, Object conf) {
		try {
			// Only deferred spans are RecordingConnectContext. Any other span throws
			// ClassCastException here, which goes to ProbeRegistry.handleThrowable.
			RecordingConnectContext cc = (RecordingConnectContext) connectContext;
			if (!cc.resourceKnown) {
				//uri may not have been directly available in the connectionContext -> try again now
				String resource = loader.getUserAgent(conf);
				// resourceKnown becomes true only inside recordUri, so while getUserAgent returns
				// null the lookup is tried again on the next call.
				if (resource != null) {
					String uriStr = config.buildUrlKey(currentInfo(), false, resource);
					String resolvedUri = (config.isRequestUriRecorded()) ? resource : null;
					cc.recordUri(contextImpl, uriStr, resolvedUri);
				}
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	@Override
	public boolean finishSpan(HttpEventHandlers loader, HttpRecorder.RequestSpan connectContext, Object conf, boolean end) {
		boolean endProcessed = true;
		try {
			if (connectContext.getPayload() != null) {
				connectContext.setStatusCode(loader.getStatusCode(conf));
				if (end) {
					config.recordSpan((ProbeBackend) null, connectContext);
				} else {
					endProcessed = false;
				}
			}
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
		return endProcessed;
	}

	@Override
	public void failSpan(HttpRecorder.RequestSpan connectContext, Throwable t) {
		try {
			if (connectContext.getPayload() != null) {
				config.recordSpanFailure((ProbeBackend) null, t, connectContext);
			}
		} catch (Throwable t1) {
			ProbeRegistry.handleThrowable(t1);
		}
	}

	@Override
	public void finishSpan(HttpRecorder.RequestSpan connectContext) {
		try {
			config.recordSpan((ProbeBackend) null, connectContext);
		} catch (Throwable t) {
			ProbeRegistry.handleThrowable(t);
		}
	}

	// This starts a new transaction for the supplier, whereas wrapDeferredSupplier and
	// wrapConsumer reuse the current owner task. A null context leaves the supplier unwrapped.
	public Supplier wrapSupplier(Class targetClass, Supplier supplier) {
		if (supplier != null) {
			boolean switchChangeRecording = recording;
			boolean remoteTracking = isRemoteTracking();
			if (switchChangeRecording || remoteTracking) {
				TraceNode context = currentInfo().backend.startTransaction(
						remoteTracking, switchChangeRecording, 32768);
				if (context != null) {
					return new ContextSupplier(context, supplier);
				}				
			}
		}
		return supplier;
	}

	public Supplier wrapDeferredSupplier(Class targetClass, Supplier supplier) {
		if (supplier != null) {
			boolean switchChangeRecording = recording;
			boolean remoteTracking = isRemoteTracking();
			if (switchChangeRecording || remoteTracking) {
				TraceNode context = currentInfo().ownerTask;
				if (context != null) {
					return new ContextSupplier(context, supplier);
				}				
			}
		}
		return supplier;
	}

	public Consumer wrapConsumer(Class targetClass, Consumer consumer) {
		if (consumer != null) {
			boolean switchChangeRecording = recording;
			boolean remoteTracking = isRemoteTracking();
			if (switchChangeRecording || remoteTracking) {
				TraceNode context = currentInfo().ownerTask;
				if (context != null) {
					return new ContextConsumer(context, consumer);
				}				
			}
		}
		return consumer;
	}

	// Span for deferred requests. It starts with only the method and gets its key and URL through
	// recordUri, and getUrl returns null until then.
	public static class RecordingConnectContext extends HttpRecorder.RequestSpan {
		public String resolvedUri;
		public boolean resourceKnown;

		public RecordingConnectContext(String method) {
			super(method);
		}

		public void recordUri(ProbeContext contextImpl, String uriStr, String resolvedUri) {
			if (uriStr != null) {
				setPayloadByName(contextImpl, uriStr);
				this.resolvedUri = resolvedUri;
			}
			// This is set even when uriStr is null, so detachSpan does not look the URL up again.
			resourceKnown = true;
		}

		@Override
		public String getUrl() {
			return resolvedUri;
		}
	}

	public static class ContextSupplier implements Supplier {
		private final TraceNode context;
		private final Supplier delegate;
		
		public ContextSupplier(TraceNode context, Supplier delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		@Override
		public Object get() {
			// The context is installed on the thread state from HttpRecorder for the duration of
			// the call, then the previous owner task is put back.
			HttpRequestContext contextInfo = HttpRecorder.getThreadState();
			TraceNode previous = contextInfo.ownerTask;
			contextInfo.ownerTask = context;
			try {
				return delegate.get();
			} finally {
				// Restores the earlier value, so nested use keeps the outer context.
				contextInfo.ownerTask = previous;
			}
		}
	}

	public static class ContextConsumer implements Consumer {
		private final TraceNode context;
		private final Consumer delegate;
		
		public ContextConsumer(TraceNode context, Consumer delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void accept(Object t) {
			HttpRequestContext contextInfo = HttpRecorder.getThreadState();
			TraceNode previous = contextInfo.ownerTask;
			// As in ContextSupplier, the previous owner task is put back in finally, so an
			// exception from the delegate cannot leave this context installed.
			contextInfo.ownerTask = context;
			try {
				delegate.accept(t);
			} finally {
				contextInfo.ownerTask = previous;
			}
		}
	}
}
