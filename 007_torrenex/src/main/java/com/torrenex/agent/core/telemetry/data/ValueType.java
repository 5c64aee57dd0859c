package com.torrenex.agent.core.telemetry.data;

public enum ValueType {
	NUMERIC, TEXT, BOOLEAN
}
