package com.torrenex.agent.base.api.probe.label;

import com.torrenex.agent.base.label.LabelledValue;

/**
 * What the handler methods of a custom probe do with the payload of the current call: name it,
 * attach a control object to it, restart its timing.
 */
public interface PayloadControl {

	void openControlObject(Object controlObject, String name);

	void closeControlObject(Object controlObject);

	boolean isRecording();

	void restartTiming();

	void restartTimingAndLocation();

	LabelledValue createPayload(String payload, Object controlObject, Enum<?> eventType);

	LabelledValue createPayloadWithDeferredName(Object controlObject, Enum<?> eventType);

	LabelledValue getOuterPayload();
}
