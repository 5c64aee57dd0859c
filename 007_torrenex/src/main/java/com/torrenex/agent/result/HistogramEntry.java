package com.torrenex.agent.result;

/**
 * One row of a class histogram: a class with the number and size of its instances.
 */
public class HistogramEntry {

	private String className;
	private long instances;
	private long bytes;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getInstances() {
		return instances;
	}

	public void setInstances(long instances) {
		this.instances = instances;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	/**
	 * A row that named a class; the total line at the end of a histogram names none.
	 */
	public boolean isValid() {
		return className != null;
	}
}
