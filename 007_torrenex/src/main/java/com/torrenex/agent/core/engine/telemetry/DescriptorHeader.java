package com.torrenex.agent.core.engine.telemetry;

import com.torrenex.agent.telemetry.model.ChartDescriptor;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header of a recorder's data: whether its entries are of the extended (sorted) form, which ReadSettings
 * reads back.
 */
public class DescriptorHeader {

	public static void writeHeader(ChartDescriptor config, DataOutputStream out) throws IOException {
		out.writeBoolean(config != null && config.isSorted());
	}
}
