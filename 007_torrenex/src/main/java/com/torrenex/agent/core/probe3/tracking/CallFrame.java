package com.torrenex.agent.core.probe3.tracking;

import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe3.telemetry.TrackedValue;
import com.torrenex.agent.probe2.Arguments;

/**
 * An event of a probe in a call: kind 1 enters and kind 2 exits the tracked value it belongs to, kinds from
 * 10 on are the probe's own event types (10 plus the type). It carries the arguments the probe records.
 */
public class CallFrame extends Tracker {

	private TrackedValue entry;

	public CallFrame(int kind) {
		super(kind);
	}

	public TrackedValue getEntry() {
		return entry;
	}

	public TrackedValue getValueData() {
		return entry;
	}

	public void setValueData(TrackedValue entry) {
		this.entry = entry;
	}

	public CallFrame setParent(BaseEntry parent) {
		attach(parent);
		return this;
	}

	public Arguments open(CalleeProbe probe, String payload) {
		setName(probe, payload);
		return this;
	}

	public Arguments openWithValue(CalleeProbe probe, Object value) {
		setName(probe, value == null ? null : value.toString());
		setValue(value);
		return this;
	}

	/**
	 * The amount an event stands for, such as bytes read: its count.
	 */
	public int getAmount() {
		return getCount();
	}

	public long getDuration() {
		return getTiming(DURATION);
	}

	/**
	 * The recorded values, or 1 for a frame of a tracked value without values, 0 for an empty frame.
	 */
	@Override
	public int count() {
		return super.count() > 0 ? super.count() : entry != null ? 1 : 0;
	}
}
