/*
 * Holds the RMI probe's three settings, a split mode and switches for recording client and server
 * calls, and moves them between carriers. readScripts loads them from a ConfigNode after the
 * superclass has read its own part, start pulls them as strings from a settings object, and stop
 * writes them back under the same names. Each read falls back to the field's current value. equals
 * and hashCode cover just these three fields.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.probe3.ConfigurableProbe;

import java.io.IOException;

/**
 * Configuration for the RMI probe.
 * 
 */
public class RmiConfig extends ConfigurableProbe {
	/** Attribute names. */
	private static final String SPLIT_ATTR = "split";
	private static final String RECORD_CLIENT_ATTR = "recordClient";
	private static final String RECORD_SERVER_ATTR = "recordServer";

	/** Possible operation modes. */
	public final static int MODE_CLIENT = 0;
	public final static int MODE_SERVER = 1;
	public final static int MODE_BOTH = 2;
	
	/** What should be split. */
	private int split = 1;
	/** Whether to record outgoing RMI calls. */
	private boolean recordClient = true;
	/** Whether to record incoming RMI connections. */
	private boolean recordServer = true;

	/**
	 * @return the split
	 */
	public int getSplit() {
		return split;
	}

	/**
	 * @param split the split to set
	 */
	public void setSplit(int split) {
		this.split = split;
	}

	/**
	 * @return the recordClient
	 */
	public boolean isRecordClient() {
		return recordClient;
	}

	/**
	 * @param recordClient the recordClient to set
	 */
	public void setRecordClient(boolean recordClient) {
		this.recordClient = recordClient;
	}

	/**
	 * @return the recordServer
	 */
	public boolean isRecordServer() {
		return recordServer;
	}

	/**
	 * @param recordServer the recordServer to set
	 */
	public void setRecordServer(boolean recordServer) {
		this.recordServer = recordServer;
	}

	@Override
	public void readScripts(ConfigNode root) throws IOException {
		super.readScripts(root);
		// Each getter gets the current value as its default, so an attribute missing from the node
		// leaves the field as the constructor or an earlier load set it.
		split = root.getInt(SPLIT_ATTR, split);
		recordClient = root.getBoolean(RECORD_CLIENT_ATTR, recordClient);
		recordServer = root.getBoolean(RECORD_SERVER_ATTR, recordServer);
	}

	@Override
	public void start(Object settings) {
		// Integer.parseInt throws NumberFormatException when the stored split text is not a
		// decimal integer; Boolean.valueOf below gives true only for "true" in any case and false
		// for anything else.
		split = Integer.parseInt(getAttributeValue(settings, SPLIT_ATTR, String.valueOf(split)));
		recordClient = Boolean.valueOf(getAttributeValue(settings, RECORD_CLIENT_ATTR, String.valueOf(recordClient)));
		recordServer = Boolean.valueOf(getAttributeValue(settings, RECORD_SERVER_ATTR, String.valueOf(recordServer)));
	}

	@Override
	public void stop(Object settings) {
		// Uses the same three attribute names that start reads, so stop followed by start on one
		// settings object restores these values.
		setAttributeValue(settings, SPLIT_ATTR, String.valueOf(split));
		setAttributeValue(settings, RECORD_CLIENT_ATTR, String.valueOf(recordClient));
		setAttributeValue(settings, RECORD_SERVER_ATTR, String.valueOf(recordServer));
	}
	
	@Override
	public boolean equals(Object aThat) {
		if (this == aThat) return true;
		if (!(aThat instanceof RmiConfig)) return false;
		RmiConfig that = (RmiConfig)aThat;
		if (this.recordClient != that.recordClient) return false;
		if (this.recordServer != that.recordServer) return false;
		if (this.split != that.split) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Example: split 1, recordClient true, recordServer false gives 1*31+1 = 32, then 32*31+0
		// = 992.
		int result = split;
		result = 31 * result + (recordClient ? 1 : 0);
		result = 31 * result + (recordServer ? 1 : 0);
		return result;
	}
}
