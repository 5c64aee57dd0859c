package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * Values over time: the time stamps, and below the root node the data series with one value per time stamp.
 */
public class TelemetryData implements Serializable {

	private long[] timestamps;
	private TelemetryNode rootNode;

	public long[] getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(long[] timestamps) {
		this.timestamps = timestamps;
	}

	public TelemetryNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(TelemetryNode rootNode) {
		this.rootNode = rootNode;
	}
}
