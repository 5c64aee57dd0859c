/*
 * Exposes one Kafka send to user scripts as a ModelExchange: bind stores two objects and a
 * KafkaAccessor, and each getter returns a stored object or asks the accessor about one, so
 * getStatus, for example, is the accessor's timestamp of the value. KafkaProbe2 reuses one
 * instance per thread, binding the message as key and the send metadata as value; bind must run
 * before any getter.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.probe.ModelExchange;

public class KafkaPayload implements ModelExchange {

	private Object key;
	private Object value;
	private KafkaAccessor accessor;
	
	public void bind(Object key, Object value, KafkaAccessor accessor) {
		this.key=key;
		this.value=value;
		this.accessor=accessor;					
	}
	
	@Override
	public Object getMetadata() {
		return key;
	}

	@Override
	public Object getTags() {
		return value;
	}

	@Override
	public String getModel() {
		return accessor.getRecordName(key);
	}

	@Override
	public int getRequestSize() {
		return accessor.getBatchSize(value);
	}

	@Override
	public byte[] getHeaderValue(String name) {
		return accessor.getPayloadBytes(key, name);
	}

	@Override
	public Object getRequestBody() {
		return accessor.getTopicObject(key);
	}

	@Override
	public Object getResponseBody() {
		return accessor.getHeaders(key);
	}

	@Override
	public int getStatus() {
		return accessor.getTimestampMillis(value);
	}

	@Override
	public int getRetries() {
		return accessor.getRecordType(value);
	}

}
