package com.torrenex.data.transactions;

/**
 * The length of the time window that a cursor shows; windows are aligned to multiples of it.
 */
public enum TransactionTreeInterval {
	MINUTE(60000L), TEN_MINUTE(600000L);

	private final long timeExtent;

	private TransactionTreeInterval(long timeExtent) {
		this.timeExtent = timeExtent;
	}

	public long getTimeExtent() {
		return timeExtent;
	}

	/**
	 * The start of the window that holds the time.
	 */
	public long getFloorStartTime(long time) {
		return time - Math.floorMod(time, timeExtent);
	}

	public long getNextStartTime(long time) {
		return getFloorStartTime(time) + timeExtent;
	}

	public long getPreviousStartTime(long time) {
		return getFloorStartTime(time) - timeExtent;
	}
}
