/*
 * Two recording modes, each carrying a config label that fromLabel maps back; toString delegates
 * to EnumLabels instead of returning the label.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.EnumLabels;

public enum RecordingMode {

	PROBE_RECORDING("recording"), ALWAYS("always");

	/**
	 * Matching is exact and case-sensitive; null or unknown labels, e.g. "Always", yield _default.
	 */
	public static RecordingMode fromLabel(String _label, RecordingMode _default) {
		for (RecordingMode v : values()) {
			if (v.label.equals(_label)) {
				return v;
			}
		}
		return _default;
	}
	
	private final String label;

	private RecordingMode(String _label) {
		label = _label;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return EnumLabels.labelFor(this);
	}
	
}
