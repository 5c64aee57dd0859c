package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.ClassTypeRegistry;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.core.instrument.context.ProbeContext;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ReferenceId;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.util.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ServletProbe2 extends ServletProbe {

	/**
	 * urlMode 3 runs urlRewriter in buildUrl; urlMode 2 turns on query filtering in filterQuery.
	 */
	private int urlMode;
	private Script urlRewriter;

	/**
	 * These are static, so the last configure call on any instance sets them for all instances.
	 */
	private static String[] ignoredParameters = new String[0];
	private static boolean captureUrl = false;
	private static boolean captureQuery = false;

	/**
	 * Slice offsets into the chart series. setSeriesNames lists names in the same order, and the
	 * Errors series combines offsets 1 and 2.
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
		final ChartDescriptor config = (ChartDescriptor) MetricBuilder.named("Servlet/JSP").setSelectable(true).setExported(true)
				.setPinned(true);
		config.addLine("Page Impressions", true);
		config.addSeries("Completed", new int[] { OFFSET_COMPLETED }, "pi", true);
		config.addSeries("Errors", new int[] { OFFSET_ERRORS, OFFSET_ERRORS_SECOND }, "pe", true);
		config.addSeries("Not Found", new int[] { OFFSET_NOT_FOUND }, "pn", true);
		config.addSection("Average Request Duration");
		config.addAverage("Average Request Duration", new int[] { OFFSET_COMPLETED, OFFSET_ERRORS, OFFSET_ERRORS_SECOND,
				OFFSET_NOT_FOUND }, "rd", true);
		config.setSeriesNames(new String[] { "Completed", "Error", "Exception", "Not Found" });

		return config;
	}

	@Override
	protected boolean usesRequestDuration() {
		return true;
	}

	@Override
	protected boolean isEnabledByDefault() {
		return false;
	}

	@Override
	protected void onEnter(final Object clazz, final Object request) {
		final ServletState servletState = currentServletState();
		if (servletState.requestMethods == null && request != null) {
			final ServletRequestMethods valid = new ServletRequestMethods(request.getClass());
			if (valid.isValid())
				servletState.requestMethods = valid;
		}
		// A null servlet object gives state 0, which skips all tracking below.
		final int state = clazz == null ? 0 : resolveState(servletState, engine, clazz.getClass(), request);
		servletState.setState(state);
		// depth counts nested entries on the servlet state. Only the outermost entry (depth 1)
		// does the work, and onExit finishes it when depth is back to 0.
		if (state == 1 || state == 2 || state == 5) {
			try {
				servletState.depth++;
				final boolean statRecording = isActive();
				// URL capture runs even when the engine is disabled, but a span is only created
				// when it is enabled.
				final boolean tracks = captureUrl || engine.isEnabled();
				if (servletState.depth == 1 && (statRecording || tracks)) {
					final Class<?> servletClass = clazz.getClass();
					if (excludedClasses.contains(servletClass.getName())) {
						servletState.ignored = true;
					} else {
						String path = null;
						String query = null;
						ReferenceId parentReference = null;
						try {
							if (servletState.requestMethods != null) {
								path = (String) servletState.requestMethods.uriMethod.invoke(request, NO_ARGS);
								query = (String) servletState.requestMethods.queryMethod.invoke(request, NO_ARGS);
								final String extract = (String) servletState.requestMethods.headerMethod.invoke(request, headerArgs);
								if (extract != null)
									parentReference = ReferenceId.parse(extract);
							}
						} catch (final Throwable e) {
							// ignored
						}

						if (path != null && tracks) {
							ServletSpan span = null;
							if (engine.isEnabled()) {
								servletState.requestName = path + buildDetailPath(query);
								span = new ServletSpan(null);
								servletState.span = span;
								ProbeControl.beginSpan(engine, span);
							}
							final String text = buildUrl(path, query, servletState);
							if (span != null)
								span.setLabel(engine, text != null ? text : path);
						}
						if (parentReference != null && statRecording) {
							servletState.headerReference = servletState.tracker.createReference(parentReference);
						}
					}
				}
				if (state == 2) {
					servletState.errors++;
				}
			} catch (final Throwable e) {
				// A failure here is only printed, so the request never sees an exception from the
				// probe.
				try {
					onError(e);
				} catch (final Throwable e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	private static String buildDetailPath(final String query) {
		// "a=1" gives "?a=1"; null or blank gives "".
		return query != null && query.trim().length() != 0 ? "?" + query : "";
	}

	@Override
	protected void onExit(final Throwable t) {
		final ServletState servletState = currentServletState();
		final int state = servletState.getState();
		if (state == 1 || state == 2 || state == 5) {
			if (servletState.depth > 0) {
				servletState.depth--;
				if (servletState.depth == 0) {
					try {
						if (!servletState.ignored) {
							int sliceIndex = 0;
							String comment = null;
							Object value = null;
							if (servletState.span != null) {
								servletState.span.attach(engine);
								engine.registerSpan(servletState.span);
								if (captureQuery && servletState.requestName != null)
									comment = servletState.requestName;
								// Slice choice: a thrown exception gives 2, status 404 gives 3
								// with no comment, any other status of 400 or more gives 1,
								// anything else 0.
								if (t != null) {
									if (comment == null)
										comment = servletState.span.getLabel();
									// One level of cause is unwrapped. Its toString may itself
									// throw, in which case the class name is used.
									final Throwable cause = t.getCause() != null ? t.getCause() : t;
									value = cause;
									try {
										comment = comment + " (Throwable: " + cause.toString() + ")";
									} catch (final Throwable e) {
										comment = comment + " (Throwable: " + cause.getClass().getName() + ")";
									}
									sliceIndex = OFFSET_ERRORS_SECOND;
								} else if (servletState.status == 404) {
									value = servletState.status;
									sliceIndex = OFFSET_NOT_FOUND;
								} else if (servletState.status >= 400) {
									value = servletState.status;
									if (comment == null)
										comment = servletState.span.getLabel();
									comment = comment + " (Status " + servletState.status + ")";
									sliceIndex = OFFSET_ERRORS;
								}
							}
							if (servletState.headerReference != 0)
								servletState.tracker.releaseReference(servletState.headerReference, value);
							if (servletState.urlReference != 0)
								if (!servletState.tracker.releaseReference(servletState.urlReference, value))
									sliceIndex = 0;
							if (servletState.span != null) {
								final Tracker tracker = (Tracker) engine.openTracker(servletState.tracker, servletState.span, sliceIndex,
									null);
								if (comment != null)
									tracker.setText(engine, comment);
								engine.closeTracker(tracker);
							}
						}
					} finally {
						// Reset in finally so a failure while finishing leaves no span or
						// references behind for the next request.
						servletState.reset();
					}
				}
			}
			// Balances the increment in onEnter for state 2 and never goes below 0.
			if (state == 2 && servletState.errors > 0) {
				servletState.errors--;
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
		if (state == null) {
			state = registry.getType(clazz);
			registry.assignClassId(clazz, state);
			// The header is extracted only on the first lookup of a class, and only when no
			// state-2 call is in progress.
			if (request != null && state == 2 && servletState.errors == 0)
				extractHeader(servletState, registry, clazz, request);
		}
		return state;
	}

	private void extractHeader(final ServletState servletState, final ClassTypeRegistry registry, final Class<?> clazz,
			final Object request) {
		if (request != null && servletState.requestMethods != null) {

			try {
				final Object extract = servletState.requestMethods.extractMethod.invoke(request, NO_ARGS);
				// Only String results are registered.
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
			// With urlMode 3 but no rewriter, or when the rewriter throws, path plus filterQuery
			// is used. filterQuery only filters in mode 2, so in mode 3 that is the bare path.
			if (urlRewriter != null && urlMode == 3) {
				try {
					text = (String) urlRewriter.execute(new Object[] { path, query });
				} catch (final Throwable e) {
					text = path + filterQuery(query);
				}
			} else
				text = path + filterQuery(query);
			// The reference is created only when captureUrl is on. Errors are swallowed and
			// whatever text was computed is returned.
			if (text != null && captureUrl)
				servletState.urlReference = servletState.tracker.createReference("URL: " + text);
		} catch (final Throwable e) {
		}
		return text;
	}

	/*
	 * Keeps only the query parameters that start with one of the configured names.
	 * Returns an empty string if this filtering is off or nothing remains.
	 */
	private String filterQuery(final String query) {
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
	public void configure(final ConfigurableProbe config, final ProbeContext probeContext, final boolean firstCallInContext) {
		super.configure(config, probeContext, firstCallInContext);
		if (config instanceof ServletConfig) {
			final ServletConfig servletConfig = (ServletConfig) config;
			captureUrl = servletConfig.captureUrl();
			captureQuery = servletConfig.captureQuery();
			urlRewriter = servletConfig.urlRewriter();
			urlMode = servletConfig.urlMode();
			parseParameterNames(servletConfig.ignoredParameters());
		}
		// Applied after the config so a disabled context always turns URL capture off, whatever
		// the config says.
		if (probeContext == ProbeContext.DISABLED)
			captureUrl = false;
	}

	/**
	 * Each comma-separated name is trimmed and given a trailing "=", so "a, b" yields "a=" and
	 * "b=". With urlMode 2 the query "a=1&c=2&b=3" then becomes "?a=1&b=3". An empty input leaves
	 * no names, which turns filtering off; a null input keeps the previous names. The previous
	 * array is returned.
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
