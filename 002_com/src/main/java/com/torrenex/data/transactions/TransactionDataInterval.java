package com.torrenex.data.transactions;

/**
 * The granules in which transaction data is stored, each with one table per data type; a cursor's window
 * is made of whole granules.
 */
public enum TransactionDataInterval {
	MINUTE(60000L);

	private final long millis;

	private TransactionDataInterval(long millis) {
		this.millis = millis;
	}

	/**
	 * The granule that holds the data of the interval's windows, the newest one included.
	 */
	public static TransactionDataInterval getInterval(TransactionTreeInterval interval, boolean latest) {
		return MINUTE;
	}

	public String getTableName(TransactionDataType type) {
		return type.name().toLowerCase() + "_" + name().toLowerCase();
	}

	public long getMillis() {
		return millis;
	}

	public long getFloorStartTime(long time) {
		return time - Math.floorMod(time, millis);
	}

	public boolean isSameLength(TransactionTreeInterval interval) {
		return interval.getTimeExtent() == millis;
	}
}
