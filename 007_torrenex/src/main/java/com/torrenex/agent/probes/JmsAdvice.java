/*
 * Times JMS message receipt by hooking MessageListener.onMessage and the three MessageConsumer
 * receive variants, recording each call as a JmsEntry in the series SYNCHRONOUS or ASYNCHRONOUS.
 * Each start handler pushes an entry into the shared EntryStack and the matching completion
 * handler clears it and ends it, so a start must come before its finish. The listener path names
 * the entry from the incoming message at start, while the consumer path names it at finish from
 * the returned message. Error handlers clear the frame without recording, and configure copies the
 * two enable flags and the optional resolver script from a JmsConfig.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ProbeNode;
import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.state.EntryStack;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.util.Script;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class JmsAdvice extends AbstractInterceptor {

	private static final String messageListenerClass = "javax.jms.MessageListener";
	private static final String messageConsumerClass = "javax.jms.MessageConsumer";

	public static final int SYNCHRONOUS = 0;
	public static final int ASYNCHRONOUS = 1;

	@Override
	public InterceptionMethod[] openScope() {
		int flags = 8224;
		// One hook covers the listener callback and passes argument index 0; the three consumer
		// hooks share the handler name receive, so blocking, timed and non-blocking receives all
		// land in the synchronous series.
		return new InterceptionMethod[] {

				new BytecodeHook(messageListenerClass, "onMessage", "(Ljavax/jms/Message;)V", flags).withMethod("onMessage").withArgs(new int[] { 0 }),
				new BytecodeHook(messageConsumerClass, "receive", "()Ljavax/jms/Message;", flags).withMethod("receive"),
				new BytecodeHook(messageConsumerClass, "receive", "(J)Ljavax/jms/Message;", flags).withMethod("receive"),
				new BytecodeHook(messageConsumerClass, "receiveNoWait", "()Ljavax/jms/Message;", flags).withMethod("receive") };
	}

	/**
	 * arg1 is the received message; the entry is named from it right away because no return value
	 * follows on this path.
	 */
	public void onMessage(Class type, Object arg0, Object arg1) {
		if (asynchronousEnabled && engine.isActive() && arg1 != null && engine.accepts(type, messageListenerClass)) {
			pushRecord(describeMessage(arg1));
		} else {
			// The frame is still entered without an entry being set, so the paired clear in
			// onReceive finds nothing to record.
			threadState.get().enter();
		}
	}

	public void onReceive(Class type) {
		// The name is left null so the name set in onMessage is kept.
		finishRecord(null, JmsAdvice.ASYNCHRONOUS);
	}

	public void onMessageError(Throwable error, Class type) {
		// Drops the pending entry without ending it, so a failed call adds no sample.
		threadState.clear();
	}

	public void onReceiveCall(Class type, Object arg0) {
		if (synchronousEnabled && engine.isActive() && engine.accepts(type, messageConsumerClass)) {
			// The name is unknown until receive returns, so the entry starts unnamed and
			// onReceiveValue fills it in.
			pushRecord((String) null);
		} else {
			threadState.get().enter();
		}
	}

	public void onReceiveValue(Object jmsMessage, Class type) {
		// jmsMessage may be null, for example from receiveNoWait with nothing queued, and then the
		// entry is named "null message".
		finishRecord(describeMessage(jmsMessage), JmsAdvice.SYNCHRONOUS);
	}

	public void onReceiveError(Throwable error, Class type) {
		threadState.clear();
	}

	@Override
	public MetricBuilder getConfig() {
		ChartDescriptor chart = (ChartDescriptor) MetricBuilder.create("JMS").setExpanded(true).setNormalized(true).setVisible(true);
		// Series ids 0 and 1 are the kind values that finishRecord passes to enterAt, and the two
		// series names follow the same order.
		chart.addHistogram("Messages", new int[] { SYNCHRONOUS, ASYNCHRONOUS }, "ms", true);
		chart.setSeriesNames(new String[] { "Synchronous message", "Asynchronous message" });
		return chart;
	}

	private void pushRecord(String name) {
		EntryStack.EntryFrame frame = threadState.get();
		// The entry is created and stored only when enter() returns true; otherwise the frame
		// keeps no entry and the later finish records nothing.
		if (frame.enter()) {
			BaseEntry entry = new JmsEntry(engine, name);
			ProbeControl.exitEvent(engine, entry);
			frame.setEntry(entry);
		}
	}

	private void finishRecord(String name, int kind) {
		BaseEntry entry = threadState.clear();
		if (entry != null) {
			// A null name keeps the name given at push time.
			if (name != null) {
				entry.setName(engine, name);
			}
			entry.bind(engine);
			engine.endNode((ProbeNode) entry);
			// The entry itself ends first, then a node at the kind label is entered under it and
			// ended at once.
			engine.endNode((ProbeNode) engine.enterAt(entry, kind, null));
		}
	}

	/**
	 * Returns "null message" for null, else the resolver script's result, else "Destination: "
	 * followed by the reflected getJMSDestination() value; if the resolver returns "orders", the
	 * name is just "orders".
	 */
	private String describeMessage(final Object message) {
		StringBuilder bf = new StringBuilder();
		if (message == null) {
			bf.append("null message");
		} else {
			try {
				String result = null;
				// Any Throwable from the script is swallowed, and a null result also leads to the
				// destination lookup.
				if (messageResolver != null) {
					try {
						result = (String) messageResolver.execute(new Object[] { message });
					} catch (Throwable t) {
						// a failing resolver falls back to the destination
					}
				}
				if (result != null) {
					bf.append(result);
				} else {
					try {
						// getJMSDestination is found as a public method of the runtime class and
						// called reflectively inside a privileged block, so the message type need
						// not be known at compile time.
						Object dest = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
							@Override
							public Object run() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
								Method m = message.getClass().getMethod("getJMSDestination", EMPTY_CLASSES);
								m.setAccessible(true);
								return m.invoke(message, EMPTY_ARGS);
							}
						});
						bf.append("Destination: ");
						bf.append(dest);
					} catch (Throwable t) {
						// A failed lookup leaves the name empty instead of breaking the host call.
						bf.append("");
					}
				}
			} catch (Exception e) {
				bf.append("invalid message");
			}
		}
		return bf.toString();
	}

	/**
	 * Both flags default to true and change only in configure when a JmsConfig is given.
	 */
	private boolean synchronousEnabled = true;

	private boolean asynchronousEnabled = true;

	private Script messageResolver;

	/**
	 * Holds the frame that links a start handler to its completion handler.
	 */
	private EntryStack threadState = new EntryStack();

	private static class JmsEntry extends BaseEntry {

		public JmsEntry(CalleeProbe probe, String jmsMessage) {
			super(probe, jmsMessage);
		}

		// kind id of JMS entries
		@Override
		public int getProbeId() {
			return -2;
		}
	}

	@Override
	public void configure(ConfigurableProbe config, ProbeState context, boolean verify) {
		super.configure(config, context, verify);
		// A config of any other type leaves the current flags and resolver unchanged.
		if (config instanceof JmsConfig) {
			JmsConfig jmsConfig = (JmsConfig) config;
			messageResolver = jmsConfig.getResolver();
			synchronousEnabled = jmsConfig.isSynchronous();
			asynchronousEnabled = jmsConfig.isAsynchronous();
		}
	}
}
