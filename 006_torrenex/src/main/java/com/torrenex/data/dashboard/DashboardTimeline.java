package com.torrenex.data.dashboard;

import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The transaction counts of the dashboard over a range, a value per point, oldest first, with the alerts in the
 * range; made at the given time for the given number of points and unit.
 */
public class DashboardTimeline implements Serializable {

	private final long[] values;
	private final SparkLineRange range;
	private final int pointCount;
	private final FrequencyUnit unit;
	private final long time;
	private final List<Alert> alerts = new ArrayList<Alert>();

	public DashboardTimeline(long[] values, SparkLineRange range, int pointCount, FrequencyUnit unit, long time) {
		this.values = values;
		this.range = range;
		this.pointCount = pointCount;
		this.unit = unit;
		this.time = time;
	}

	public long[] getValues() {
		return values;
	}

	public SparkLineRange getRange() {
		return range;
	}

	/**
	 * Filled in place.
	 */
	public List<Alert> getAlerts() {
		return alerts;
	}
}
