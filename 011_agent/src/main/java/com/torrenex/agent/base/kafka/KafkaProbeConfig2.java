/*
 * Kafka probe configuration whose script interface is ModelExchange, which KafkaPayload
 * implements.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.probe.ModelExchange;

public class KafkaProbeConfig2 extends AbstractKafkaProbeConfig {

	@Override
	protected Class<?> getScriptInterface() {
		return ModelExchange.class;
	}
	
}
