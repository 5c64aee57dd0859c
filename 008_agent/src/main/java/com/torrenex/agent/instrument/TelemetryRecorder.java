/*
 * Accumulates per-channel counters, sums and averages from probe events for an intercepted target,
 * hands them to callers on demand, and passes payloads to a transaction recorder. Two flags gate
 * the work. The first is recording, set in the constructor for certain interceptor types or
 * through setRecording2. The second is recordingEnabled, which also lets payloads through and
 * makes shouldRecord follow the recorder's own state. handleEvent adds to the atomic arrays and
 * fillChannels reads and zeroes them, so each fill reports only what arrived since the previous
 * one. enter and resume stamp a start time that finishTiming turns into elapsed microseconds.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentErrors;
import com.torrenex.agent.base.AgentService;
import com.torrenex.agent.base.probe.CallRecorder;
import com.torrenex.agent.base.probe.RecordingControl;
import com.torrenex.agent.base.probe.TelemetrySource;
import com.torrenex.agent.base.probe.event.ProbeEvent;
import com.torrenex.agent.base.probe.handler.InvocationContext;
import com.torrenex.agent.base.probe.handler.ProbeHandler;
import com.torrenex.agent.base.probe.impl.CassandraInterceptor;
import com.torrenex.agent.base.probe.interceptor.DirectInterceptor;
import com.torrenex.agent.base.probe.interceptor.bridge.BridgeInterceptor;
import com.torrenex.agent.base.probe.interceptor.data.DataInterceptor;
import com.torrenex.agent.base.probe.interceptor.settings.Settings;
import com.torrenex.agent.base.probe.meta.MetaDataBuilder;
import com.torrenex.agent.base.probe.meta.ProbeProperty;
import com.torrenex.agent.base.probe.meta.ProbeState;
import com.torrenex.agent.base.probe.payload.Payload;
import com.torrenex.agent.base.spi.probe.model.Interceptor;
import com.torrenex.agent.base.util.logging.LogCategory;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.recorder.TransactionRecorder;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class TelemetryRecorder extends ProbeHandler {

	/**
	 * Main gate: when true, events are counted and payloads are forwarded whatever state the
	 * recorder is in.
	 */
	private boolean recording;

	// Second flag that lets payloads through when the current recorder is recording.
	private boolean recordingEnabled;
	/**
	 * Set only when the metadata declares telemetry and at least one channel, which is also the
	 * only case in which the three counter arrays are allocated, so every reader checks it before
	 * touching them.
	 */
	private boolean telemetryEnabled = false;

	/**
	 * Shared listener whose callbacks do nothing, so call notifications sent through
	 * getCallRecorder are dropped.
	 */
	private static final CallRecorder noopListener = new CallRecorder() {
		@Override
		public void onMethodCall(Class methodClass, String name, int opCode) {

		}

		@Override
		public void onClassCall(Class target, int opCode) {

		}

		@Override
		public void onMethodReturn(Class methodClass2, String name, int opCode) {

		}

	};

	/**
	 * The one state object returned by both resolve methods, so neither of them allocates per
	 * call.
	 */
	private ProbeState defaultResult = new ProbeState(0, null, 0, 0);

	/**
	 * Raw values the target writes on each fillChannels call. Allocated only when the metadata
	 * declares telemetry values and the target is a TelemetrySource or TelemetryCollector, and
	 * null otherwise.
	 */
	private long[] telemetryValues;
	/**
	 * Indexed by channel number. Kinds 3 and 5 increment it, and kind 5 later divides its duration
	 * sum by it.
	 */
	private AtomicLongArray hitCounts;
	private AtomicLongArray byteSums;
	private AtomicLongArray durationSums;

	public TelemetryRecorder(Interceptor target, MetaDataBuilder metaDataBuilder, int arraySize,
			InvocationContext context) {
		super(target, metaDataBuilder, context);
		// Only these interceptor types start out recording. The cast below requires each of them
		// to implement RecordingControl.
		if ((target instanceof DirectInterceptor) || (target instanceof DataInterceptor) ||
				(target instanceof BridgeInterceptor) || (target instanceof CassandraInterceptor)
				|| (target instanceof Settings)) {
			recording = true;
			recordingEnabled = true;
			((RecordingControl) target).setRecording(true, false, false);
		}
		// All three arrays are sized by channel count, so every property channel used later must
		// be below getChannelCount().
		if (metaDataBuilder != null && metaDataBuilder.hasTelemetry() && metaDataBuilder.getChannelCount() > 0) {
			if (metaDataBuilder.getTelemetryCount() > 0
					&& ((target instanceof TelemetrySource) || (target instanceof TelemetryCollector))) {
				telemetryValues = new long[metaDataBuilder.getTelemetryCount()];
			}
			hitCounts = new AtomicLongArray(metaDataBuilder.getChannelCount());
			durationSums = new AtomicLongArray(metaDataBuilder.getChannelCount());
			byteSums = new AtomicLongArray(metaDataBuilder.getChannelCount());
			telemetryEnabled = true;
		}
	}

	/**
	 * Adds one event to the accumulators of each property attached to its channel. Property sets
	 * are offset by 10, so an event on channel 12 reads property set 2.
	 */
	@Override
	public void handleEvent(ProbeEvent payload, int state) {
		if (telemetryEnabled && recording) {
			int channelIndex = payload.getChannel();

			// channel indexes below 10 carry no properties
			if (channelIndex >= 10 && metaData != null) {
				ProbeProperty[] props = metaData.getChannelProperties(channelIndex - 10);
				if (props != null) {
					for (ProbeProperty prop : props) {
						// kind 3 counts events, 4 sums a value, 5 averages a value per event
						if (prop.getKind() == 3) {
							hitCounts.incrementAndGet(prop.getChannel());
						}
						else if (prop.getKind() == 4) {
							byteSums.addAndGet(prop.getChannel(), payload.getBytes());
						}
						else if (prop.getKind() == 5) {
							// Kind 5 keeps both a hit and the duration so fillChannels can divide
							// them; events of 20, 30 and 40 sum to 90 over 3 hits.
							hitCounts.incrementAndGet(prop.getChannel());
							durationSums.addAndGet(prop.getChannel(), payload.getDuration());
						}
					}
				}
			}
		}
	}

	/**
	 * Writes one value per property with a non-negative channel into channels at that index. It
	 * first has the target refresh telemetryValues, and data goes only to a TelemetryCollector.
	 */
	public void fillChannels(long[] channels, long[] data) {
		if (telemetryEnabled && recording) {
			if (telemetryValues != null) {
				if (target instanceof TelemetryCollector) {
					((TelemetryCollector) target).collect(data, telemetryValues);
				}
				else {
					((TelemetrySource) target).fillTelemetryData(context, telemetryValues);
				}
			}
			// Kind 1 properties consume telemetryValues in list order, so the second kind 1
			// property reads the second value.
			int prop = 0;
			List<ProbeProperty> props = metaDataBuilder.getProperties();
			for (int i = 0; i < props.size(); i++) {
				ProbeProperty p = props.get(i);
				if (p.getChannel() > -1) {
					switch (p.getKind()) {
					case 1:
						channels[p.getChannel()] = telemetryValues[prop++];
						break;
					case 2:
						// Kind 2 reports Long.MIN_VALUE, the same value an average with no events
						// reports below.
						channels[p.getChannel()] = Long.MIN_VALUE;
						break;
					case 3:
						// getAndSet reads and zeroes in one atomic step, so an event arriving
						// between the read and the reset is not lost.
						channels[p.getChannel()] = hitCounts.getAndSet(p.getChannel(), 0);
						break;
					case 4:
						channels[p.getChannel()] = byteSums.getAndSet(p.getChannel(), 0);
						break;
					case 5:
						// Both accumulators are reset even with zero hits, and in that case
						// Long.MIN_VALUE is written instead of dividing by zero. The division
						// truncates: 100 over 3 hits reports 33.
						long hits = hitCounts.getAndSet(p.getChannel(), 0);
						long duration = durationSums.getAndSet(p.getChannel(), 0);
						if (hits > 0) {
							channels[p.getChannel()] = duration / hits;
						}
						else {
							channels[p.getChannel()] = Long.MIN_VALUE;
						}
						break;

					default:
						// Unknown kinds report 0.
						channels[p.getChannel()] = 0;
						break;
					}
				}
			}
		}
	}

	@Override
	public void submit(AgentService service, Payload payload) {
		recordPayload(service, payload, null, null);
	}

	public void recordCall(AgentService service, Payload payload, TransactionRecorder.Filter filter) {
		recordPayload(service, payload, null, filter);
	}

	/**
	 * Read once at class load, so payload logging does not follow later log-level changes. ID
	 * exists only when logging is on.
	 */
	private static final boolean logProbes = Log.isEnabled(
			LogCategory.PROBES, 20);
	private static final AtomicLong ID = logProbes
			? new AtomicLong()
			: null;

	/**
	 * Passes the payload to the resolved recorder when either flag is set, and passes both flags
	 * along so the recorder can make its own choice. role and filter may be null.
	 */
	public void recordPayload(AgentService service, Payload payload, String role, TransactionRecorder.Filter filter) {
		if (logProbes) {
			long probeID = ID.incrementAndGet();
			Log.log(LogCategory.PROBES, 20, true,
					(Object) ("PAYLOAD " + probeID + ": " + payload.getDescription() + " [" + role + "], " + recording));
		}

		if ((recording) || recordingEnabled) {
			TransactionRecorder recorder = resolveRecorder(service);
			recorder.record(payload, recording, recordingEnabled, role, filter);
		}
	}

	@Override
	public ProbeState resolveState(AgentService service,
			Object argument, boolean recordingEnabled,
			boolean withEnter, boolean notify) {
		return defaultResult;
	}

	/**
	 * Falls back to the agent's current recorder when no service is given.
	 */
	private TransactionRecorder resolveRecorder(AgentService service) {
		return (service != null) ? (TransactionRecorder) service : Agent.getInstance().getCurrentRecorder();
	}

	@Override
	public ProbeState resolveNoopState(Object target, Object method,
			boolean waitTillEnd, boolean notify) {
		return defaultResult;
	}

	@Override
	public boolean isActive() {
		return shouldRecord(Agent.getInstance().getCurrentRecorder());
	}

	/**
	 * recording alone is enough. With only recordingEnabled the result follows the recorder:
	 * recording false, recordingEnabled true and an idle recorder give false.
	 */
	public boolean shouldRecord(TransactionRecorder recorder) {
		return (recording) || (recordingEnabled && recorder.isRecording());
	}

	@Override
	public boolean isAsync() {
		return false;
	}

	@Override
	public boolean isNested() {
		return false;
	}

	@Override
	public AgentService getCurrentService() {
		return Agent.getInstance().getCurrentRecorder();
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public boolean isFiltered() {
		return false;
	}

	@Override
	public void skip(AgentService service, Payload payload) {
	}

	@Override
	public void release(Object obj) {

	}

	@Override
	public CallRecorder getCallRecorder() {
		return noopListener;
	}

	@Override
	public void rethrow(Throwable origCause) throws Throwable {
		AgentErrors.rethrow(origCause);
	}

	@Override
	public Object convertResult(Object r) {
		return r;
	}

	/**
	 * Turns the nanosecond difference from markStart into microseconds by dividing by 1000, so
	 * 2,500,000 ns becomes 2500.
	 */
	@Override
	public void finishTiming(Payload payload) {
		payload.setTime((System.nanoTime() - payload.getStartTime()) / 1000);
	}

	/**
	 * Stores the same nanoTime as both time and start time. finishTiming later overwrites time
	 * with the elapsed duration, and level is set to the maximum int.
	 */
	@Override
	public void markStart(Payload payload) {
		long startTimeNanos = System.nanoTime();
		payload.setTime(startTimeNanos);
		payload.setStartTime(startTimeNanos);
		payload.setLevel(Integer.MAX_VALUE);
	}

	/**
	 * Unlike recordPayload, this forwards whatever either flag says, and passes only recording to
	 * the recorder.
	 */
	public void recordExitCall(AgentService service, Payload payload, TransactionRecorder.Filter filter) {
		TransactionRecorder recorder = resolveRecorder(service);
		recorder.recordExit(payload, recording, filter);
	}

	/**
	 * Uses the agent's current recorder, because a null service makes resolveRecorder fall back to
	 * it.
	 */
	@Override
	public void exit(Payload payload) {
		recordExitCall(null, payload, null);
	}

	@Override
	public void enter(Payload payload) {
		markStart(payload);

	}

	@Override
	public void resume(Payload payload) {
		markStart(payload);
	}

	/**
	 * Changes only this handler's flag; the RecordingControl setting made on the target in the
	 * constructor stays as it was.
	 */
	public void setRecording2(boolean recording) {
		this.recording = recording;
	}

	public void setRecordingEnabled(boolean recordingEnabled) {
		this.recordingEnabled = recordingEnabled;
	}
}
