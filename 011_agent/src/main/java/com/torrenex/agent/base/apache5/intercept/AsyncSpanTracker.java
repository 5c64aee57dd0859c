package com.torrenex.agent.base.apache5.intercept;

/**
 * Ends the spans of asynchronous requests whose handlers an {@link EventConsumer} wraps.
 */
public interface AsyncSpanTracker {

	/**
	 * Ends the span for a response; false if the span stays open (its body is still timed).
	 */
	boolean finishSpan(HttpEventHandlers handlers, HttpRecorder.RequestSpan span, Object response, boolean end);

	void finishSpan(HttpRecorder.RequestSpan span);

	void failSpan(HttpRecorder.RequestSpan span, Throwable error);

	void detachSpan(HttpEventHandlers handlers, HttpRecorder.RequestSpan span, Object response);
}
