package com.torrenex.agent.base.callee;

import com.torrenex.agent.marker.Callee;
import com.torrenex.agent.marker.Injected;
import com.torrenex.agent.base.probe.ProbeLog;
import com.torrenex.agent.base.util.ResultHandler;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/** Delegate subscriber that invokes a {@link ResultHandler} on the first of complete, cancel or error. The implementation makes sure to call the {@code ResultHandler} at most once. */
@Callee
@Injected
public class JProfilerBodySubscriber<T, P> extends AtomicBoolean implements HttpResponse.BodySubscriber<T> {
	/** The {@link Flow.Subscription} wrapper that commits the result when the subscription is cancelled. */
	@Callee
	@Injected
	private class Subscription implements Flow.Subscription {
		/** The {@link Flow.Subscription} to delegate to. */
		private final Flow.Subscription	delegate;

		/**
		 * Creates a new {@link Flow.Subscription} wrapper.
		 * @param delegate the {@link Flow.Subscription} to delegate to
		 */
		public Subscription(final Flow.Subscription delegate) {
			this.delegate = delegate;
		}

		@Override
		public void request(final long n) {
			this.delegate.request(n);
		}

		@Override
		public void cancel() {
			// A cancel counts as completion with the stored status code; commit runs before the
			// delegate is cancelled, and any handler failure is logged, so cancellation always
			// reaches the delegate.
			commit();
			this.delegate.cancel();
		}
	}

	/** The delegate {@link HttpResponse.BodySubscriber} whose callbacks are invoked. */
	@NotNull
	protected final HttpResponse.BodySubscriber<T>	delegate;

	/** The {@link ResultHandler} to notify. */
	@NotNull
	private final ResultHandler<P>		resultHandler;

	/** The caller-provided payload for the {@link #resultHandler}. */
	@NotNull
	private final P						payload;

	/** The HTTP status code. */
	private final int					statusCode;

	/**
	 * Creates a new subscriber wrapper.
	 * @param delegate the {@link HttpResponse.BodySubscriber} to delegate to
	 * @param resultHandler the {@link ResultHandler} to notify
	 * @param payload the caller-provided payload for the {@link #resultHandler}
	 * @param statusCode the HTTP status code
	 */
	public JProfilerBodySubscriber(@NotNull final HttpResponse.BodySubscriber<T> delegate, @NotNull final ResultHandler<P> resultHandler, @NotNull final P payload, final int statusCode) {
		this.delegate = delegate;
		this.resultHandler = resultHandler;
		this.payload = payload;
		this.statusCode = statusCode;

	}

	@Override
	public CompletionStage<T> getBody() {
		return this.delegate.getBody();
	}

	@Override
	public void onSubscribe(final Flow.Subscription subscription) {
		// The delegate only sees the wrapper, so a cancel it issues goes through commit.
		this.delegate.onSubscribe(new Subscription(subscription));
	}

	@Override
	public void onNext(final List<ByteBuffer> item) {
		this.delegate.onNext(item);
	}

	@Override
	public void onError(final Throwable throwable) {
		try {
			// The boolean state of this object flips once across error, complete and cancel, so
			// the handler gets at most one call, either failed or completed, whichever comes
			// first.
			if (compareAndSet(false, true)) {
				this.resultHandler.failed(this.payload, throwable);
			}
		} catch (final Throwable t) {
			ProbeLog.logException(t);
		}
		// The delegate is told of the error even when the handler threw or was already notified.
		this.delegate.onError(throwable);
	}

	@Override
	public void onComplete() {
		// Completing after an error or a cancel does not notify the handler again, but the
		// delegate still gets onComplete.
		commit();
		this.delegate.onComplete();
	}

	/** Invokes the {@link ResultHandler} on the first invocation. */
	private void commit() {
		try {
			if (compareAndSet(false, true)) {
				this.resultHandler.completed(this.payload, this.statusCode);
			}
		} catch (final Throwable t) {
			ProbeLog.logException(t);
		}
	}

	@Override
	public String toString() {
		return this.delegate.toString();
	}
}
