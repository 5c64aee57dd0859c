/*
 * Traces servlet requests into a chart with completed, error, exception and not-found slices and
 * one duration timer. handleRequest runs on entry: it resolves and caches a state per servlet
 * class and raises a nesting depth. At the outermost level it reads the URI, query and a header
 * through reflected request methods, opens a span and builds the URL text. handleError runs on
 * exit: it lowers the depth, and at depth 0 picks a slice from the throwable or status, tags ids,
 * submits a tracker and resets the state. URL capture settings are static, so configure() on any
 * instance changes them for all instances.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.util.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServletProbe2 extends ServletProbe {

	private int urlMode;
	private Script urlRewriter;

	/**
	 * Despite the name, these are the query-parameter prefixes that filterQuery keeps, each ending
	 * in "=".
	 */
	private static String[] ignoredParameters = new String[0];
	private static boolean captureUrl = false;
	private static boolean captureQuery = false;

	/**
	 * These offsets are both histogram indexes and the slice passed to startCallAt. 0 (Completed)
	 * is also the default outcome.
	 */
	private static final int OFFSET_COMPLETED = 0;
	private static final int OFFSET_ERRORS = 1;
	private static final int OFFSET_ERRORS_SECOND = 2;
	private static final int OFFSET_NOT_FOUND = 3;

	public ServletProbe2() {
		super("X-ejt-ws-cs");
	}

	@Override
	public MetricBuilder getConfig() {
		// The series names follow offsets 0..3, so a thrown exception lands in "Exception" (offset
		// 2). The timer spans all four slices.
		final ChartDescriptor config = (ChartDescriptor) MetricBuilder.create("Servlet/JSP").setSelectable(true).setExported(true)
				.setPinned(true);
		config.addSeries("Page Impressions", true);
		config.addHistogram("Completed", new int[] { OFFSET_COMPLETED }, "pi", true);
		config.addHistogram("Errors", new int[] { OFFSET_ERRORS, OFFSET_ERRORS_SECOND }, "pe", true);
		config.addHistogram("Not Found", new int[] { OFFSET_NOT_FOUND }, "pn", true);
		config.addSeries("Average Request Duration");
		config.addTimer("Average Request Duration", new int[] { OFFSET_COMPLETED, OFFSET_ERRORS, OFFSET_ERRORS_SECOND,
				OFFSET_NOT_FOUND }, "rd", true);
		config.setSeriesNames(new String[] { "Completed", "Error", "Exception", "Not Found" });

		return config;
	}

	@Override
	protected boolean usesHistogram() {
		return true;
	}

	@Override
	protected boolean isServletEnabled() {
		return false;
	}

	@Override
	protected void handleRequest(final Object clazz, final Object request) {
		final ServletState servletState = currentState();
		// The reflected request methods are resolved once per state, from the first non-null
		// request. If they do not resolve, the next request tries again.
		if (servletState.requestMethods == null && request != null) {
			final ServletRequestMethods valid = new ServletRequestMethods(request.getClass());
			if (valid.isResolved())
				servletState.requestMethods = valid;
		}
		// A null servlet object gives state 0, which skips all tracking below. A nested entry with
		// state 0 inside a tracked request keeps the outer state so its exit stays balanced.
		final int resolved = clazz == null ? 0 : resolveState(servletState, engine, clazz.getClass(), request);
		final int state = resolved == 0 && servletState.depth > 0 ? servletState.getState() : resolved;
		servletState.setState(state);
		// Only these three state values are tracked, and handleError tests the same set so that
		// each entry's depth increase is matched on exit.
		if (state == 1 || state == 2 || state == 5) {
			try {
				servletState.depth++;
				final boolean statRecording = isActive();
				final boolean tracks = captureUrl || engine.isEnabled();
				// Only the outermost entry (depth 1) reads request data; nested entries just raise
				// the depth.
				if (servletState.depth == 1 && (statRecording || tracks)) {
					final Class<?> servletClass = clazz.getClass();
					if (ignoredClasses.contains(servletClass.getName())) {
						// An ignored servlet class is still counted in depth, but on exit errored
						// makes it skip reporting before the reset.
						servletState.errored = true;
					} else {
						String path = null;
						String query = null;
						ReferenceId parentReference = null;
						try {
							// A reflection failure leaves path, query and header null, so no span
							// is created for this request.
							if (servletState.requestMethods != null) {
								path = (String) servletState.requestMethods.getRequestUri.invoke(request, EMPTY_ARGS);
								query = (String) servletState.requestMethods.getQueryString.invoke(request, EMPTY_ARGS);
								final String extract = (String) servletState.requestMethods.getHeader.invoke(request, args);
								if (extract != null)
									parentReference = ReferenceId.parse(extract);
							}
						} catch (final Throwable e) {
							// ignored
						}

						if (path != null && tracks) {
							ServletSpan span = null;
							if (engine.isEnabled()) {
								// The stored uri carries "?query" only for a non-blank query.
								servletState.uri = path + buildDetailPath(query);
								span = new ServletSpan(null);
								servletState.span = span;
								ProbeControl.exitEvent(engine, span);
							}
							// buildUrl runs even with the engine disabled, because with captureUrl
							// it also stores a URL id in endTime.
							final String text = buildUrl(path, query, servletState);
							if (span != null)
								span.setName(engine, text != null ? text : path);
						}
						if (parentReference != null && statRecording) {
							servletState.startTime = servletState.hook.idOfClass(parentReference);
						}
					}
				}
				if (state == 2) {
					// pendingDepth counts state-2 entries; resolveState reads it before extracting
					// a servlet path.
					servletState.pendingDepth++;
				}
			} catch (final Throwable e) {
				// Failures go to onError; if that throws too, the trace is printed so that the
				// request is not disturbed.
				try {
					onError(e);
				} catch (final Throwable e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	private static String buildDetailPath(final String query) {
		// Example: "a=1" gives "?a=1", while null or "  " gives "".
		return query != null && query.trim().length() != 0 ? "?" + query : "";
	}

	@Override
	protected void handleError(final Throwable t) {
		final ServletState servletState = currentState();
		final int state = servletState.getState();
		if (state == 1 || state == 2 || state == 5) {
			// The depth check keeps an exit without a matching entry from driving depth below
			// zero.
			if (servletState.depth > 0) {
				servletState.depth--;
				if (servletState.depth == 0) {
					try {
						if (!servletState.errored) {
							// The outcome is decided by precedence: a throwable beats any status,
							// and 404 is tested before the general >= 400 case. Example: status
							// 500 with no throwable gives slice 1 and a comment of "name (Status
							// 500)".
							int sliceIndex = 0;
							String comment = null;
							Object value = null;
							if (servletState.span != null) {
								servletState.span.bind(engine);
								engine.endNode(servletState.span);
								if (captureQuery && servletState.uri != null)
									comment = servletState.uri;
								if (t != null) {
									if (comment == null)
										comment = servletState.span.getName();
									// The cause is unwrapped one level only.
									final Throwable cause = t.getCause() != null ? t.getCause() : t;
									value = cause;
									try {
										comment = comment + " (Throwable: " + cause.toString() + ")";
									} catch (final Throwable e) {
										// If toString() itself throws, only the class name of the
										// cause is used.
										comment = comment + " (Throwable: " + cause.getClass().getName() + ")";
									}
									sliceIndex = OFFSET_ERRORS_SECOND;
								} else if (servletState.status == 404) {
									value = servletState.status;
									sliceIndex = OFFSET_NOT_FOUND;
								} else if (servletState.status >= 400) {
									value = servletState.status;
									if (comment == null)
										comment = servletState.span.getName();
									comment = comment + " (Status " + servletState.status + ")";
									sliceIndex = OFFSET_ERRORS;
								}
							}
							if (servletState.startTime != 0)
								servletState.hook.tagObject(servletState.startTime, value);
							// If tagging the URL id fails, the outcome falls back to slice 0,
							// Completed.
							if (servletState.endTime != 0)
								if (!servletState.hook.tagObject(servletState.endTime, value))
									sliceIndex = 0;
							if (servletState.span != null) {
								final Tracker tracker = (Tracker) engine.startCallAt(servletState.hook, servletState.span, sliceIndex,
									null);
								if (comment != null)
									tracker.setDescription(engine, comment);
								engine.accept(tracker);
							}
						}
					} finally {
						// Reset runs in finally so that a failure while reporting cannot leak
						// state into the next request.
						servletState.reset();
					}
				}
			}
			// pendingDepth is lowered only when positive, and independently of the depth check
			// above.
			if (state == 2 && servletState.pendingDepth > 0) {
				servletState.pendingDepth--;
			}
		}
	}

	/*
	 * Returns the state of the given class, determining and caching it on first lookup.
	 */
	private int resolveState(final ServletState servletState, final CalleeProbe tracer, final Class<?> clazz,
			final Object request) {
		final ClassTypeRegistry registry = tracer.getStats();
		Integer state = registry.getClassId(clazz);
		// The registry caches the state per class, so getType and extractHeader run only on a
		// class's first lookup.
		if (state == null) {
			state = registry.getType(clazz);
			registry.assignClassId(clazz, state);
			// Only a state-2 class with no state-2 entry already pending has its servlet path
			// registered.
			if (request != null && state == 2 && servletState.pendingDepth == 0)
				extractHeader(servletState, registry, clazz, request);
		}
		return state;
	}

	private void extractHeader(final ServletState servletState, final ClassTypeRegistry registry, final Class<?> clazz,
			final Object request) {
		if (request != null && servletState.requestMethods != null) {

			try {
				// Reflection errors are ignored, leaving the class unregistered.
				final Object extract = servletState.requestMethods.getServletPath.invoke(request, EMPTY_ARGS);
				if (extract instanceof String)
					registry.registerMethod(clazz, clazz.getName(), (String) extract, 2);
			} catch (final Throwable e) {
				// ignore
			}
		}
	}

	public String buildUrl(final String path, final String query, final ServletState servletState) {
		String text = null;
		try {
			// The rewriter runs only in mode 3; if it throws, the text falls back to path plus
			// filtered query.
			if (urlRewriter != null && urlMode == 3) {
				try {
					text = (String) urlRewriter.execute(new Object[] { path, query });
				} catch (final Throwable e) {
					text = path + filterQuery(query);
				}
			} else
				text = path + filterQuery(query);
			if (text != null && captureUrl)
				servletState.endTime = servletState.hook.idOfName("URL: " + text);
		} catch (final Throwable e) {
		}
		return text;
	}

	/*
	 * Keeps only the query parameters that start with one of the configured names.
	 * Returns an empty string if this filtering is off or nothing remains.
	 */
	private String filterQuery(final String query) {
		// Filtering applies only in mode 2 with at least one configured prefix. Example: prefixes
		// ["id="] and query "id=5&x=2&idx=3" give "?id=5", because "idx=3" does not start with
		// "id=".
		if (query == null || ignoredParameters.length == 0 || urlMode != 2) {
			return "";
		}
		final StringTokenizer tokenizer = new StringTokenizer(query, "&");
		final StringBuilder filteredQuery = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			final String parameter = tokenizer.nextToken();
			for (final String key : ignoredParameters) {
				if (parameter.startsWith(key)) {
					if (filteredQuery.length() > 0)
						filteredQuery.append('&');
					filteredQuery.append(parameter);
					break;
				}
			}

		}
		final String detailQuery = filteredQuery.toString();
		return detailQuery.length() == 0 ? "" : "?" + detailQuery;
	}

	@Override
	public void configure(final ConfigurableProbe config, final ProbeState probeContext, final boolean firstCallInContext) {
		super.configure(config, probeContext, firstCallInContext);
		// A non-ServletConfig keeps the previous static settings. A DISABLED state still forces
		// captureUrl off afterwards.
		if (config instanceof ServletConfig) {
			final ServletConfig servletConfig = (ServletConfig) config;
			captureUrl = servletConfig.captureUrl();
			captureQuery = servletConfig.captureQuery();
			urlRewriter = servletConfig.urlRewriter();
			urlMode = servletConfig.urlMode();
			parseParameterNames(servletConfig.ignoredParameters());
		}
		if (probeContext == ProbeState.DISABLED)
			captureUrl = false;
	}

	/**
	 * Example: "id, page" becomes ["id=", "page="]. Null input keeps the previous list, and
	 * configure ignores the returned old array.
	 */
	private static String[] parseParameterNames(final String input) {
		final String[] previous = ignoredParameters;
		if (input != null) {
			final StringTokenizer tokenizer = new StringTokenizer(input, ",");
			final List<String> parameters = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				final String parameter = tokenizer.nextToken().trim() + "=";
				parameters.add(parameter);
			}
			ignoredParameters = parameters.toArray(new String[parameters.size()]);
		}
		return previous;
	}

}
