package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A telemetry as a chart: its description, unit and scale, and its data series, one value per
 * time stamp of the telemetry data.
 */
public class TelemetryNode implements Serializable {

	/**
	 * A data series; its values are stored unscaled.
	 */
	public class Data implements Serializable {
		private final String description;
		private final String id;
		private final long[] values;

		private Data(String description, String id, long[] values) {
			this.description = description;
			this.id = id;
			this.values = values;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * The values divided by ten to the power of the node's scale. The list is backed by an
		 * array, so an index past its end throws ArrayIndexOutOfBoundsException.
		 */
		public List<BigDecimal> getPlainScaledData() {
			BigDecimal[] scaled = new BigDecimal[values.length];
			for (int i = 0; i < values.length; i++) {
				scaled[i] = BigDecimal.valueOf(values[i], telemetryScale);
			}
			return Arrays.asList(scaled);
		}
	}

	private final String description;
	private final boolean stacked;
	private TelemetryUnit telemetryUnit;
	private int telemetryScale;
	private final List<Data> data = new ArrayList<Data>();

	public TelemetryNode(String description, boolean stacked) {
		this.description = description;
		this.stacked = stacked;
	}

	public String getDescription() {
		return description;
	}

	public TelemetryUnit getTelemetryUnit() {
		return telemetryUnit;
	}

	public void setTelemetryUnit(TelemetryUnit telemetryUnit, int telemetryScale) {
		this.telemetryUnit = telemetryUnit;
		this.telemetryScale = telemetryScale;
	}

	public void addData(String description, String id, long[] values) {
		data.add(new Data(description, id, values));
	}

	public List<Data> getData() {
		return data;
	}
}
