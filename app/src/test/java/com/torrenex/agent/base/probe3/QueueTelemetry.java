package com.torrenex.agent.base.probe3;

import com.torrenex.annotation.Telemetry;

/**
 * A custom probe as an application writes it: static methods that tell its telemetry values.
 */
public class QueueTelemetry {

	@Telemetry("Queue length")
	static int queueLength() {
		return 7;
	}

	@Telemetry("Load")
	static double load() {
		return 2.4;
	}
}
