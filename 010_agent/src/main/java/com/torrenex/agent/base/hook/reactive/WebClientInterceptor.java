package com.torrenex.agent.base.hook.reactive;

import com.torrenex.agent.base.ErrorInfo;
import com.torrenex.agent.base.api.interception.spec.InterceptionContext;
import com.torrenex.agent.base.api.interception.spec.InterceptionMethod;
import com.torrenex.agent.base.hook.AbstractInterceptor;
import com.torrenex.agent.base.hook.Agent;
import com.torrenex.agent.base.hook.CallContext;
import com.torrenex.agent.base.hook.ConstructionContext;
import com.torrenex.agent.base.hook.wrap.WrapType;
import com.torrenex.agent.base.hook.wrap.WrappedCall;
import com.torrenex.agent.base.hook.wrap.WrappedCalls;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.InterceptionFilter;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Index 0 is the callback argument; wrapping it carries the calling thread's CallContext into code
 * that runs later, possibly on another thread.
 */
@WrappedCalls({
	@WrappedCall(name = "webfluxExchange", type = WrapType.SUPPLIER, index = 0),
	@WrappedCall(name = "webfluxApacheConnect", type = WrapType.SUPPLIER, index = 0),
	@WrappedCall(name = "webfluxApacheExecute", type = WrapType.CONSUMER, index = 0)}
)
public class WebClientInterceptor extends AbstractInterceptor {
	private final String headerName;
	private final ThreadLocal<ContextInfo> contextHolder;
	final ClientConfig config;
	
	public WebClientInterceptor(boolean switchChangeRecording, String headerName, ThreadLocal<ContextInfo> contextHolder, 
			ClientConfig config) {
		super(switchChangeRecording);
		this.contextHolder = contextHolder;
		this.headerName = headerName;
		this.config = config;
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] {
				new InterceptionDefinition("reactor.netty.http.client.HttpClientConnect", "connect",
						"()Lreactor/core/publisher/Mono;", 6144)
						.setTargetMethodName("reactorConnect").setFilter(InterceptionFilter.REACTOR_CLIENT),
		};
	}

	// Two independent phases: header propagation when remote tracking can be updated, then
	// recording. conf, uri, uriStr, contextInfo and deferredConf are fetched lazily and reused
	// across both phases.
	public void interceptConnect(Class targetClass, LoaderContext loader, Object object) throws Exception {
		Object conf = null;
		URI uri = null;
		String uriStr = null;
		ContextInfo contextInfo = null;
		Boolean deferredConf = null;
		if (isRemoteTrackingUpdatePossible()) {
			boolean addHeader = true;
			if (config.isHeaderFilterEnabled()) {
				conf = loader.getConfiguration(object);
				// A null configuration ends the whole method, so the recording phase is skipped
				// too.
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
					// "/" comes from resolveUri when no path and no base URL were found. For
					// deferred configurations the header filter sees "<deferred>" instead.
					if (uriStr.equals("/")) {
						deferredConf = loader.isDeferredConf(conf);
						if (deferredConf == Boolean.TRUE) {
							uriStr = "<deferred>";
						}
					}
					contextInfo = currentInfo();
					addHeader = config.shouldAddHeader(contextInfo, false, uriStr);
				}
			}
			if (addHeader) {
				if (contextInfo == null) {
					contextInfo = currentInfo();
				}
				// currentContext is set while a ContextSupplier or ContextConsumer runs; otherwise
				// the header comes from a context still under construction.
				CallContext context = contextInfo.currentContext;
				if (context != null) {
					// A context id of 0 never produces a header.
					if (context.getId() != 0) {
						if (conf == null) {
							conf = loader.getConfiguration(object);
							if (conf == null) {
								return;
							}
						}
						if (context instanceof CallContext.Local) {
							Agent.activate((CallContext.Local) context);
						}
						loader.setHeader(conf, headerName, context.getHeaderValue());
					}
				} else {
					ConstructionContext inConstruction = contextInfo.contextManager.findInConstruction(targetClass.getName(), "connect", true);
					if ((inConstruction != null) && (inConstruction.getId() != 0)) {
						if (conf == null) {
							conf = loader.getConfiguration(object);
							if (conf == null) {
								return;
							}
						}
						loader.setHeader(conf, headerName, inConstruction.getHeaderValue());
					}
				}
			}
		}
		if (recording) {
			if (conf == null) {
				conf = loader.getConfiguration(object);
				if (conf == null) {
					return;
				}
			}
			if (contextInfo == null) {
				contextInfo = currentInfo();
			}
			// Reuse the value from the header phase so isDeferredConf is called at most once.
			if (deferredConf == null) {
				deferredConf = loader.isDeferredConf(conf);
			}
			boolean deferredConfBool = (deferredConf == Boolean.TRUE);
			ClientConfig.ConnectContext connectContext = null;
			// For deferred configurations the resource is unknown at connect time; it is filled in
			// later through handleClientInfos, and requestHandler is registered only in this case.
			if (deferredConfBool) {
				connectContext = new RecordingConnectContext(loader.getMethod(conf));
			} else {
				String resolvedUri = null;
				String resource;
				// Three cases: nothing was resolved above (header filter off), only a URI object
				// was found, or a string was found.
				if (uri == null && uriStr == null) {
					URI connectUri = loader.getUri(conf);
					if (connectUri == null) {
						String uriStr0 = resolveUri(loader, conf);
						resource = config.getResourceName(contextInfo, true, uriStr0);
						if (config.isResolvedUriRecorded()) {
							resolvedUri = uriStr0;
						}
					} else {
						if (config.isResolvedUriRecorded()) {
							resolvedUri = connectUri.toString();
							resource = config.getUriResourceName(contextInfo, true, resolvedUri, connectUri);
						} else {
							resource = config.getUriResourceName(contextInfo, true, connectUri);
						}
					}
				} else if (uriStr == null) {
					if (config.isResolvedUriRecorded()) {
						resolvedUri = uri.toString();
						resource = config.getUriResourceName(contextInfo, true, resolvedUri, uri);
					} else {
						resource = config.getUriResourceName(contextInfo, true, uri);
					}
				} else {
					resource = config.getResourceName(contextInfo, true, uriStr);
					if (config.isResolvedUriRecorded()) {
						resolvedUri = uriStr;
					}
				}
				// A null resource name means this call is not recorded, so no handlers are
				// attached.
				if (resource != null) {
					connectContext = new ClientConfig.ConnectContext(contextImpl, resource, resolvedUri, loader.getMethod(conf));
				}
			}
			if (connectContext != null) {
				CallContext context = contextInfo.currentContext;
				if (context instanceof CallContext.Local) {
					Agent.activate((CallContext.Local) context, 32768);
				}
				boolean disconnect = config.isDisconnectTracked();
				contextInfo.contextManager.openRemoteContext(context, connectContext, 32768);
				ResponseHandler handler = new ResponseHandler(this, connectContext, disconnect, deferredConfBool, loader, conf);
				loader.setDoOnResponse(conf, handler);
				loader.setDoOnRequestError(conf, handler.requestErrorHandler());
				loader.setDoOnResponseError(conf, handler.responseErrorHandler());
				// The disconnect handler is attached only when disconnects are tracked.
				if (disconnect) {
					loader.setDoOnDisconnected(conf, handler.disconnectedHandler());
				}
				if (deferredConfBool) {
					loader.setDoOnRequest(conf, handler.requestHandler());
				}
			}
		}
	}

	private ContextInfo currentInfo() {
		return contextHolder.get();
	}

	@NotNull
	private String resolveUri(LoaderContext loader, Object conf) {
		String uriStr = loader.getUriStr(conf);
		if (uriStr == null) {
			//passing in complete uri as string is also possible
			uriStr = "/";
		}
		if (uriStr.startsWith("/")) {
			String baseUrl = loader.getBaseUrl(conf);
			if (baseUrl != null) {
				if (baseUrl.endsWith("/")) {
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}
				uriStr = baseUrl + uriStr;
			}
		}
		return uriStr;
	}

	// The cast holds only for contexts from the deferred branch; any other type throws, and that
	// is caught and logged. While getClientInfosResourceUrl returns null, resourceKnown stays
	// false and the lookup is retried on the next call.
	void handleClientInfos(LoaderContext loader, ClientConfig.ConnectContext connectContext, Object conf) {
		try {
			RecordingConnectContext cc = (RecordingConnectContext) connectContext;
			if (!cc.resourceKnown) {
				//uri may not have been directly available in the connectionContext -> try again now
				String resource = loader.getClientInfosResourceUrl(conf);
				if (resource != null) {
					String uriStr = config.getResourceName(currentInfo(), false, resource);
					String resolvedUri = (config.isResolvedUriRecorded()) ? resource : null;
					cc.recordUri(contextImpl, uriStr, resolvedUri);
				}
			}
		} catch (Throwable t) {
			Agent.logException(t);
		}
	}

	// Returns false only when a resource is set and end is false, so the caller must still finish
	// the recording. It returns true when there is nothing to finish or it has been finished.
	boolean handleResponse(LoaderContext loader, ClientConfig.ConnectContext connectContext, Object conf, boolean end) {
		boolean endProcessed = true;
		try {
			if (connectContext.getResource() != null) {
				connectContext.setStatusCode(loader.getStatusCode(conf));
				if (end) {
					config.finish((ErrorInfo) null, connectContext);
				} else {
					endProcessed = false;
				}
			}
		} catch (Throwable t) {
			Agent.logException(t);
		}
		return endProcessed;
	}

	void handleError(ClientConfig.ConnectContext connectContext, Throwable t) {
		try {
			if (connectContext.getResource() != null) {
				config.finishWithError(t, connectContext);
			}
		} catch (Throwable t1) {
			Agent.logException(t1);
		}
	}

	public void finishRecording(ClientConfig.ConnectContext connectContext) {
		try {
			config.finish((ErrorInfo) null, connectContext);
		} catch (Throwable t) {
			Agent.logException(t);
		}
	}

	// Unlike the other wrappers, this creates a new context rather than reusing the current one.
	// It returns the original supplier when both features are off or no context is created.
	public Supplier wrapSupplier(Class targetClass, Supplier supplier) {
		if (supplier != null) {
			boolean switchChangeRecording = recording;
			boolean remoteTracking = isRemoteTracking();
			if (switchChangeRecording || remoteTracking) {
				CallContext context = currentInfo().contextManager.createContext(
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
				CallContext context = currentInfo().currentContext;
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
				CallContext context = currentInfo().currentContext;
				if (context != null) {
					return new ContextConsumer(context, consumer);
				}				
			}
		}
		return consumer;
	}

	public static class RecordingConnectContext extends ClientConfig.ConnectContext {
		public String resolvedUri;
		public boolean resourceKnown;

		public RecordingConnectContext(String method) {
			super(method);
		}

		/**
		 * resourceKnown is set even when uriStr is null, so handleClientInfos does not retry.
		 */
		public void recordUri(InterceptionContext contextImpl, String uriStr, String resolvedUri) {
			if (uriStr != null) {
				setResource(contextImpl, uriStr);
				this.resolvedUri = resolvedUri;
			}
			resourceKnown = true;
		}

		@Override
		public String getResolvedUri() {
			return resolvedUri;
		}
	}

	// Installs the captured context on the executing thread for the duration of get.
	public static class ContextSupplier implements Supplier {
		private final CallContext context;
		private final Supplier delegate;
		
		public ContextSupplier(CallContext context, Supplier delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		@Override
		public Object get() {
			ContextInfo contextInfo = ClientConfig.currentContextInfo();
			contextInfo.currentContext = context;
			try {
				return delegate.get();
			} finally {
				// Resets to null, not to any earlier value, so nested use clears the outer
				// context.
				contextInfo.currentContext = null;
			}
		}
	}

	public static class ContextConsumer implements Consumer {
		private final CallContext context;
		private final Consumer delegate;
		
		public ContextConsumer(CallContext context, Consumer delegate) {
			this.context = context;
			this.delegate = delegate;
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void accept(Object t) {
			ContextInfo contextInfo = ClientConfig.currentContextInfo();
			contextInfo.currentContext = context;
			try {
				delegate.accept(t);
			} finally {
				contextInfo.currentContext = null;
			}
		}
	}
}
