/*
 * Forwards every HttpResponse.BodySubscriber call to a delegate while reporting the outcome of the
 * body to a ContextHolder at most once. onComplete and a cancelled subscription report the status
 * code, and onError reports the throwable. The inherited AtomicBoolean is the one-shot flag:
 * whichever path first flips it from false to true reports, and later paths only forward. Handler
 * failures are logged and not propagated, so the delegate still receives each signal.
 */
package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Keep;
import com.torrenex.agent.marker.KeepMembers;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.ContextHolder;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

@Keep
@KeepMembers
public class JProfilerBodySubscriber<T,P> extends AtomicBoolean implements HttpResponse.BodySubscriber<T>{
	@NotNull protected final HttpResponse.BodySubscriber<T> delegate;
	@NotNull private final ContextHolder<P> resultHandler;
	@NotNull private final P payload;
	private final int statusCode;

	public JProfilerBodySubscriber(
			@NotNull HttpResponse.BodySubscriber<T> delegate,
			@NotNull ContextHolder<P> resultHandler,
			@NotNull P payload,
			int statusCode
	) {
		this.delegate = delegate;
		this.resultHandler = resultHandler;
		this.payload = payload;
		this.statusCode = statusCode;
	}

	@Override
	public CompletionStage<T> getBody() {
		return delegate.getBody();
	}

	@Override
	public void onSubscribe(Flow.Subscription subscription) {
		// The subscription is wrapped so that a cancel from the delegate side still commits the
		// status report before cancelling upstream.
		delegate.onSubscribe(new Subscription(subscription));
	}

	@Override
	public void onNext(List<ByteBuffer> item) {
		delegate.onNext(item);
	}

	@Override
	public void onError(Throwable throwable) {
		try {
			// compareAndSet makes error and completion reports mutually exclusive, so an
			// onComplete arriving after onError reports nothing more.
			if (compareAndSet(false, true)) {
				resultHandler.onError(payload, throwable);
			}
		} catch (Throwable ex) {
			ProbeLogger.logThrowable(ex);
		}
		delegate.onError(throwable);
	}

	@Override
	public void onComplete() {
		// Reporting happens before the delegate completes, so the status is recorded even if the
		// delegate's completion throws.
		commit();

		delegate.onComplete();
	}

	private void commit() {
		try {
			if (compareAndSet(false, true)) {
				resultHandler.onStatus(payload, statusCode);
			}
		} catch (Throwable t) {
			ProbeLogger.logThrowable(t);
		}
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	@Keep
	@KeepMembers
	private class Subscription implements Flow.Subscription{
		private final Flow.Subscription delegate;

		public Subscription(Flow.Subscription delegate) {
			this.delegate = delegate;
		}

		@Override
		public void request(long n) {
			delegate.request(n);
		}

		@Override
		public void cancel() {
			// A cancel counts as a finished response. The status code is reported unless an error,
			// completion or earlier cancel already set the flag.
			commit();
			delegate.cancel();
		}
	}
}
