package com.torrenex.agent.base.apache5.intercept;

import com.torrenex.agent.base.hook.reactive.UrlUtils;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callee.InterceptedFunction;
import com.torrenex.agent.base.callee.InterceptedSupplier;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.probe2.ProbeHook;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TraceNode;
import com.torrenex.agent.base.events.buffer.AbstractRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.probe.ProbeOptions;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.util.ContextHolder;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.JavaVersion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Each named intercept point gives the kind of argument it receives and that argument's index, and
 * entries marked optional may be absent.
 */
@Intercepts({ @Intercept(name = "okStreamAllocRelease", argType = ValueKind.OBJECT),
		@Intercept(name = "okInit", argType = ValueKind.OBJECT, index = 0, optional = true),
		@Intercept(name = "jaxSubmit", argType = ValueKind.CALLABLE, index = 0),
		@Intercept(name = "jaxSupplyAsync", argType = ValueKind.OBJECT, index = 0),
		@Intercept(name = "jaxThenCompose", argType = ValueKind.OBJECT, index = 0),
		@Intercept(name = "sseSchedule", argType = ValueKind.RUNNABLE, index = 0),
		@Intercept(name = "sseSubmit", argType = ValueKind.CALLABLE, index = 0),
		@Intercept(name = "jerseyFlowableInvoker", argType = ValueKind.OBJECT, index = 0, optional = true),
		@Intercept(name = "urlGetInputStream", flags = 1168231171328L) })
public abstract class HttpRecorder extends AbstractProbe {
	// Slash-form internal name that the jerseyFlowableOnSubscribe interception targets, so it must
	// keep the JVM internal-name form.
	public static final String JERSEY_ON_SUBSCRIBE_CLASS = "com/torrenex/agent/base/callee/JerseyFlowableOnSubscribe";

	// getHeaderName returns this value, and subclasses can override getHeaderName to report a
	// different header.
	public static final String WS_CS_HEADER = "x-ejt-ws-cs";

	public static final String PWS_HEADER = "x-ejt-pws";

	private static final String EMPTY = "";

	// Slash-form class name, intercepted next to the sun client classes for client creation and
	// putInKeepAliveCache.
	private static final String IBM_HTTPS_CLIENT_CLASS = "com/ibm/net/ssl/www2/protocol/https/c";

	// Target class for the redirect, disconnect, getNewHttpClient, setNewClient and proxiedConnect
	// interceptions.
	public static final String HTTP_URL_CONNECTION_CLASS = "sun/net/www/protocol/http/HttpURLConnection";

	// Dotted name that is also loaded with Class.forName in Reflect to find the reuse field, so it
	// must stay a binary class name.
	private static final String HTTP_CLIENT_CLASS = "sun.net.www.http.HttpClient";

	private static final String HTTPS_CLIENT_CLASS = "sun.net.www.protocol.https.HttpsClient";

	private static final int HTTP_OK = 200;

	// These keys match the literals that addDescriptors passes for the Completed, HTTP errors and
	// Exceptions counters, and the two must stay in step.
	protected static final String REQUEST_COUNT_KEY = "rc";

	protected static final String HTTP_ERROR_COUNT_KEY = "rh";

	protected static final String EXCEPTION_COUNT_KEY = "re";

	public static final int MODE_NONE = 0;

	public static final int MODE_ONE = 1;

	public static final int MODE_TWO = 2;

	// The metric names are the same strings that addDescriptors registers as literals.
	public static final String REQUESTS_METRIC = "Requests";

	public static final String COMPLETED_METRIC = "Completed";

	public static final String HTTP_ERRORS_METRIC = "HTTP errors";

	public static final String EXCEPTIONS_METRIC = "Exceptions";

	public static final String AVG_COMPLETED_DURATION_METRIC = "Average Completed Request Duration";

	// These tags name the three fields that getMetaData adds in order (status as int, method as
	// interned string, throwable as string), which is also the index order RequestSpan.fillEvent
	// writes: 0, 1, 2.
	public static final String STATUS_CODE_TAG = "Status Code";

	public static final String METHOD_TAG = "Method";

	public static final String THROWABLE_TAG = "Throwable";

	public static final String HTTP_ERROR_TAG = "HTTP error";

	// Callbacks handed to HttpClientHelperFactory.trackBody in startRequest, so they fire when a
	// java.net.http response status or error arrives, possibly on another thread and after the
	// starting call has returned.
	private final ContextHolder<RequestSpan> pendingRequests = new ContextHolder<RequestSpan>() {

		@Override
		public void onStatus(final RequestSpan value, final int data) {
			// The flag is read when the status arrives, not when the span was created, so a span
			// started while recording is dropped if recording has been switched off since.
			if (HttpRecorder.this.recording) {
				value.setStatusCode(data);
				HttpRecorder.this.recordSpan((ProbeBackend) null, value);
			}
		}

		@Override
		public void onError(final RequestSpan value, final Throwable e) {
			// The failure is recorded whatever the recording flag is now, unlike onStatus.
			HttpRecorder.this.recordSpanFailure((ProbeBackend) null, e, value);
			// The status then becomes -100, and recordFailure skips any span that carries this
			// value, so one span is not reported twice.
			value.setStatusCode(-100);
		}
	};

	// One HttpRequestContext per thread, created on first use by the platform helper. The
	// sub-probes receive this same ThreadLocal, so every handler in all four probes reads and
	// clears the same per-thread fields.
	private static final ThreadLocal<HttpRequestContext> threadState = PlatformSupport.getPlatformHelper()
			.createThreadLocal(HttpRequestContext::new);

	// Used as the header name in every header read and write below, both through HeaderAccessor
	// and through Reflect.
	private final String clientName;

	// Values are ConnectionEntry objects when isRecordingEnabled() is true and bare RequestSpan
	// objects otherwise, and readers cast according to the flag at read time. Guava weak keys
	// compare by identity and drop an entry once its key is collected.
	private final ConcurrentMap<Object, Object> connectionMap;

	// Given the shared threadState and connectionMap, so its handlers work on the same state as
	// this class.
	private final ApacheHttpInterceptor urlRecorder;

	private final ApacheHttpClientHook connectionRecorder;

	// Either the reflectively built WebClientInterceptor or a no-op probe, so the fan-out methods
	// can call it without a null check.
	private final AbstractProbe fallbackRecorder;

	protected HttpRecorder(final boolean enabled, final String clientName) {
		super(enabled);
		this.clientName = clientName;
		// Initial capacity 16 with weak keys: a request that is never completed does not keep its
		// connection alive through this map.
		this.connectionMap = new com.google.common.collect.MapMaker().initialCapacity(16).weakKeys().makeMap();
		this.urlRecorder = new ApacheHttpInterceptor(enabled, clientName, threadState, this.connectionMap, this);
		this.connectionRecorder = new ApacheHttpClientHook(enabled, clientName, threadState, this.connectionMap, this);
		AbstractProbe fallback;
		// The reflective fallback is tried only when this probe is enabled and the JVM major
		// version is at least 8, and a no-op probe is used otherwise.
		if (enabled && JavaVersion.majorVersion >= 8) {
			// loaded by name; a no-op probe takes its place if it cannot be created
			try {
				// The constructor is looked up by exact parameter types (boolean, String,
				// ThreadLocal, HttpRecorder), so a changed signature lands in the catch below.
				fallback = (AbstractProbe) Class.forName("com.torrenex.agent.base.hook.reactive.WebClientInterceptor")
						.getConstructor(boolean.class, String.class, ThreadLocal.class, HttpRecorder.class)
						.newInstance(true, clientName, threadState, this);
			} catch (Throwable e) {
				// Any failure, whether a missing class, a missing constructor or an exception in
				// the constructor, is reported and replaced by the no-op probe, so constructing
				// this probe does not fail because of the fallback.
				ProbeRegistry.handleThrowable(e);
				fallback = new AbstractProbe.NoopProbeState(true);
			}
		} else {
			fallback = new AbstractProbe.NoopProbeState(true);
		}
		this.fallbackRecorder = fallback;
	}

	/**
	 * The header that web service calls sent through this client carry their tracking id in.
	 */
	public String getHeaderName() {
		return WS_CS_HEADER;
	}

	public abstract boolean isUrlTracking();

	public abstract boolean isFullUrlRecording();

	public abstract boolean shouldTrackUrl(HttpRequestContext state, boolean isConnection, String urlString);

	public abstract String buildUrlKey(HttpRequestContext state, boolean b, String urlString);

	public abstract String buildUrlKeyFromUrl(HttpRequestContext state, boolean b, String urlString, URL url);

	public abstract String buildUrlKeyFromUri(HttpRequestContext state, boolean b, String urlString, URI requestUri);

	public abstract String buildUriKey(HttpRequestContext state, boolean b, URI requestUri);

	public abstract boolean isRecordingEnabled();

	public abstract boolean isRequestUriRecorded();

	public abstract RequestSpan createSpan(String url, String method, String client, String urlKey);

	public abstract RequestSpan createSpan(String urlKey, String url, String method);

	protected abstract void finishSpan(RequestSpan span);

	protected abstract void recordEvent(ProbeBackend backend, RequestSpan context, int statusClass);

	public abstract void recordSpan(@Nullable ProbeBackend backend, RequestSpan context);

	@Override
	public ProbeDescriptor getMetaData() {
		// The descriptor is built with fixed flags, then gets its keys, fields and subclass
		// metrics before it is marked sampled and optional.
		final ProbeDescriptor descriptor = ProbeDescriptor.create("HTTP Requests").setHotspot(true).setCached(true)
				.setLegacy(true).setControlObject(false);
		// Three keys in the order that getStatusClass numbers them: 0 Completed, 1 HTTP error, 2
		// Exception.
		descriptor.addKeys(new String[] { "Completed", "HTTP error", "Exception" });
		descriptor.addField("Status Code", ValueType.INT);
		descriptor.addField("Method", ValueType.INTERNED_STRING);
		descriptor.addField("Throwable", ValueType.STRING, true);
		// Hook that lets subclasses add to or replace the metric descriptors. It runs after the
		// fields are added and before setSampled and setOptional.
		this.addDescriptors(descriptor);
		descriptor.setSampled(true);
		descriptor.setOptional(true);
		return descriptor;
	}

	// Registers a boolean Requests entry, three count metrics keyed rc, rh and re, and the average
	// duration, which is added first as a plain descriptor and then as a DURATION metric keyed at.
	protected void addDescriptors(final ProbeDescriptor descriptor) {
		descriptor.addBooleanDescriptor("Requests", true, false);
		descriptor.addIntDescriptor("Completed", MetricType.COUNT, 0, "rc", true);
		descriptor.addIntDescriptor("HTTP errors", MetricType.COUNT, 0, "rh", true);
		descriptor.addIntDescriptor("Exceptions", MetricType.COUNT, 0, "re", true);
		descriptor.addPlainDescriptor("Average Completed Request Duration");
		descriptor.addIntDescriptor("Average Completed Request Duration", MetricType.DURATION, 0, "at", true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// legacyJvm is true only when neither isJava9Plus nor isJava11OrLater reports true.
		final boolean legacyJvm = !JavaVersion.isJava9Plus() && !JavaVersion.isJava11OrLater();
		String urlNewName = "urlNew";
		// On newer JVMs the client New interceptions export two arguments at exit. For the HTTP
		// signature (URL, Proxy, int, boolean, HttpURLConnection), index 0 is the URL and index 4
		// is the connection. For the HTTPS signature with the socket factory first, these are
		// indexes 1 and 6. Legacy JVMs export only the URL index and use the urlNewPrev handler.
		int[] exitIndices = { 0, 4 };
		int[] httpsExitIndices = { 1, 6 };
		if (legacyJvm) {
			urlNewName = "urlNewPrev";
			exitIndices = new int[] { 0 };
			httpsExitIndices = new int[] { 1 };
		}
		// Both MultiExchange constructor overloads, with and without the AccessControlContext
		// parameter, map to javaMultiExchangeInit and pass the request and the request impl. The
		// redirection and authentication factories pass the original request at exit.
		InterceptionDefinition[] results = { new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>",
				"(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V",
				14336L).setTargetMethodName("javaMultiExchangeInit").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>",
						"(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;)V",
						14336L).setTargetMethodName("javaMultiExchangeInit").setEnterParameterIndices(new int[] { 0, 1 }),
				new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection",
						"(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;",
						5120L).setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] { 2 }),
				new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection",
						"(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;",
						5120L).setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] { 2 }),
				new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForAuthentication",
						"(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120L)
						.setTargetMethodName("javaNewRequest").setExitParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(HTTP_CLIENT_CLASS, "New",
						"(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;",
						77443629056L).setTargetMethodName(urlNewName).setEnterParameterIndices(new int[] { 0 }).setExitParameterIndices(exitIndices),
				new InterceptionDefinition(HTTPS_CLIENT_CLASS, "New",
						"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;",
						77443629056L).setTargetMethodName(urlNewName).setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(httpsExitIndices),
				new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "a",
						"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;",
						77443629056L).setTargetMethodName(urlNewName).setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(httpsExitIndices),
				new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime",
						"createRunnableForAsyncProcessing",
						"(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;",
						268443648L).setTargetMethodName("jerseyAsync").setTargetNames(new String[] { "connector" })
								.setMethodId(200),
				new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "submit",
						"(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
						14336L).setTargetMethodName("jerseyAsyncSubmit").setTargetNames(new String[] { "connector" })
								.setEnterParameterIndices(new int[] { 1 }).setFilterIndex(1).setMethodId(200) };
		// Older overloads of New and the outer getNewHttpClient, setNewClient and proxiedConnect
		// methods are added on legacy JVMs, or whenever ProbeOptions.DEFAULT is enabled.
		if (legacyJvm || ProbeOptions.DEFAULT.isEnabled()) {
			String httpsDelegateClass;
			// The HTTPS delegate class chosen depends on JavaVersion.isIbm(), and the same seven
			// outer methods are then intercepted on both the plain and the delegate connection
			// class.
			if (JavaVersion.isIbm()) {
				httpsDelegateClass = "com/ibm/net/ssl/www2/protocol/https/" + "d";
			} else {
				httpsDelegateClass = "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
			}
			results = combine(results,
					new InterceptionDefinition[] {
							new InterceptionDefinition(HTTP_CLIENT_CLASS, "New",
									"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 77443629056L)
											.setTargetMethodName("urlNewPrev").setEnterParameterIndices(new int[] { 0 })
											.setExitParameterIndices(new int[] { 0 }),
							new InterceptionDefinition(HTTPS_CLIENT_CLASS, "New",
									"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;",
									77443629056L).setTargetMethodName("urlNewPrev")
											.setEnterParameterIndices(new int[] { 1 })
											.setExitParameterIndices(new int[] { 1 }),
							new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "a",
									"(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;",
									77443629056L).setTargetMethodName("urlNewPrev")
											.setEnterParameterIndices(new int[] { 1 })
											.setExitParameterIndices(new int[] { 1 }),
							new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, "getNewHttpClient",
									"(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, "getNewHttpClient",
									"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, "setNewClient",
									"(Ljava/net/URL;Z)V", 34359763200L).setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, "proxiedConnect",
									"(Ljava/net/URL;Ljava/lang/String;IZ)V", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(httpsDelegateClass, "getNewHttpClient",
									"(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(httpsDelegateClass, "getNewHttpClient",
									"(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(httpsDelegateClass, "setNewClient", "(Ljava/net/URL;Z)V",
									34359763200L).setTargetMethodName("urlNewPrevOuter"),
							new InterceptionDefinition(httpsDelegateClass, "proxiedConnect",
									"(Ljava/net/URL;Ljava/lang/String;IZ)V", 34359763200L)
											.setTargetMethodName("urlNewPrevOuter") });
		}
		// The redirect hook targets followRedirect0 with URL arguments on newer JVMs and the
		// no-argument followRedirect on legacy ones, and both map to urlRedirect.
		String redirectMethodName = "followRedirect0";
		String redirectSignature = "(Ljava/lang/String;ILjava/net/URL;)Z";
		if (legacyJvm) {
			redirectMethodName = "followRedirect";
			redirectSignature = "()Z";
		}
		// The returned array holds these OkHttp, java.net.http, keep-alive, redirect, disconnect,
		// SSE and CXF entries first, followed by the results assembled above. OkHttp's newRealCall
		// and getResponseWithInterceptorChain are listed under three okhttp3 class layouts.
		// putInKeepAliveCache and closeServer both map to urlFinished.
		return combine(
				new InterceptionDefinition[] {
						new InterceptionDefinition("okhttp3/RealCall", "newRealCall",
								"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 137438953472L)
										.setTargetMethodName("okNewCall").setEnterParameterIndices(new int[] { 1 })
										.setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3/RealCall", "getResponseWithInterceptorChain",
								"()Lokhttp3/Response;", 206158431232L).setTargetMethodName("okGetResponse")
										.setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3/RealCall$Companion", "newRealCall",
								"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 137438953472L)
										.setTargetMethodName("okNewCall").setEnterParameterIndices(new int[] { 1 })
										.setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3/internal/connection/RealCall", "<init>",
								"(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", 16384L).setTargetMethodName("okInitCall")
										.setEnterParameterIndices(new int[] { 1 }).setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3/internal/connection/RealCall",
								"getResponseWithInterceptorChain$okhttp", "()Lokhttp3/Response;", 206158431232L)
										.setTargetMethodName("okGetResponse").setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("com/torrenex/agent/base/callee/OkHttp3EventListener", "callStart", "(Lokhttp3/Call;)V",
								38654711808L).setTargetMethodName("okCallStart"),
						new InterceptionDefinition("com/torrenex/agent/base/callee/OkHttp3EventListener", "responseHeadersEnd",
								"(Lokhttp3/Call;Lokhttp3/Response;)V", 34359744512L).setTargetMethodName("okCallResponse")
										.setEnterParameterIndices(new int[] { 1 }).setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("com/torrenex/agent/base/callee/OkHttp3EventListener", "callEnd", "(Lokhttp3/Call;)V",
								34359744512L).setTargetMethodName("okCallEnd"),
						new InterceptionDefinition("com/torrenex/agent/base/callee/OkHttp3EventListener", "callFailed",
								"(Lokhttp3/Call;Ljava/io/IOException;)V", 34359744512L)
										.setTargetMethodName("okCallFailed").setEnterParameterIndices(new int[] { 1 }),
						new InterceptionDefinition("com/torrenex/agent/base/callee/OkHttp3EventListener", "requestHeadersStart",
								"(Lokhttp3/Call;)V", 34359744512L).setTargetMethodName("okHeaderStart"),
						new InterceptionDefinition("okhttp3.internal.http1.Http1Codec", "writeRequest",
								"(Lokhttp3/Headers;Ljava/lang/String;)V", 6144L).setTargetMethodName("okWriteHeaders")
										.setEnterParameterIndices(new int[] { 0 }).setFilterIndex(0)
										.setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3.internal.http2.Http2Codec", "http2HeadersList",
								"(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)
										.setTargetMethodName("okHttp2Headers").setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequest",
								"(Lokhttp3/Headers;Ljava/lang/String;)V", 6144L).setTargetMethodName("okWriteHeaders")
										.setEnterParameterIndices(new int[] { 0 }).setFilterIndex(0)
										.setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec", "http2HeadersList",
								"(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)
										.setTargetMethodName("okHttp2Headers").setScope(InstrumentedLibrary.OKHTTP),
						new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList",
								"(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)
										.setTargetMethodName("okHttp2Headers").setScope(InstrumentedLibrary.OKHTTP),

						new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "sendAsync", "(" +
								"Ljava/net/http/HttpRequest;" +
								"Ljava/net/http/HttpResponse$BodyHandler;" +
								"Ljava/net/http/HttpResponse$PushPromiseHandler;" +
								"Ljava/util/concurrent/Executor;" +
								")" +
								"Ljava/util/concurrent/CompletableFuture;", 4563410944L)
										.setTargetMethodName("javaSendAsync").setEnterParameterIndices(new int[] { 0, 1 })
										.setFilterIndex(1),

						new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "send", "(" +
								"Ljava/net/http/HttpRequest;" +
								"Ljava/net/http/HttpResponse$BodyHandler;" +
								")" +
								"Ljava/net/http/HttpResponse;", 73014452480L).setTargetMethodName("javaSend")
										.setEnterParameterIndices(new int[] { 0, 1 }).setFilterIndex(1),

						new InterceptionDefinition(HTTPS_CLIENT_CLASS, "putInKeepAliveCache", "()V", 34359752704L)
								.setTargetMethodName("urlFinished"),
						new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "putInKeepAliveCache", "()V", 34359752704L)
								.setTargetMethodName("urlFinished"),
						new InterceptionDefinition(HTTP_CLIENT_CLASS, "putInKeepAliveCache", "()V", 34359752704L)
								.setTargetMethodName("urlFinished"),
						new InterceptionDefinition(HTTP_CLIENT_CLASS, "closeServer", "()V", 34359752704L)
								.setTargetMethodName("urlFinished"),
						new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, redirectMethodName, redirectSignature,
								34359755008L).setTargetMethodName("urlRedirect"),
						new InterceptionDefinition(HTTP_URL_CONNECTION_CLASS, "disconnect", "()V", 34359755008L)
								.setTargetMethodName("urlDisconnect"),
						new InterceptionDefinition(
								"org.jboss.resteasy.plugins.providers.sse.client.SseEventSourceScheduler", "schedule",
								"(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)V", 14336L)
										.setTargetMethodName("restEasySse").setEnterParameterIndices(new int[] { 0 })
										.setFilterIndex(0),
						new InterceptionDefinition(JERSEY_ON_SUBSCRIBE_CLASS, "subscribe",
								"(Lio/reactivex/FlowableEmitter;)V", 34359762944L)
										.setTargetMethodName("jerseyFlowableOnSubscribe"),
						new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerImpl", "create",
								"(Ljava/util/function/Supplier;)Lio/reactivex/Flowable;", 14336L)
										.setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] { 0 })
										.setFilterIndex(0),
						new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.ObservableRxInvokerImpl", "create",
								"(Ljava/util/function/Supplier;)Lio/reactivex/Observable;", 14336L)
										.setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] { 0 })
										.setFilterIndex(0),
						new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.FlowableRxInvokerImpl", "create",
								"(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Flowable;", 14336L)
										.setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] { 0 })
										.setFilterIndex(0),
						new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.ObservableRxInvokerImpl", "create",
								"(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Observable;", 14336L)
										.setTargetMethodName("cfxFlowableCreate").setEnterParameterIndices(new int[] { 0 })
										.setFilterIndex(0) },
				results);
	}

	// Returns the calling thread's context. Wrapped tasks call this on the thread that runs them,
	// so they see that thread's own state and not the submitter's.
	public static HttpRequestContext getThreadState() {
		return threadState.get();
	}

	// The three sub-probes are updated before this probe's own flags are changed in super.
	@Override
	public void setRecording(final boolean active, final boolean eventRecording, final boolean backendChanged) {
		this.urlRecorder.setRecording(active, eventRecording, backendChanged);
		this.connectionRecorder.setRecording(active, eventRecording, backendChanged);
		this.fallbackRecorder.setRecording(active, eventRecording, backendChanged);
		super.setRecording(active, eventRecording, backendChanged);
	}

	// Only the CallContext on top of the attributes stack, as pushed by startRequest, is used. Any
	// other top value counts as absent, and no header is written when that context has no entry.
	public void injectHeader(final Object sender, final Object args) {
		if (sender != null) {
			if (this.isRemoteTracking()) {
				Object data = getThreadState().attributes.current();
				if (!(data instanceof CallContext)) {
					data = null;
				}
				final CallContext context = (CallContext) data;
				if (context != null && context.entry != null) {
					final String value = context.entry.getTraceId();
					HeaderAccessor.INSTANCE.setHeader(args, this.clientName, value);
				}
			}
		}
	}

	// Skipped while a synchronous send is in progress, because onSend sets active first, so a
	// sendAsync reached from inside send does not start a second span.
	public Object onSendAsync(final Class sender, final Object args, final Object result) {
		final HttpRequestContext state = getThreadState();
		if (!state.active) {
			return this.startRequest(sender, "sendAsync", args, result, state);
		}
		return result;
	}

	// Runs after sendAsync only when no synchronous send is in progress. It empties the attributes
	// stack, attaches a failure recorder to the returned stage and clears state.context.
	// Successful completion is reported through pendingRequests, not here.
	public Object wrapCompletionStage(Object result) {
		final HttpRequestContext state = getThreadState();
		if (!state.active) {
			// clear empties the whole stack, not only the entry that startRequest pushed.
			state.attributes.clear();
			if (this.recording) {
				final RequestSpan span = state.context;
				if (span != null) {
					// The span is captured in a local variable because state.context is cleared
					// just below and the stage may complete later on another thread. whenComplete
					// returns a new stage, and the caller receives its CompletableFuture instead
					// of the original.
					result = ((CompletionStage) result).whenComplete((r, t) -> {
						try {
							if (t != null) {
								this.recordSpanFailure((ProbeBackend) null, (Throwable) t, span);
							}
						} catch (final Throwable th) {
							// A failure while recording is logged and not rethrown, so the
							// completion result seen by the caller is unchanged.
							ProbeLogger.logThrowable(th);
						}
					}).toCompletableFuture();
				}
			}
			state.context = null;
		}
		return result;
	}

	// The same cleanup as wrapCompletionStage without wrapping anything, and also skipped while
	// active is set.
	public void clearSpanState() {
		final HttpRequestContext state = getThreadState();
		if (!state.active) {
			state.attributes.clear();
			state.context = null;
		}
	}

	// active is set before startRequest and stays set until resetFlags or recordFailure clears it
	// at the end of the send.
	public Object onSend(final Class sender, final Object args, final Object result) {
		final HttpRequestContext state = getThreadState();
		state.active = true;
		return this.startRequest(sender, "send", args, result, state);
	}

	// Ends a synchronous send: clears active, the attributes stack and the current span, in that
	// order.
	public void resetFlags() {
		final HttpRequestContext state = getThreadState();
		state.active = false;
		state.attributes.clear();
		state.context = null;
	}

	// Reports the failure of a synchronous send unless the span already carries -100, the value
	// pendingRequests.onError writes after reporting it. The thread state is cleared either way.
	public void recordFailure(final Throwable t) {
		final HttpRequestContext state = getThreadState();
		state.active = false;
		state.attributes.clear();
		if (this.recording) {
			RequestSpan span = state.context;
			if (span != null && span.getStatusCode() != -100) {
				this.recordSpanFailure(state.backend, t, span);
			}
		}
		state.context = null;
	}

	// First builds a CallContext for header propagation, then, if recording, creates and tracks a
	// span. The finally block pushes callState on every exit, including early returns and a null
	// callState, so each start leaves exactly one stack entry for the later clear calls. For
	// example, with remote tracking off and recording on, null is pushed and injectHeader later
	// writes no header.
	private Object startRequest(final Class sender, final String methodName, final Object args, final Object result,
			final HttpRequestContext state) {
		Object callState = null;
		try {
			// ownerTask is set by the task wrappers below when this thread runs a wrapped
			// runnable, callable, supplier or function.
			final TraceNode dataHolder = state.ownerTask;
			boolean shouldTrack = true;
			URI uri = null;
			if (this.isRemoteTrackingUpdatePossible()) {
				if (this.isUrlTracking()) {
					// The URI is read once here and reused in the recording phase if it was found.
					uri = HttpClientHelperFactory.getRequestUri(args);
					if (uri != null) {
						shouldTrack = this.shouldTrackUrl(state, false, uri.toString());
					}
				}
				if (shouldTrack) {
					callState = new CallContext();
					// Inside a wrapped task, its trace node becomes the entry only when its id is
					// non-zero, and otherwise the CallContext stays empty.
					if (dataHolder != null) {
						if (dataHolder.getId() != 0) {
							((CallContext) callState).entry = dataHolder;
							((CallContext) callState).active = true;
						}
					} else {
						// Without an owner task, an outer CallContext's entry is reused if it has
						// one. Otherwise a session is looked up by the sender's class name and the
						// method name, here send or sendAsync.
						Object data = state.attributes.current();
						if (!(data instanceof CallContext)) {
							data = null;
						}
						final CallContext rc = (CallContext) data;
						if (rc != null) {
							final AbbrevCodec entry = rc.entry;
							if (entry != null) {
								((CallContext) callState).entry = entry;
								((CallContext) callState).active = true;
							} else {
								((CallContext) callState)
										.setEntry(state.backend.findSession(sender.getName(), methodName, true));
							}
						} else {
							((CallContext) callState)
									.setEntry(state.backend.findSession(sender.getName(), methodName, true));
						}
					}
				}
			}
			// When not recording, the header context is still pushed by the finally block and the
			// response is returned unchanged.
			if (!this.recording) {
				return result;
			}
			if (uri == null) {
				uri = HttpClientHelperFactory.getRequestUri(args);
			}
			if (uri == null) {
				return result;
			}
			final String urlKey = this.buildUriKey(state, true, uri);
			// A null key from the subclass excludes this URI from recording.
			if (urlKey == null) {
				return result;
			}
			// The full URI text is stored only when isRequestUriRecorded() is true, and the method
			// comes from the request.
			final RequestSpan context = this.createSpan(urlKey,
					this.isRequestUriRecorded() ? uri.toString() : null, HttpClientHelperFactory.getRequestMethod(args));
			// The span is linked with the owner task using the same constant that every other
			// completeTransaction and startTransaction call in this class passes.
			state.backend.completeTransaction(dataHolder, context, 32768);
			state.context = context;
			// trackBody wraps the result so that the pendingRequests callbacks report the status
			// or error with this span.
			return HttpClientHelperFactory.trackBody(result, this.pendingRequests, context, this.isRecordingEnabled());
		} finally {
			state.attributes.push((CallContext) callState);
		}
	}

	// finishSpan always runs. The span is timed, given the error and emitted as an event only when
	// event recording is on, with status class 2, which is the Exception key.
	public void recordSpanFailure(final ProbeBackend backend, final Throwable e, final RequestSpan span) {
		this.finishSpan(span);
		if (this.eventRecording) {
			ThreadContext.finishTiming(span);
			span.setError(e);
			this.recordEvent(backend, span, 2);
		}
	}

	// Copies the first value of the clientName header from the source request onto the target, and
	// only when remote tracking is on and that value is non-null.
	public void transferHeader(final Object args, final Object from) {
		if (this.isRemoteTracking()) {
			final Map headers = HeaderAccessor.INSTANCE.getHeaders(from);
			if (headers != null) {
				final List values = (List) headers.get(this.clientName);
				if (values != null && !values.isEmpty()) {
					final String remoteData = (String) values.get(0);
					if (remoteData != null) {
						HeaderAccessor.INSTANCE.setHeader(args, this.clientName, remoteData);
					}
				}
			}
		}
	}

	// When recordRequestMethod has set protocol, the parked entry moves from the map to
	// state.listener so that a later failure can find it. Otherwise the client's reuse flag is
	// read by reflection, and only an explicit false completes the request. A null flag, meaning
	// the field was not found or not readable, leaves the entry in the map.
	public void recordResponseEnd(final Object connection) {
		if (this.recording) {
			if (this.isRecordingEnabled()) {
				final HttpRequestContext state = getThreadState();
				if (state.protocol != null) {
					final ConnectionEntry ce = (ConnectionEntry) this.connectionMap.remove(connection);
					if (ce != null) {
						state.listener = ce;
					}
				} else {
					final Boolean reuse = Reflect.getReuseFlag(connection);
					if (reuse != null && !reuse) {
						final ConnectionEntry ce = (ConnectionEntry) this.connectionMap.remove(connection);
						if (ce != null) {
							this.completeSpan(state, ce.connectionRef.get(), ce.span);
						}
					}
				}
			}
		}
	}

	// A status of -10, the value resetResponseCode writes, means no code was captured on this
	// thread, so the connection's responseCode field is read instead, where -1 or an unreadable
	// field becomes 0. For example, after a reset and a field value of 404, the span gets 404 and
	// getStatusClass returns 1. The connection's request method replaces the GET placeholder set
	// by recordUrlSpan.
	private void completeSpan(final HttpRequestContext state, final HttpURLConnection ctx, final RequestSpan result) {
		int statusCode = state.status;
		if (statusCode == -10) {
			statusCode = Reflect.getResponseCode(ctx);
		}
		result.setStatusCode(statusCode);
		if (ctx != null) {
			result.setMethod(ctx.getRequestMethod());
		}
		this.recordSpan(state.backend, result);
	}

	public void recordResponseCode(final Object connection) {
		if (this.recording) {
			final HttpRequestContext state = getThreadState();
			// The code is read from the connection by reflection before the mode check, so both
			// branches see it.
			final int status = Reflect.getResponseCode((HttpURLConnection) connection);
			if (this.isRecordingEnabled()) {
				// In ConnectionEntry mode the code is only stored on the thread and is used when
				// recordResponseEnd completes the entry.
				state.status = status;
			} else {
				// In span mode the span is keyed by the connection itself. completeSpan then sets
				// the final code from state.status unless that is still -10.
				final RequestSpan result = (RequestSpan) this.connectionMap.remove(connection);
				if (result != null) {
					result.setStatusCode(status);
					this.completeSpan(state, (HttpURLConnection) connection, result);
				}
			}
		}
	}

	public void resetResponseCode() {
		// -10 is the sentinel that completeSpan checks before falling back to the connection's own
		// response code.
		getThreadState().status = -10;
	}

	// For POST requests, takes the clientName header value already present in the request headers,
	// and uses the empty string otherwise. Any non-null protocol, even empty, makes recordUrlSpan
	// create no span and makes recordConnectionInternal and recordResponseEnd use the listener
	// path.
	public void recordRequestMethod(final Object connection) {
		if (this.recording || this.tracking) {
			String value = "";
			final HttpURLConnection urlConnection = (HttpURLConnection) connection;
			if (urlConnection.getRequestMethod().equals("POST")) {
				final Object request = Reflect.getRequests(urlConnection);
				if (request != null) {
					final Object ov = Reflect.findHeaderValue(request, this.clientName);
					if (ov instanceof String) {
						value = (String) ov;
					}
				}
			}
			// The empty literal stored here is the marker that recordConnectionInternal compares
			// by identity.
			getThreadState().protocol = value;
		}
	}

	// protocol and listener are cleared together, and only when protocol was set.
	public void clearRequestBody() {
		final HttpRequestContext state = getThreadState();
		if (state.protocol != null) {
			state.protocol = null;
			state.listener = null;
		}
	}

	// Creates the span for an HttpURLConnection request unless the listener path is active,
	// meaning protocol is set. The URL text may also be saved in state.url so that
	// recordConnectionInternal can filter on it without calling toString again.
	private void recordUrlSpan(final URL url, HttpRequestContext state) {
		if (this.recording) {
			if (state == null) {
				state = getThreadState();
			}
			if (state.protocol == null) {
				String urlString = null;
				String urlKey;
				if (this.isFullUrlRecording()) {
					try {
						// The URL string is saved for the later header filter only when URL
						// tracking and tracking are both on.
						urlString = url.toString();
						if (this.isUrlTracking() && this.tracking) {
							state.url = urlString;
						}
						urlKey = this.buildUrlKeyFromUrl(state, false, urlString, url);
					} catch (final Throwable t) {
						if (this.isDebugUserScripts()) {
							t.printStackTrace();
						}
						// A key builder that throws falls back to the plain key from UrlUtils.
						// The stack trace is printed only when user script debugging is on.
						urlKey = UrlUtils.toSafeString(url);
					}
				} else {
					// Without full URL recording the key is always the UrlUtils form.
					urlKey = UrlUtils.toSafeString(url);
				}
				// A null key means the URL is excluded, and no span is created.
				if (urlKey != null) {
					// The raw URL is kept on the span only when URI recording and event recording
					// are both on. Otherwise any string computed above is dropped, so the span
					// gets a null URL.
					if (this.isRequestUriRecorded() && this.eventRecording) {
						if (urlString == null) {
							urlString = url.toString();
							if (this.isUrlTracking() && this.tracking) {
								state.url = urlString;
							}
						}
					} else {
						urlString = null;
					}
					// GET is a placeholder. completeSpan later replaces it with the connection's
					// real request method.
					final RequestSpan result = this.createSpan(urlKey, urlString, "GET");
					state.context = result;
					state.backend.completeTransaction(state.ownerTask, result, 32768);
				}
			}
		}
	}

	// Fails the span that belongs to the current path: the listener's span when protocol is set,
	// otherwise state.context. state.context is cleared before reporting in both cases.
	private void recordFailureInContext(final Throwable t, HttpRequestContext state) {
		if (this.recording) {
			if (state == null) {
				state = getThreadState();
			}
			RequestSpan context = null;
			if (state.protocol != null) {
				final ConnectionEntry listener = state.listener;
				if (listener != null) {
					context = listener.span;
				}
			} else {
				context = state.context;
			}
			if (context != null) {
				state.context = null;
				this.recordSpanFailure(state.backend, t, context);
			}
		}
	}

	// In the first phase, while recording, the span is parked for completion. With
	// isRecordingEnabled() it is keyed by result, the created client, as a ConnectionEntry holding
	// a weak reference to the connection, and otherwise it is keyed by the connection itself.
	// recordResponseEnd later looks up the client key, while recordResponseCode and
	// recordConnectionClose look up the connection key.
	private void recordConnectionInternal(final Object result, final Class c, final URL url,
			final HttpURLConnection connection, HttpRequestContext state) {
		if (this.recording) {
			if (state == null) {
				state = getThreadState();
			}
			// state.context is cleared once moved into the map, so a later failure on this thread
			// does not report the same span again.
			if (this.isRecordingEnabled()) {
				if (state.protocol != null) {
					final ConnectionEntry listener = state.listener;
					if (listener != null) {
						this.connectionMap.put(result, listener);
					}
				} else {
					final RequestSpan context = state.context;
					if (context != null) {
						state.context = null;
						this.connectionMap.put(result, new ConnectionEntry(context, connection));
					}
				}
			} else {
				final RequestSpan context = state.context;
				if (context != null) {
					state.context = null;
					this.connectionMap.put(connection, context);
				}
			}
		}
		// The header phase runs independently of recording whenever remote tracking updates are
		// possible.
		if (this.isRemoteTrackingUpdatePossible()) {
			if (state == null) {
				state = getThreadState();
			}
			String remoteData = null;
			// On the listener path the header value captured by recordRequestMethod is written
			// back, unless it is the empty marker.
			if (state.protocol != null) {
				remoteData = state.protocol;
				// identity check against the empty marker stored by recordRequestMethod
				if (remoteData != "") {
					Reflect.setHeader(connection, this.clientName, remoteData);
				}
			} else {
				boolean shouldTrack = true;
				if (this.isUrlTracking()) {
					// The URL saved by recordUrlSpan is used once and then cleared, and the URL is
					// converted to a string only when nothing was saved.
					String urlString = state.url;
					if (urlString == null) {
						urlString = url.toString();
					} else {
						state.url = null;
					}
					shouldTrack = this.shouldTrackUrl(state, true, urlString);
				}
				if (shouldTrack) {
					// With a CallContext on the stack, its trace id replaces any existing header
					// through setHeader.
					Object data = state.attributes.current();
					if (!(data instanceof CallContext)) {
						data = null;
					}
					final CallContext context2 = (CallContext) data;
					if (context2 != null) {
						final AbbrevCodec entry = context2.entry;
						if (entry != null) {
							remoteData = entry.getTraceId();
							Reflect.setHeader(connection, this.clientName, remoteData);
						}
					} else {
						// Without a CallContext, a header is added only if none is present yet,
						// using the owner task or a session named by the class and New. Entries
						// with id 0 add nothing.
						final Object requests = Reflect.getRequests(connection);
						if (requests != null
								&& Reflect.findHeaderValue(requests, this.clientName) == null) {
							AbbrevCodec entry;
							if (state.ownerTask != null) {
								entry = state.ownerTask;
							} else {
								entry = state.backend.findSession(c.getName(), "New", true);
							}
							if (entry != null && entry.getId() != 0) {
								Reflect.addHeader(requests, this.clientName, entry.getTraceId());
							}
						}
					}
				}
			}
		}
	}

	// Passes a null state, so the thread state is fetched only if recording is on.
	public void recordUrlOpen(final URL url) {
		this.recordUrlSpan(url, null);
	}

	public void recordFailureOnThread(final Throwable t) {
		this.recordFailureInContext(t, null);
	}

	// Passes a null state, so each phase fetches the thread state only when it needs it.
	public void recordConnection(final Object result, final Class c, final URL url, final HttpURLConnection connection) {
		this.recordConnectionInternal(result, c, url, connection, null);
	}

	// Applies only in span mode, where spans are keyed by the connection. A FileNotFoundException,
	// or an IOException whose message starts with Server returned HTTP, counts as a completed
	// response with a status, for example 404. Any other throwable is recorded as a failure.
	public void recordConnectionFailure(final Throwable t, final HttpURLConnection connection) {
		if (this.recording && !this.isRecordingEnabled()) {
			final RequestSpan result = (RequestSpan) this.connectionMap.remove(connection);
			if (result != null) {
				if (t instanceof FileNotFoundException || (t instanceof IOException && t.getMessage() != null
						&& t.getMessage().startsWith("Server returned HTTP"))) {
					this.completeSpan(getThreadState(), connection, result);
				} else {
					this.recordSpanFailure((ProbeBackend) null, t, result);
				}
			}
		}
	}

	// In span mode, closing the connection completes its span if one is still parked. A span
	// already removed by recordResponseCode or recordConnectionFailure is not completed twice.
	public void recordConnectionClose(final HttpURLConnection connection) {
		if (this.recording && !this.isRecordingEnabled()) {
			final HttpRequestContext state = getThreadState();
			final RequestSpan result = (RequestSpan) this.connectionMap.remove(connection);
			if (result != null) {
				this.completeSpan(state, connection, result);
			}
		}
	}

	// The connection is stored so that recordUrlEntry, recordUrlResult and endFailedCall know a
	// request is under way on this thread.
	public void setConnection(final Object result) {
		if (this.recording || this.tracking) {
			getThreadState().connection = (HttpURLConnection) result;
		}
	}

	// Clears only the connection. The attempt counter is left to the entry and exit handlers.
	public void clearConnection() {
		getThreadState().connection = null;
	}

	// attempt counts nested entries on this thread, and only the outermost one, where attempt was
	// 0, may open a span, and only while a connection is set. For nested entries the counter goes
	// 0 to 1 to 2, and only the first entry records.
	public void recordUrlEntry(final URL url) {
		if (this.recording || this.tracking) {
			final HttpRequestContext state = getThreadState();
			if (state.attempt++ == 0) {
				if (state.connection != null) {
					this.recordUrlSpan(url, state);
				}
			}
		}
	}

	// The counterpart exit on failure decrements the counter, and only the outermost exit (n equal
	// to 1) fails the span. A counter already at 0 is left unchanged, so unmatched exits never
	// make it negative.
	public void endFailedCall(final Throwable t) {
		final HttpRequestContext state = getThreadState();
		final int n = state.attempt;
		if (n > 0) {
			state.attempt = n - 1;
			if (n == 1 && state.connection != null) {
				this.recordFailureInContext(t, state);
			}
		}
	}

	// The counterpart exit on success, with the same counting. The outermost exit parks the span
	// and sets the header through recordConnectionInternal.
	public void recordUrlResult(final Object result, final Class c, final URL url) {
		final HttpRequestContext state = getThreadState();
		final int n = state.attempt;
		if (n > 0) {
			state.attempt = n - 1;
			if (n == 1) {
				final HttpURLConnection connection = state.connection;
				if (connection != null) {
					this.recordConnectionInternal(result, c, url, connection, state);
				}
			}
		}
	}

	// The response and request entry points share recordPayloadEvent.
	public void onPayloadResponse(final OkHttp3Bridge bridge, final Object result) {
		this.recordPayloadEvent(bridge, result);
	}

	// The bridge's response object is converted to a string and used as the URL. A span is created
	// only while recording, with the call's string form as the method, or <unknown> when there is
	// no call. The URL is stored even when only URL tracking is active, so that startPayload or
	// finishPayload can consume it.
	private void recordPayloadEvent(final OkHttp3Bridge bridge, final Object result) {
		if (result != null) {
			final boolean eventRequested = this.recording;
			if (eventRequested || (this.tracking && this.isUrlTracking())) {
				final Object response = bridge.getResponse(result);
				if (response != null) {
					final HttpRequestContext state = getThreadState();
					final String urlString = response.toString();
					if (eventRequested) {
						final String urlKey = this.buildUrlKey(state, false, urlString);
						if (urlKey != null) {
							final Object call = bridge.getCall(result);
							state.context = this.createSpan(urlKey,
									this.isRequestUriRecorded() ? urlString : null,
									(call == null) ? "<unknown>" : call.toString());
						}
					}
					state.url = urlString;
				}
			}
		}
	}

	// Drops the thread's current span without reporting it.
	public void endRequest() {
		this.clearCurrentSpan();
	}

	private void clearCurrentSpan() {
		getThreadState().context = null;
	}

	// Both fields are taken and cleared before the bridge is called, so an exception from the
	// bridge leaves no stale state behind. The bridge runs only for a non-null argument when there
	// is a span or remote tracking is possible, and its reflective exceptions propagate to the
	// caller.
	public void finishPayload(final Object arg, final OkHttp3Bridge bridge)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		final HttpRequestContext state = getThreadState();
		final RequestSpan context = state.context;
		final String urlString = state.url;
		state.context = null;
		state.url = null;
		if (arg != null && (context != null || this.isRemoteTrackingUpdatePossible())) {
			bridge.recordEnd(arg, context, urlString);
		}
	}

	public void onPayloadRequest(final OkHttp3Bridge bridge, final Object result) {
		this.recordPayloadEvent(bridge, result);
	}

	// Same as endRequest: the current span is discarded without being reported.
	public void clearSpan() {
		this.clearCurrentSpan();
	}

	// Works like finishPayload, but an exception from the bridge is reported through
	// handleThrowable and the original result is returned unchanged.
	public Object startPayload(final OkHttp3Bridge bridge, final Object result) {
		final HttpRequestContext state = getThreadState();
		final RequestSpan context = state.context;
		final String urlString = state.url;
		state.context = null;
		state.url = null;
		if (result != null && (context != null || this.isRemoteTrackingUpdatePossible())) {
			try {
				return bridge.recordStart(result, context, urlString);
			} catch (final Throwable t) {
				ProbeRegistry.handleThrowable(t);
				return result;
			}
		}
		return result;
	}

	// The span carried in the frame payload is linked with the owner task first. For remote
	// tracking, the frame's data, which may hold the URL string used for filtering, is then
	// replaced by the trace entry to send, or by null when the URL is filtered out.
	public void onCallStart(final Class sender, final FrameDataWrapper args) {
		final RequestSpan context = (RequestSpan) args.__ejt_getPayload();
		HttpRequestContext state = null;
		if (context != null) {
			state = getThreadState();
			state.backend.completeTransaction(state.ownerTask, context, 32768);
		}
		if (this.isRemoteTracking()) {
			if (state == null) {
				state = getThreadState();
			}
			boolean shouldTrack = true;
			if (this.isUrlTracking()) {
				final Object data = args.__ejt_getData();
				if (data instanceof String) {
					shouldTrack = this.shouldTrackUrl(state, false, (String) data);
				}
			}
			if (shouldTrack) {
				AbbrevCodec entry = state.ownerTask;
				if (entry != null) {
					// An owner task with id 0 leaves the frame data as it was.
					if (entry.getId() != 0) {
						args.__ejt_setData(entry);
					}
				} else {
					Object data2 = state.attributes.current();
					if (!(data2 instanceof CallContext)) {
						data2 = null;
					}
					final CallContext rc = (CallContext) data2;
					if (rc != null) {
						// The outer CallContext's entry is set even when it is null.
						args.__ejt_setData(rc.entry);
					} else {
						// A session found here is copied into a new AbbrevCodec before it is
						// stored on the frame.
						entry = state.backend.findSession(sender.getName(), "callStart", true);
						if (entry != null) {
							entry = new AbbrevCodec(entry);
						}
						args.__ejt_setData(entry);
					}
				}
			} else {
				args.__ejt_setData(null);
			}
		}
	}

	// Fails and clears the thread's current span, and does nothing when there is none.
	public void recordCurrentFailure(final Throwable t) {
		final HttpRequestContext state = getThreadState();
		final RequestSpan context = state.context;
		if (context != null) {
			state.context = null;
			this.recordSpanFailure(state.backend, t, context);
		}
	}

	// Takes the current span, sets its status from the bridge's body info when that is an Integer,
	// and records it as completed.
	public void endPayloadSpan(final Object arg, final OkHttp3Bridge bridge) {
		final HttpRequestContext state = getThreadState();
		final RequestSpan context = state.context;
		if (context != null) {
			state.context = null;
			if (arg != null) {
				setStatusFromPayload(arg, context, bridge);
			}
			this.recordSpan(state.backend, context);
		}
	}

	// With isRecordingEnabled() the status is written onto the frame's span in place. Otherwise
	// the span is detached from the frame and becomes the thread's current span, so endPayloadSpan
	// or recordCurrentFailure finishes it.
	public void capturePayload(final OkHttp3Bridge bridge, final FrameDataWrapper frame, final Object args) {
		if (args != null) {
			final RequestSpan span = (RequestSpan) frame.__ejt_getPayload();
			if (span != null) {
				if (this.isRecordingEnabled()) {
					setStatusFromPayload(args, span, bridge);
				} else {
					frame.__ejt_setPayload(null);
					getThreadState().context = span;
				}
			}
		}
	}

	// Any body info that is not an Integer leaves the span's status unchanged.
	private static void setStatusFromPayload(final Object arg, final RequestSpan span, final OkHttp3Bridge bridge) {
		final Object info = bridge.getBodyInfo(arg);
		if (info instanceof Integer) {
			span.setStatusCode(((Integer) info).intValue());
		}
	}

	// Objects that are not frames are ignored.
	public void recordFinish(final Object frame) {
		if (frame instanceof FrameDataWrapper) {
			this.finishFrame((FrameDataWrapper) frame);
		}
	}

	public void finishFrame(final FrameDataWrapper frame) {
		// A frame without a payload span is ignored. Otherwise the span is recorded as completed
		// with a null backend.
		final RequestSpan span = (RequestSpan) frame.__ejt_getPayload();
		if (span != null) {
			this.recordSpan((ProbeBackend) null, span);
		}
	}

	// The failure counterpart of finishFrame, for the span in the frame payload.
	public void failFrame(final FrameDataWrapper frame, final Exception e) {
		final RequestSpan span = (RequestSpan) frame.__ejt_getPayload();
		if (span != null) {
			this.recordSpanFailure((ProbeBackend) null, e, span);
		}
	}

	// Saves the frame's trace entry on the thread for wrapRequestEvent or addEvent. Data of any
	// other type leaves the previous value in place.
	public void setFrameRequest(final FrameDataWrapper frame) {
		final Object data = frame.__ejt_getData();
		if (data instanceof AbbrevCodec) {
			getThreadState().request = (AbbrevCodec) data;
		}
	}

	// Consumes the saved entry once, clearing it before the bridge builds the request event that
	// carries the header.
	public Object wrapRequestEvent(final OkHttp3Bridge bridge, final Object result) {
		if (result != null && this.isRemoteTracking()) {
			final HttpRequestContext state = getThreadState();
			final AbbrevCodec request = state.request;
			if (request != null) {
				state.request = null;
				return bridge.createRequestEvent(result, this.clientName, request);
			}
		}
		return result;
	}

	// Like wrapRequestEvent, but adds the created event to the given list, and adds nothing when
	// the bridge returns null.
	public void addEvent(final List events, final OkHttp3Bridge bridge) {
		if (events != null && this.isRemoteTracking()) {
			final HttpRequestContext state = getThreadState();
			final AbbrevCodec request = state.request;
			if (request != null) {
				Object result = null;
				state.request = null;
				try {
					result = bridge.createEvent(this.clientName, request);
				} catch (final IllegalArgumentException e) {
					result = bridge.createEvent(this.clientName, request);
				}
				if (result != null) {
					events.add(result);
				}
			}
		}
	}

	// Wraps a Jersey runnable when the connector's class name matches isApacheConnector. A new
	// transaction is started on each call, and a runnable that is already a ContextRunnable is not
	// wrapped a second time.
	public Object wrapTask(final Object result, final Object connector) {
		if (connector != null) {
			if (result != null) {
				final boolean eventRecording = this.recording;
				final boolean remoteTracking = this.isRemoteTracking();
				if ((eventRecording || remoteTracking) && !(result instanceof ContextRunnable)) {
					final String name = connector.getClass().getName();
					if (isApacheConnector(name)) {
						final HttpRequestContext state = getThreadState();
						final TraceNode dataHolder = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
						if (dataHolder != null) {
							return new ContextRunnable(dataHolder, (Runnable) result);
						}
					}
				}
			}
		}
		return result;
	}

	// Matches by class-name suffix only, so any class ending in ApacheConnector, Apache5Connector
	// or HttpUrlConnector counts, whatever its package.
	private static boolean isApacheConnector(final String name) {
		return name.endsWith("ApacheConnector") || name.endsWith("Apache5Connector")
				|| name.endsWith("HttpUrlConnector");
	}

	// Starts a transaction and keeps it as the thread's owner task, replacing any earlier one,
	// until wrapPendingResult or clearPayloadUrl takes it.
	public void setPendingBody(final Object connector) {
		if (connector != null) {
			final boolean eventRecording = this.recording;
			final boolean remoteTracking = this.isRemoteTracking();
			if ((eventRecording || remoteTracking) && isApacheConnector(connector.getClass().getName())) {
				final HttpRequestContext state = getThreadState();
				state.ownerTask = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
			}
		}
	}

	// The owner task is cleared even when the result is null, so a transaction started by
	// setPendingBody is used at most once.
	public Object wrapPendingResult(final Object result) {
		final HttpRequestContext state = getThreadState();
		TraceNode dataHolder = state.ownerTask;
		if (dataHolder != null) {
			state.ownerTask = null;
			if (result != null) {
				return new ContextRunnable(dataHolder, (Runnable) result);
			}
		}
		return result;
	}

	public void clearPayloadUrl() {
		getThreadState().ownerTask = null;
	}

	// Same as wrapRunnableCopy, but returns Object for the interception caller.
	public Object wrapRunnable(final Runnable r) {
		return this.wrapRunnableInternal(r);
	}

	// An existing owner task is reused, so work submitted from inside a wrapped task joins the
	// same trace, and otherwise a new transaction is started. The returned runnable sets the owner
	// task on the running thread and afterwards resets it to null, not to any earlier value.
	@Nullable
	private Runnable wrapRunnableInternal(final Runnable r) {
		final boolean remoteTracking = this.isRemoteTracking();
		if (r != null && (this.recording || remoteTracking)) {
			final HttpRequestContext state = getThreadState();
			TraceNode dataHolder = state.ownerTask;
			if (dataHolder == null) {
				dataHolder = state.backend.startTransaction(remoteTracking, this.recording, 32768);
			}
			if (dataHolder != null) {
				final TraceNode ctx = dataHolder;
				return () -> {
					final HttpRequestContext currentState = getThreadState();
					currentState.ownerTask = ctx;
					try {
						r.run();
					} finally {
						currentState.ownerTask = null;
					}
				};
			}
		}
		return r;
	}

	// Wraps with INTERCEPT_HANDLER, which sets the owner task before the supplier runs and clears
	// it after.
	public Object wrapSupplier(final Object result) {
		final boolean remoteTracking = this.isRemoteTracking();
		if (result != null && (this.recording || remoteTracking)) {
			final HttpRequestContext state = getThreadState();
			TraceNode dataHolder = state.ownerTask;
			if (dataHolder == null) {
				dataHolder = state.backend.startTransaction(remoteTracking, this.recording, 32768);
			}
			if (dataHolder != null) {
				return new InterceptedSupplier((Supplier) result, INTERCEPT_HANDLER, dataHolder, null);
			}
		}
		return result;
	}

	// Unlike wrapCallableCopy, this always starts a new transaction instead of reusing the owner
	// task. A TracingCallable is not wrapped again.
	public Callable wrapCallable(final Callable result) {
		if (result != null) {
			final boolean eventRecording = this.recording;
			final boolean remoteTracking = this.isRemoteTracking();
			if ((eventRecording || remoteTracking) && !(result instanceof TracingCallable)) {
				final HttpRequestContext state = getThreadState();
				final TraceNode dataHolder = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
				if (dataHolder != null) {
					return new TracingCallable(dataHolder, result);
				}
			}
		}
		return result;
	}

	public Runnable wrapRunnableCopy(final Runnable r) {
		return this.wrapRunnableInternal(r);
	}

	// Reuses the owner task or starts a transaction, as wrapRunnableInternal does, and returns a
	// lambda that sets the owner task around call and clears it afterwards.
	public Callable wrapCallableCopy(final Callable c) {
		final boolean remoteTracking = this.isRemoteTracking();
		if (c != null && (this.recording || remoteTracking)) {
			final HttpRequestContext state = getThreadState();
			TraceNode dataHolder = state.ownerTask;
			if (dataHolder == null) {
				dataHolder = state.backend.startTransaction(remoteTracking, this.recording, 32768);
			}
			if (dataHolder != null) {
				final TraceNode ctx = dataHolder;
				return () -> {
					final HttpRequestContext currentState = getThreadState();
					currentState.ownerTask = ctx;
					try {
						return c.call();
					} finally {
						currentState.ownerTask = null;
					}
				};
			}
		}
		return c;
	}

	// Starts a new transaction and leaves the wrapping itself to the given ContextWrapper. The
	// argument is returned unchanged when either value is null or no transaction was started.
	public Object wrapWithContext(final ContextWrapper wrapper, final Object argument) {
		if (argument != null && wrapper != null) {
			final boolean eventRecording = this.recording;
			final boolean remoteTracking = this.isRemoteTracking();
			if (eventRecording || remoteTracking) {
				final HttpRequestContext state = getThreadState();
				final TraceNode dataHolder = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
				if (dataHolder != null) {
					return wrapper.wrap(argument, dataHolder);
				}
			}
		}
		return argument;
	}

	// The frame's payload becomes the owner task only if none is set, so an existing owner is
	// kept.
	public void captureTrace(final Object result) {
		if (result instanceof FrameDataWrapper) {
			final HttpRequestContext state = getThreadState();
			if (state.ownerTask == null) {
				state.ownerTask = (TraceNode) ((FrameDataWrapper) result).__ejt_getPayload();
			}
		}
	}

	public void clearDataHolder() {
		getThreadState().ownerTask = null;
	}

	// invoke returns the state it changed; the four-argument invoke receives it as result and clears the owner
	// task.
	private static final ProbeHook INTERCEPT_HANDLER = new ProbeHook() {
		@Override
		public Object invoke(final Object arg, final Object data, final Object debugState) {
			// This is the state of the thread running the wrapped function, which the handler
			// returns for the closing invoke to clear.
			final HttpRequestContext state = HttpRecorder.getThreadState();
			state.ownerTask = (TraceNode) data;
			return state;
		}

		@Override
		public void invoke(final Object result, final Object arg, final Object data, final Object debugState) {
			((HttpRequestContext) result).ownerTask = null;
		}
	};

	// The same scheme as wrapSupplier, for java.util.function.Function.
	public Object wrapFunction(final Object result) {
		if (result != null) {
			final boolean eventRecording = this.recording;
			final boolean remoteTracking = this.isRemoteTracking();
			if (eventRecording || remoteTracking) {
				final HttpRequestContext state = getThreadState();
				TraceNode dataHolder = state.ownerTask;
				if (dataHolder == null) {
					dataHolder = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
				}
				if (dataHolder != null) {
					return new InterceptedFunction((Function) result, INTERCEPT_HANDLER, dataHolder, null);
				}
			}
		}
		return result;
	}

	// The same as wrapSupplier, but it reads the recording flag once into a local before deciding.
	public Object wrapSupplierOfResult(final Object result) {
		if (result != null) {
			final boolean eventRecording = this.recording;
			final boolean remoteTracking = this.isRemoteTracking();
			if (eventRecording || remoteTracking) {
				final HttpRequestContext state = getThreadState();
				TraceNode dataHolder = state.ownerTask;
				if (dataHolder == null) {
					dataHolder = state.backend.startTransaction(remoteTracking, eventRecording, 32768);
				}
				if (dataHolder != null) {
					return new InterceptedSupplier((Supplier) result, INTERCEPT_HANDLER, dataHolder, null);
				}
			}
		}
		return result;
	}

	public String getClientName() {
		return this.clientName;
	}

	// Passes the change to the three sub-probes and returns super's result.
	@Override
	public AbstractProbe tracking(final boolean shouldTrack, final boolean[] sampled, final int flagIndex) {
		this.urlRecorder.tracking(shouldTrack, sampled, flagIndex);
		this.connectionRecorder.tracking(shouldTrack, sampled, flagIndex);
		this.fallbackRecorder.tracking(shouldTrack, sampled, flagIndex);
		return super.tracking(shouldTrack, sampled, flagIndex);
	}

	// The context and the recorder are both passed to the sub-probes before this probe's own field
	// is set.
	@Override
	public void setContext(final ProbeContext context) {
		this.urlRecorder.setContext(context);
		this.connectionRecorder.setContext(context);
		this.fallbackRecorder.setContext(context);
		super.setContext(context);
	}

	@Override
	public void setRecorder(final AbstractRecorder recorder) {
		this.urlRecorder.setRecorder(recorder);
		this.connectionRecorder.setRecorder(recorder);
		this.fallbackRecorder.setRecorder(recorder);
		super.setRecorder(recorder);
	}

	public ApacheHttpInterceptor getUrlRecorder() {
		return this.urlRecorder;
	}

	public ApacheHttpClientHook getConnectionRecorder() {
		return this.connectionRecorder;
	}

	public AbstractProbe getFallbackRecorder() {
		return this.fallbackRecorder;
	}

	// One recorded request: its URL text, method, status and error string. getStatusClass maps
	// these onto the three descriptor keys.
	public static class RequestSpan extends MetricsNode {

		/**
		 * Same value as the literal that pendingRequests.onError writes and recordFailure checks.
		 */
		public static final int DEFAULT_STATUS = -100;

		public final String url;

		private String method;

		/**
		 * volatile because completion callbacks may set the status on a thread other than the one
		 * that reads it.
		 */
		private volatile int statusCode;

		private String error;

		public RequestSpan(final ProbeContext context, final String normalizedName, final String url,
				final String method) {
			super(context, normalizedName);
			this.url = url;
			this.method = method;
		}

		/**
		 * Creates a span without a URL, using the superclass's no-argument constructor.
		 */
		public RequestSpan(final String method) {
			this.method = method;
			this.url = null;
		}

		@Override
		public int getTypeCode() {
			return -21;
		}

		public void setStatusCode(final int status) {
			this.statusCode = status;
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		/**
		 * A null throwable is recorded as <Unknown>. A CompletionException, matched by exact class
		 * name and not by subclass, is unwrapped one level. If toString throws, the class name is
		 * used instead.
		 */
		public void setError(Throwable t) {
			if (t == null) {
				this.error = "<Unknown>";
			} else {
				if (t.getClass().getName().equals("java.util.concurrent.CompletionException")) {
					t = t.getCause();
				}
				try {
					this.error = t.toString();
				} catch (final Throwable e) {
					this.error = t.getClass().getName();
				}
			}
		}

		/**
		 * Writes status, method and error at indexes 0, 1 and 2, matching the order in which
		 * getMetaData adds its fields.
		 */
		public void fillEvent(final BaseProbeEvent target) {
			target.setIntValueAt(0, this.statusCode);
			target.setValueAt(1, this.method);
			target.setValueAt(2, this.error);
		}

		/**
		 * An error always wins: a span with an error and status 200 gives 2. Without an error, 503
		 * gives 1 and 200 gives 0.
		 */
		public int getStatusClass() {
			if (this.error != null) {
				return 2;
			}
			if (this.statusCode >= 400) {
				return 1;
			}
			return 0;
		}

		public void setMethod(final String method) {
			this.method = method;
		}

		public String getUrl() {
			return this.url;
		}
	}

	// Reflective access to JDK internal HTTP classes. Each member is looked up once, and any that
	// is not found stays null, so every accessor then returns null or 0, or does nothing.
	public static class Reflect {
		private static final Field responseCodeField;

		private static final Method setHeaderMethod;

		private static final Method addHeaderMethod;

		private static final Method headerLookupMethod;

		private static final Field reuseFlagField;

		private static final Field requestsField;

		public static Boolean getReuseFlag(final Object connection) {
			if (reuseFlagField != null) {
				try {
					return (Boolean) reuseFlagField.get(connection);
				} catch (final Throwable t) {
					return null;
				}
			}
			return null;
		}

		public static Object getRequests(final HttpURLConnection connection) {
			if (requestsField != null) {
				try {
					return requestsField.get(connection);
				} catch (final Throwable t) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Returns 0 when the connection or field is missing, the read fails, or the field holds
		 * -1.
		 */
		private static int getResponseCode(final HttpURLConnection ctx) {
			int value = 0;
			if (ctx != null && responseCodeField != null) {
				try {
					final Integer i = (Integer) responseCodeField.get(ctx);
					if (i != null) {
						value = i;
						if (value == -1) {
							value = 0;
						}
					}
				} catch (final Throwable t) {
				}
			}
			return value;
		}

		private static Object findHeaderValue(final Object requests, final String name) {
			if (headerLookupMethod != null) {
				try {
					return headerLookupMethod.invoke(requests, name);
				} catch (final Throwable t) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Replaces any existing value of the header in the connection's request headers, whereas
		 * addHeader appends one more value.
		 */
		private static void setHeader(final HttpURLConnection connection, final String name, final String value) {
			if (setHeaderMethod != null) {
				final Object requests = getRequests(connection);
				if (requests != null) {
					try {
						setHeaderMethod.invoke(requests, name, value);
					} catch (final Throwable t) {
					}
				}
			}
		}

		public static void addHeader(final Object requests, final String name, final String value) {
			if (addHeaderMethod != null) {
				try {
					addHeaderMethod.invoke(requests, name, value);
				} catch (final Throwable t) {
				}
			}
		}

		static {
			// Each lookup has its own try block, so one missing member does not disable the
			// others.
			Field reuse = null;
			try {
				reuse = com.torrenex.agent.base.util.reflect.Reflect.findField(Class.forName(HttpRecorder.HTTP_CLIENT_CLASS), "reuse").value;
			} catch (final Throwable ex) {
			}
			reuseFlagField = reuse;
			Field code = null;
			try {
				code = com.torrenex.agent.base.util.reflect.Reflect.findField(HttpURLConnection.class, "responseCode").value;
			} catch (final Throwable ex2) {
			}
			responseCodeField = code;
			Field o = null;
			try {
				o = com.torrenex.agent.base.util.reflect.Reflect.findField(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), "requests").value;
			} catch (final Throwable ex3) {
			}
			requestsField = o;
			Method findValue = null;
			Method set = null;
			Method add = null;
			try {
				// The three MessageHeader methods share one try block, so if the class or any of
				// them is missing, all three end up null.
				final Class messageHeader = Class.forName("sun.net.www.MessageHeader");
				findValue = com.torrenex.agent.base.util.reflect.Reflect.findMethod(messageHeader, "findValue", String.class).value;
				set = com.torrenex.agent.base.util.reflect.Reflect.findMethod(messageHeader, "set", String.class, String.class).value;
				add = com.torrenex.agent.base.util.reflect.Reflect.findMethod(messageHeader, "add", String.class, String.class).value;
			} catch (final Throwable ex4) {
			}
			headerLookupMethod = findValue;
			setHeaderMethod = set;
			addHeaderMethod = add;
		}
	}

	// Sets the owner task on the running thread around the delegate call and clears it to null
	// afterwards.
	private static class TracingCallable implements Callable {
		private final TraceNode context;

		private final Callable delegate;

		public TracingCallable(final TraceNode context, final Callable delegate) {
			this.context = context;
			this.delegate = delegate;
		}

		@Override
		public Object call() throws Exception {
			final HttpRequestContext state = HttpRecorder.getThreadState();
			state.ownerTask = this.context;
			try {
				return this.delegate.call();
			} finally {
				state.ownerTask = null;
			}
		}
	}

	// Pushed on the attributes stack by startRequest. Its entry supplies the trace id for
	// injectHeader and for recordConnectionInternal.
	public static class CallContext {
		public MetricsNode request;

		public AbbrevCodec entry;

		public boolean active;

		/**
		 * Stores a copy of the given entry, never the instance passed in, and null stays null.
		 */
		public void setEntry(final AbbrevCodec source) {
			if (source == null) {
				this.entry = null;
			} else {
				this.entry = new AbbrevCodec(source);
			}
		}
	}

	// A span parked in connectionMap by client object, together with a weak reference to its
	// connection. completeSpan accepts the null that get returns once the connection has been
	// collected.
	static class ConnectionEntry {
		private final RequestSpan span;

		private final WeakReference<HttpURLConnection> connectionRef;

		public ConnectionEntry(final RequestSpan span, final HttpURLConnection connection) {
			this.span = span;
			this.connectionRef = new WeakReference<HttpURLConnection>(connection);
		}
	}
}
