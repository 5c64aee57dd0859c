/*
 * Profiles JMS message handling for both the javax and jakarta packages, hooking listener
 * onMessage and consumer receive calls. Each thread has a ThreadState that counts nested hook
 * entries, so only the outermost entry opens a span while inner ones just raise the depth.
 * onReceiveStart and onSend close the open span through finishSpan, recording it under TYPE_ASYNC
 * or TYPE_SYNC, and the End hooks pop one more level. A JmsConfiguration can switch either
 * direction off and supply a resolver that names the destination.
 */
package com.torrenex.agent.base.probe.impl;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.core.probe.ProbeState;

public class JmsInterceptor extends AbstractProbe {
	private static final String JAVAX_LISTENER = "javax.jms.MessageListener";
	private static final String JAVAX_CONSUMER = "javax.jms.MessageConsumer";
	private static final String JAKARTA_LISTENER = "jakarta.jms.MessageListener";
	private static final String JAKARTA_CONSUMER = "jakarta.jms.MessageConsumer";

	public static final int TYPE_SYNC = 0;
	public static final int TYPE_ASYNC = 1;

	public static final String GROUP_NAME = "Messages";
	public static final String SYNC_LABEL = "Synchronous message";
	public static final String ASYNC_LABEL = "Asynchronous message";

	/**
	 * Set only from a JmsConfiguration; when null, failing or returning null, describeMessage
	 * falls back to the DestinationExtractor.
	 */
	private ValueDescriber destinationResolver;
	/**
	 * Both start true and change only through a JmsConfiguration.
	 */
	private boolean traceSync = true;
	private boolean traceAsync = true;
	/**
	 * One ThreadState per thread, created on first use there, so depth and span never cross
	 * threads.
	 */
	private ThreadLocal<ThreadState> stateHolder = PlatformSupport.getPlatformHelper().createThreadLocal(ThreadState::new);

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Four hooks per namespace: onMessage passes its message argument (index 0), while
		// receive(), receive(long) and receiveNoWait share the target receive and pass no
		// argument.
		return new InterceptionDefinition[] { new InterceptionDefinition(JAVAX_LISTENER, "onMessage", "(Ljavax/jms/Message;)V", 8208L)//$NON-NLS-1$ //$NON-NLS-2$
				.setTargetMethodName("onMessage").setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.JMS),//$NON-NLS-1$
				new InterceptionDefinition(JAVAX_CONSUMER, "receive", "()Ljavax/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAVAX_CONSUMER, "receive", "(J)Ljavax/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAVAX_CONSUMER, "receiveNoWait", "()Ljavax/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAKARTA_LISTENER, "onMessage", "(Ljakarta/jms/Message;)V", 8208L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("onMessage").setEnterParameterIndices(new int[] { 0 }).setScope(InstrumentedLibrary.JAKARTA_JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAKARTA_CONSUMER, "receive", "()Ljakarta/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JAKARTA_JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAKARTA_CONSUMER, "receive", "(J)Ljakarta/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JAKARTA_JMS), //$NON-NLS-1$
				new InterceptionDefinition(JAKARTA_CONSUMER, "receiveNoWait", "()Ljakarta/jms/Message;", 687194775568L)//$NON-NLS-1$ //$NON-NLS-2$
						.setTargetMethodName("receive").setScope(InstrumentedLibrary.JAKARTA_JMS), //$NON-NLS-1$
		};
	}

	public JmsInterceptor() {
		super(true);
	}

	private ThreadState currentState() {
		return stateHolder.get();
	}

	/**
	 * Opens a described span only when async tracing is on, the probe is active and a message
	 * exists; otherwise it still calls enter so the depth stays paired with the later exits.
	 */
	public void onReceive(DestinationExtractor destinationExtractor, Object message) {
		ThreadState state = currentState();
		if (traceAsync && contextImpl.isActive() && message != null) {
			openSpan(state, describeMessage(message, destinationExtractor));
		} else {
			state.enter();
		}
	}

	/**
	 * Passes a null description, so the span keeps the one set when it was opened.
	 */
	public void onReceiveStart() {
		ThreadState state = currentState();
		finishSpan(state, null, TYPE_ASYNC);
	}

	public void onReceiveEnd() {
		currentState().exitSpan();
	}

	/**
	 * Opens a span with no description; onSend supplies it once the message is known.
	 */
	public void onSendStart() {
		ThreadState state = currentState();
		if (traceSync && contextImpl.isActive()) {
			openSpan(state, (String) null);
		} else {
			state.enter();
		}
	}

	public void onSend(Object message, DestinationExtractor destinationExtractor) {
		ThreadState state = currentState();
		finishSpan(state, describeMessage(message, destinationExtractor), TYPE_SYNC);
	}

	public void onSendEnd() {
		currentState().exitSpan();
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor builder = ProbeDescriptor.create("JMS")//$NON-NLS-1$
				.setHotspot(true).setCached(true).setLegacy(true);
		// Index values TYPE_SYNC 0 and TYPE_ASYNC 1 line up with the key order SYNC_LABEL,
		// ASYNC_LABEL on the next line.
		builder.addIndexedCounter(GROUP_NAME, new int[] { TYPE_SYNC, TYPE_ASYNC }, "ms", true);//$NON-NLS-1$
		builder.addKeys(new String[] { SYNC_LABEL, ASYNC_LABEL });
		return builder;
	}

	/**
	 * enter returns false while a span is already open, so nested calls only deepen and the outer
	 * span stays.
	 */
	private void openSpan(ThreadState state, String description) {
		if (state.enter()) {
			JmsSpan jmsSpan = new JmsSpan(contextImpl, description);
			ProbeRegistry.exitSite(contextImpl, jmsSpan);
			state.setSpan(jmsSpan);
		}
	}

	/**
	 * Nothing is recorded unless exitSpan returns the span, which happens when the depth falls
	 * below the level where it was opened. The node is then recorded once as is and once with
	 * messageType as its kind, both with this thread's clock.
	 */
	private void finishSpan(ThreadState state, String messageDescription, int messageType) {
		MetricsNode jmsSpan = state.exitSpan();
		if (jmsSpan != null) {
			if (messageDescription != null) {
				jmsSpan.setPayloadByName(contextImpl, messageDescription);
			}
			jmsSpan.setAttachedValue(contextImpl);
			contextImpl.recordNode(state.clock, jmsSpan);
			contextImpl.record(state.clock, contextImpl.recordNodeWithKind(state.clock, jmsSpan, messageType, null));
		}
	}

	private String describeMessage(Object message, DestinationExtractor destinationExtractor) {
		StringBuilder messageBuilder = new StringBuilder();
		if (message == null) {
			messageBuilder.append("null message"); //$NON-NLS-1$
		} else {
			try {
				Object destination;
				String destinationName = null;
				if (destinationResolver != null) {
					try {
						destinationName = destinationResolver.describeValue(GlobalContextStore.getInstance(), message);
					} catch (Throwable t) {
						// Ignore
					}
				}
				if (destinationName != null) {
					messageBuilder.append(destinationName);
				} else {
					try {
						destination = destinationExtractor.extractJmsDestination(message);
						messageBuilder.append("Destination: ");//$NON-NLS-1$
						messageBuilder.append(destination);
					} catch (Throwable t) {
						// Ignore
					}
				}
			} catch (Exception e) {
				messageBuilder.append("invalid message"); //$NON-NLS-1$
			}
		}
		return messageBuilder.toString();
	}

	@Override
	public void setConfiguration(ClassNames configuration, ProbeState context, boolean enabled) {
		super.setConfiguration(configuration, context, enabled);
		// Other configuration types leave the previous resolver and flags as they were.
		if (configuration instanceof JmsConfiguration) {
			JmsConfiguration config = (JmsConfiguration) configuration;
			destinationResolver = config.getDestinationResolver();
			traceSync = config.isTraceSync();
			traceAsync = config.isTraceAsync();
		}
	}

	public static interface DestinationExtractor {
		Object extractJmsDestination(Object message);
	}

	private static class JmsSpan extends MetricsNode {
		public JmsSpan(ProbeContext threadContext, String description) {
			super(threadContext, description);
		}

		@Override
		public int getTypeCode() {
			return -2;
		}
	}

	static class ThreadState {
		/**
		 * Taken when the thread's state is first created and reused for every record call on that
		 * thread.
		 */
		public final ProbeBackend clock = ProviderRegistry.getCurrent();
		private MetricsNode span;
		/**
		 * savedDepth is the depth at which the open span was set, and 0 while none is open.
		 */
		private int depth;
		private int savedDepth;

		public ThreadState() {
		}

		/**
		 * Always counts the entry; returns true only when no span is open, telling the caller it
		 * may open one.
		 */
		public boolean enter() {
			depth++;
			return span == null;
		}

		public void setSpan(MetricsNode span) {
			this.span = span;
			savedDepth = depth;
		}

		/**
		 * Example: an outer enter makes depth 1 and setSpan saves 1; a nested enter makes 2 and
		 * returns false; the nested exit drops to 1 and returns null; the outer exit drops to 0,
		 * below 1, and returns and clears the span. At depth 0 it returns null without going
		 * negative.
		 */
		public MetricsNode exitSpan() {
			if (depth > 0) {
				depth--;
				if (depth < savedDepth) {
					MetricsNode result = span;
					span = null;
					savedDepth = 0;
					return result;
				}
			}
			return null;
		}
	}
}
