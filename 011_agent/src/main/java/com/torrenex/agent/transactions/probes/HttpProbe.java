/*
 * Records HTTP requests as transaction spans and keeps per-period counters for them. applyConfig
 * sets the tracking pattern, the payload pattern or untracked-payload mode, the path segment count
 * and the parameter list. shouldTrackUrl and the build*Key methods read these settings to decide
 * whether a URL is tracked and to reduce it to a key of scheme, host, port, encoded path and
 * selected query parameters. Finished spans go to the ProbeRecorder with requestCounter, which
 * sorts counts by status class into internal slots 9 to 15, and accumulate maps those slots to
 * target slots 0 to 6. setRecorder must run before recordSpan because it supplies probeRecorder.
 */
package com.torrenex.agent.transactions.probes;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.apache5.intercept.HttpRequestContext;
import com.torrenex.agent.base.apache5.intercept.ApacheHttpInterceptor.TrackedExchange;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.AbstractRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.util.UrlEncoder;
import com.torrenex.agent.base.util.log.DiagnosticLevel;
import com.torrenex.agent.config.recording.HttpPayloadType;
import com.torrenex.agent.config.recording.HttpProbeConfig;
import com.torrenex.agent.config.recording.HttpTiming;
import com.torrenex.agent.config.recording.HttpTrackingType;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.recorder.TransactionRecorder;
import com.torrenex.agent.tracking.Transaction;
import com.torrenex.agent.transactions.CounterAggregator;
import com.torrenex.agent.transactions.CounterDefinition;
import com.torrenex.agent.transactions.HttpRequestHandle;
import com.torrenex.agent.transactions.ProbeRecorder;
import com.torrenex.agent.transactions.ProbeWithCounters;
import com.torrenex.agent.transactions.probes.requests.AdditionalRequestTypes;
import com.torrenex.agent.transactions.probes.requests.BasicRequestTypes;
import com.torrenex.agent.transactions.probes.requests.ExtendedRequestTypes;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * HTTP probe implementation for a transaction.
 */
public class HttpProbe extends HttpRecorder implements ProbeWithCounters, CounterAggregator {

	// ***************************************************************************
	// Metric Data
	// ***************************************************************************

	private static final TransactionRecorder.CounterUpdater requestCounter = (counts, entry, finished) -> {
		// Only RequestSpan entries are counted. finished chooses the first slot of each pair (9,
		// 10, 11) over the second (12, 13, 14). For example, a finished span of status class 1
		// with a kind-4 count of 1 adds 1 to counts[10].
		if (entry instanceof RequestSpan) {
			int code = ((RequestSpan) entry).getStatusClass();
			if (code == 0) {
				counts[finished ? 9 : 12] += entry.getCountOfKind(4);
				// Block time goes into slot 15 only for status class 0, the same class whose
				// counts accumulate divides it by.
				counts[15] += entry.getTimeOfKind(MetricsNode.KIND_BLOCK);
			} else if (code == 1) {
				counts[finished ? 10 : 13] += entry.getCountOfKind(4);
			} else {
				counts[finished ? 11 : 14] += entry.getCountOfKind(4);
			}
		}
	};

	/**
	 * Ignores the status class and always uses slots 11 or 14, the same slots that requestCounter
	 * uses for the remaining classes.
	 */
	private static final TransactionRecorder.CounterUpdater completedCounter = (counts, entry, finished) -> {
		counts[finished ? 11 : 14] += entry.getCountOfKind(4);
	};

	/**
	 * Indicates whether IDs in URL path segments are replaced by a placeholder.
	 * <p>
	 * Default is true.
	 */
	private static final boolean replaceIds = AgentConfig.getBoolean("httpReplaceIds", true);

	// ***************************************************************************
	// Instance members
	// ***************************************************************************

	private ProbeRecorder probeRecorder;

	/**
	 * When null, every URL is tracked and isUrlTracking reports false.
	 */
	private Pattern trackingPattern = null;

	/**
	 * Set only when the payload type is REGEXP with a non-blank expression; when set,
	 * matchesPattern withholds the key of any URL that does not match it.
	 */
	private Pattern payloadPattern = null;

	/**
	 * True only for the UNTRACKED payload type; in that mode matchesPattern checks trackingPattern
	 * instead of payloadPattern.
	 */
	private boolean untrackedPayload = false;

	/**
	 * Passed to UrlEncoder as the segment argument. A value of 999 or more, together with the "*"
	 * parameter setting, makes the build methods return the URL unchanged.
	 */
	private int pathSegments = 3;

	/**
	 * null means no query is kept, an empty array means the whole query is kept, and otherwise
	 * only the named parameters are kept.
	 */
	private String[] parameterNames = null;

	/**
	 * Starts from the configured default timing, and applyConfig replaces it; isRecordingEnabled
	 * returns it.
	 */
	private boolean bodyTiming = HttpProbeConfig.DEFAULT_TIMING == HttpTiming.BODY_CONSUMED;

	/**
	 * Creates a new instance.
	 */
	public HttpProbe() {
		super(false, "x-ejt-pws");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRecorder(AbstractRecorder recorder) {
		super.setRecorder(recorder);
		// The recorder must be a ProbeRecorder, otherwise the cast throws.
		probeRecorder = (ProbeRecorder) recorder;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUrlTracking() {
		return trackingPattern != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFullUrlRecording() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldTrackUrl(HttpRequestContext ctx, boolean server, String url) {
		// The field is read once, so the null check and the match use the same pattern even if
		// applyConfig replaces it in between.
		Pattern pattern = trackingPattern;
		if (pattern != null) {
			// In untracked-payload mode, server requests skip the pattern and return the negation
			// of ctx.finished, which matchesPattern sets for client URLs in this mode.
			if (server && untrackedPayload) {
				// no further checks
				return !ctx.finished;
			}

			boolean matches = pattern.matcher(url).matches();
			// The result is kept in ctx.failed; in untracked-payload mode, matchesPattern later
			// withholds the key of a server request that has this flag set.
			ctx.failed = matches;
			return matches;
		} else {
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String buildUrlKey(HttpRequestContext ctx, boolean server, String url) {
		// Returns null when matchesPattern withholds the key, and also on any exception, such as a
		// malformed URL rejected by new URI, after logging it.
		try {
			if (matchesPattern(ctx, server, url)) {
				return null;
			}

			int paths = pathSegments;
			String[] params = parameterNames;

			// The URL is rebuilt unless pathSegments is at least 999 and parameterNames is the
			// empty "*" array. For example, 999 with "*" returns the URL as given, while 3 with
			// "*" rebuilds it with three segments and the full query.
			if (paths < 999 || params == null || params.length > 0) {
				return buildUrl(paths, params, new URI(url));
			} else {
				return url;
			}
		} catch (Throwable e) {
			AgentLog.log(DiagnosticLevel.PROBES, 1, true, e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String buildUrlKeyFromUri(HttpRequestContext ctx, boolean server, String url, URI uri) {
		// Same decision as buildUrlKey, but it uses the already parsed URI instead of parsing
		// again; the string form is still used for the pattern check and for the unchanged return.
		try {
			if (matchesPattern(ctx, server, url)) {
				return null;
			}

			int paths = pathSegments;
			String[] params = parameterNames;

			if (paths < 999 || params == null || params.length > 0) {
				return buildUrl(paths, params, uri);
			} else {
				return url;
			}
		} catch (Throwable e) {
			AgentLog.log(DiagnosticLevel.PROBES, 1, true, e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String buildUriKey(HttpRequestContext ctx, boolean server, URI uri) {
		try {
			// The URI itself is passed, so matchesPattern matches against its toString form.
			if (matchesPattern(ctx, server, uri)) {
				return null;
			}

			int paths = pathSegments;
			String[] params = parameterNames;

			if (paths < 999 || params == null || params.length > 0) {
				return buildUrl(paths, params, uri);
			} else {
				return uri.toString();
			}
		} catch (Throwable e) {
			AgentLog.log(DiagnosticLevel.PROBES, 1, true, e);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String buildUrlKeyFromUrl(HttpRequestContext ctx, boolean server, String url, URL jurl) {
		try {
			if (matchesPattern(ctx, server, url)) {
				return null;
			}

			int paths = pathSegments;
			String[] params = parameterNames;

			if (paths < 999 || params == null || params.length > 0) {
				// Builds the key from the parts of the java.net.URL; the rest matches buildUrlKey.
				return buildUrlParts(paths, params, jurl.getProtocol(), jurl.getHost(), jurl.getPort(),
						jurl.getPath(), jurl.getQuery());
			} else {
				return url;
			}
		} catch (Throwable e) {
			AgentLog.log(DiagnosticLevel.PROBES, 1, true, e);
			return null;
		}
	}

	/**
	 * Uses the raw path and query, so escape sequences in the URI stay encoded in the key.
	 */
	private String buildUrl(int paths, String[] params, URI uri) {
		return buildUrlParts(paths, params, uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(),
				uri.getRawQuery());
	}

	private String buildUrlParts(int paths, String[] params, String scheme, String host, int port, String path,
			String query) {

		StringBuilder b = new StringBuilder();
		if (scheme != null) {
			b.append(scheme);
			b.append(':');
		}
		if (host != null) {
			b.append("//");
			// A host that contains ':' and is not already bracketed is written as a bracketed
			// literal, for example "::1" becomes "[::1]".
			boolean brackets = host.indexOf(':') >= 0 && !host.startsWith("[") && !host.endsWith("]");
			if (brackets) {
				b.append('[');
			}
			b.append(host);
			if (brackets) {
				b.append(']');
			}
			// A port of -1 means none is given, so no ":port" is appended.
			if (port != -1) {
				b.append(':');
				b.append(port);
			}
		}

		if (path != null) {
			// The path is handed to UrlEncoder with the segment limit, the replaceIds flag and
			// UrlSegmentsElement.ID_PLACEHOLDER.
			UrlEncoder.appendEncoded(b, path, 1, paths, replaceIds, UrlSegmentsElement.ID_PLACEHOLDER, true);
		}

		// The query is dropped when parameterNames is null or the query is null or empty.
		if (params != null && query != null && !query.isEmpty()) {
			// all parameters
			if (params.length == 0) {
				b.append('?');
				b.append(query);
			} else {
				// selected parameters
				String[] paramValues = query.split("&");
				// A name=value pair is kept when it starts with a configured name followed by '='.
				// The pairs keep the order of the query, not of the list: query "a=1&b=2&c=3" with
				// names [c, a] gives "?a=1&c=3".
				boolean first = true;
				for (String pv : paramValues) {
					for (String p : params) {
						if (pv.startsWith(p + "=")) {
							if (first) {
								first = false;
								b.append('?');
							} else {
								b.append('&');
							}
							b.append(pv);
						}
					}
				}
			}
		}
		return b.toString();
	}

	/**
	 * Returns true when the URL should get no key, in which case the build methods return null; as
	 * a side effect it sets ctx.finished for client URLs.
	 */
	private boolean matchesPattern(HttpRequestContext ctx, boolean server, Object uri) {
		if (untrackedPayload) {
			if (server) {
				// In untracked-payload mode, a server request that shouldTrackUrl flagged as
				// matching gets no key.
				if (ctx.failed) {
					return true;
				}
			} else {
				Pattern pattern = trackingPattern;
				if (pattern != null) {
					// ctx.finished is set to true when the client URL does not match the tracking
					// pattern; a URL that does match gets no key.
					boolean matches = !pattern.matcher(uri.toString()).matches();
					ctx.finished = matches;
					if (!matches) {
						return true;
					}
				}
			}
		} else {
			Pattern pattern = payloadPattern;
			if (pattern != null) {
				// With a payload pattern, ctx.finished records the match, and a URL that does not
				// match gets no key.
				boolean matches = pattern.matcher(uri.toString()).matches();
				ctx.finished = matches;
				if (!matches) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRecordingEnabled() {
		return bodyTiming;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequestUriRecorded() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void recordSpan(@Nullable final ProbeBackend backend, final RequestSpan entry) {
		// Timing on the span is finished before it is passed to the recorder, which applies
		// requestCounter to it.
		ThreadContext.finishTiming(entry);
		probeRecorder.recordRequest(backend, entry, requestCounter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void recordEvent(ProbeBackend backend, RequestSpan sp, int ec) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void finishSpan(RequestSpan entry) {
		// Unfinished spans are handed to the current thread's recorder with completedCounter, so
		// they count only in slot 11 or 14.
		TransactionSessionRecorder.getInstance().getCurrentThread()
				.recordUnfinished(entry, recording, completedCounter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RequestSpan createSpan(String httpVersion, String remoteHost, String method, String uri) {
		// The variant with a remote host creates an HttpRequestRecord; the other variant creates
		// an HttpRequestInfo, and both carry a transaction handle.
		return new HttpRequestRecord(contextImpl, httpVersion, remoteHost, method, uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RequestSpan createSpan(String version, String method, String uri) {
		return new HttpRequestInfo(contextImpl, version, method, uri);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accumulate(long[] source, long[] target) {
		// Sets target[0] to source[9] and target[3] to source[12], and target[6] to source[15]
		// divided by the sum of these two counts. For example, 4, 1 and 500 give an average of
		// 100, and zero counts give Long.MIN_VALUE.
		JdbcProbe.aggregateCountsFull(source, target, 9, 12, 15, 0, 3, 6);
		// The other counts are copied over unchanged: slots 10 and 11 go to target 1 and 2, and
		// slots 13 and 14 go to target 4 and 5.
		target[1] = source[10];
		target[2] = source[11];
		target[4] = source[13];
		target[5] = source[14];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addDescriptors(ProbeDescriptor descriptor) {
		// record
		descriptor.addBooleanDescriptor("Recorded Requests", true, false);
		// Target slots 0 to 6 follow the same order in which these int descriptors are added.
		descriptor.addIntDescriptor("Completed", MetricType.COUNT, 0, "rc", true);
		descriptor.addIntDescriptor("HTTP errors", MetricType.COUNT, 0, "rh", true);
		descriptor.addIntDescriptor("Exceptions", MetricType.COUNT, 0, "re", true);

		// unrecorded
		descriptor.addBooleanDescriptor("Unrecorded Requests", true, false);
		descriptor.addIntDescriptor("Unrecorded Completed", MetricType.COUNT, 0, "uc", false);
		descriptor.addIntDescriptor("Unrecorded HTTP errors", MetricType.COUNT, 0, "uh", false);
		descriptor.addIntDescriptor("Unrecorded Exceptions", MetricType.COUNT, 0, "ue", false);

		// times
		descriptor.addPlainDescriptor("Average Completed Request Duration");
		descriptor.addIntDescriptor("Average Completed Request Duration", MetricType.DURATION, 0, "at", true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<? extends CounterDefinition> getRequestTypes() {
		// Nine counter definitions, from three groups of request types.
		return Arrays.asList(new CounterDefinition[] {BasicRequestTypes.primary(), BasicRequestTypes.secondary(),
				BasicRequestTypes.tertiary(), ExtendedRequestTypes.primary(), ExtendedRequestTypes.secondary(),
				ExtendedRequestTypes.tertiary(), ExtendedRequestTypes.quaternary(), AdditionalRequestTypes.primary(),
				AdditionalRequestTypes.secondary()});
	}

	public void applyConfig(HttpProbeConfig cfg) {
		// A blank expression disables URL tracking. An invalid expression makes Pattern.compile
		// throw before the remaining settings are applied.
		if (cfg.getTrackingType() == HttpTrackingType.REGEXP && !cfg.getTrackingExpression().trim().isEmpty()) {
			trackingPattern = Pattern.compile(cfg.getTrackingExpression());
		} else {
			trackingPattern = null;
		}
		// There are three payload modes: a REGEXP pattern, UNTRACKED, or neither, and
		// untrackedPayload is true only for UNTRACKED.
		if (cfg.getPayloadType() == HttpPayloadType.REGEXP && !cfg.getPayloadExpression().trim().isEmpty()) {
			payloadPattern = Pattern.compile(cfg.getPayloadExpression());
			untrackedPayload = false;
		} else if (cfg.getPayloadType() == HttpPayloadType.UNTRACKED) {
			payloadPattern = null;
			untrackedPayload = true;
		} else {
			payloadPattern = null;
			untrackedPayload = false;
		}
		pathSegments = cfg.getPathSegments();
		// A blank setting means no parameters, "*" means the whole query, and otherwise the value
		// is split on commas, trimmed, and blank entries are dropped. For example, " id, ,page "
		// gives [id, page].
		if (cfg.getParameters().trim().isEmpty()) {
			parameterNames = null;
		} else if (cfg.getParameters().trim().equals("*")) {
			parameterNames = new String[0];
		} else {
			List<String> params = new ArrayList<String>();
			for (String s : cfg.getParameters().trim().split(",")) {
				if (!s.trim().isEmpty()) {
					params.add(s.trim());
				}
			}
			parameterNames = params.toArray(new String[0]);
		}

		// Recording is enabled only when the timing is BODY_CONSUMED.
		bodyTiming = cfg.getHttpTiming() == HttpTiming.BODY_CONSUMED;
	}

	/**
	 * HTTP request data attached to a request.
	 */
	public static class HttpRequestInfo extends RequestSpan implements HttpRequestHandle {

		private Transaction transaction;

		private boolean tracked;

		public HttpRequestInfo(ProbeContext ctx, String version, String method, String uri) {
			super(ctx, version, method, uri);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Transaction getTransaction() {
			return transaction;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isTracked() {
			return tracked;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTransaction(Transaction t, boolean tr) {
			// The transaction and the tracked flag are always set together.
			transaction = t;
			tracked = tr;
		}

	}

	/**
	 * HTTP request data attached to a request.
	 */
	public static class HttpRequestRecord extends TrackedExchange implements HttpRequestHandle {

		private Transaction transaction;

		private boolean tracked;

		public HttpRequestRecord(ProbeContext ctx, String httpVersion, String remoteHost, String method, String uri) {
			super(ctx, httpVersion, remoteHost, method, uri);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Transaction getTransaction() {
			return transaction;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isTracked() {
			return tracked;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setTransaction(Transaction t, boolean tr) {
			// The transaction and the tracked flag are always set together, as in HttpRequestInfo.
			transaction = t;
			tracked = tr;
		}
	}
}
