package com.torrenex.data.dashboard;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.util.Comparables;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the data for a single alert.
 */
public class Alert implements Serializable, Comparable<Alert> {

	/** The group VM of this alert */
	private VM groupVm;

	/** Time when this alert occurred */
	private long time;

	/** Category */
	private LogCategory category;

	/** Description of the alert */
	private String description;

	/** The last VM of this alert */
	private VM lastVm;


	/**
	 * Constructor, only property setter
	 */
	public Alert(VM groupVm, long time, LogCategory category, String description, VM lastVm) {
		this.groupVm = groupVm;
		this.time = time;
		this.category = category;
		this.description = description;
		this.lastVm = lastVm;
	}


	public VM getGroupVm() {
		return groupVm;
	}


	public VM getLastVM() {
		return lastVm;
	}


	public long getTime() {
		return time;
	}


	/**
	 * Time is the primary sort key. Changing it while the alert is in a sorted collection leaves
	 * that collection out of order.
	 */
	public void setTime(long time) {
		this.time = time;
	}


	public LogCategory getCategory() {
		return category;
	}


	public String getDescription() {
		return description;
	}


	@Override
	public String toString() {
		return "Alert{" +
			 "time=" + time +
			 ", category=" + category +
			 ", description='" + description + '\'' +
			 ", lastVM=" + lastVm +
			 '}';
	}


	/**
	 * Orders alerts by time, then by category, group VM, description and last VM.
	 *
	 * @param o the object to be compared.
	 */
	@Override
	public int compareTo(@NotNull Alert o) {
		// Time is the primary key, so sorted alerts run oldest first. The other fields break ties,
		// so alerts that differ in any field do not compare as 0.
		int result = Long.compare(this.time, o.time);
		if (result == 0) {
			result = Comparables.compare(category, o.category);
			if (result == 0) {
				result = Comparables.compare(groupVm, o.groupVm);
				if (result == 0) {
					result = Comparables.compare(description, o.description);
					if (result == 0) {
						result = Comparables.compare(lastVm, o.lastVm);
					}
				}
			}
		}
		return result;
	}
}
