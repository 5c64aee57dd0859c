/*
 * Holds the state of one view over transaction data. That state covers whether data exists, start
 * time, interval, data type, VM, view mode, single and grouped flags, and a gap computed against
 * an earlier cursor. Subclasses call copyFrom to take over another cursor's data state, then add
 * their own filter data and mode. copy and clone give a shallow copy, so the interval and VM
 * objects are shared with the source.
 */
package com.torrenex.transactions.cursor;

import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.transactions.navigation.Direction;

public class BaseTransactionCursor implements TransactionCursor, Cloneable {

	/**
	 * SINGLE and GROUP are the call-site modes; NONE and MISSING are not.
	 */
	public static enum ViewMode {
		NONE(false), SINGLE(true), GROUP(true), MISSING(false);

		private final boolean callSiteMode;

		private ViewMode(boolean callSiteMode) {
			this.callSiteMode = callSiteMode;
		}

		public boolean isCallSiteMode() {
			return callSiteMode;
		}
	}

	private boolean dataAvailable = true;
	private boolean latest;
	private long startTime;
	private TransactionTreeInterval interval;
	private TransactionDataType dataType;
	private VM vm;
	private ViewMode mode = ViewMode.NONE;
	private boolean single;
	private boolean grouped;
	private long gap;

	/**
	 * Copies the data fields and the grouped flag but not single, mode or gap, so callers set the
	 * mode afterwards, as the subclass constructors do.
	 */
	protected void copyFrom(BaseTransactionCursor cursor) {
		this.dataAvailable = cursor.dataAvailable;
		this.latest = cursor.latest;
		this.startTime = cursor.startTime;
		this.interval = cursor.interval;
		this.dataType = cursor.dataType;
		this.vm = cursor.vm;
		this.grouped = cursor.grouped;
	}

	public BaseTransactionCursor copy() {
		try {
			return (BaseTransactionCursor) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isSingle() {
		return single;
	}

	public void setSingle(boolean single) {
		this.single = single;
		// Single implies grouped; clearing single leaves grouped as it was.
		if (single) {
			this.grouped = true;
		}
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}

	public boolean isLatest() {
		return latest;
	}

	public boolean isDataAvailable() {
		return dataAvailable;
	}

	public long getStartTime() {
		return startTime;
	}

	public TransactionTreeInterval getInterval() {
		return interval;
	}

	public void setDataAvailable(boolean dataAvailable) {
		this.dataAvailable = dataAvailable;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setInterval(TransactionTreeInterval interval) {
		this.interval = interval;
	}

	public TransactionDataType getDataType() {
		return dataType;
	}

	public void setDataType(TransactionDataType dataType) {
		this.dataType = dataType;
	}

	public long getGap() {
		return gap;
	}

	public VM getVm() {
		return vm;
	}

	public FilterType getFilterType() {
		return FilterType.NONE;
	}

	public void setVm(VM vm) {
		this.vm = vm;
	}

	public String toString() {
		return "TransactionCursorImpl{" + "dataAvailable=" + dataAvailable + ", latest=" + latest + ", startTime=" + startTime + ", interval=" + interval + ", vm=" + vm + '}';
	}

	/**
	 * Cursors of different classes are never equal; mode, single, grouped and gap are not
	 * compared.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BaseTransactionCursor that = (BaseTransactionCursor) o;

		if (dataAvailable != that.dataAvailable) return false;
		if (latest != that.latest) return false;
		if (startTime != that.startTime) return false;
		if (interval != that.interval) return false;
		if (dataType != that.dataType) return false;
		if (vm != null ? !vm.equals(that.vm) : that.vm != null) return false;

		return true;
	}

	public int hashCode() {
		int result = (dataAvailable ? 1 : 0);
		result = 31 * result + (latest ? 1 : 0);
		// Folds the high and low 32 bits of the start time into one int.
		result = 31 * result + (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + interval.hashCode();
		result = 31 * result + dataType.hashCode();
		result = 31 * result + (vm != null ? vm.hashCode() : 0);
		return result;
	}

	// the gap is the part of the distance to the last cursor that the interval does not cover
	public TransactionCursor computeGap(Direction direction, BaseTransactionCursor lastCursor) {
		// Gap is reset first, so it reads zero when either cursor lacks data or the step fits in
		// the interval. Example: moving NEXT from start 4000 to 10000 with a 5000 extent gives
		// delta 6000 and gap 1000. Any other direction measures the distance the other way.
		gap = 0;
		if (dataAvailable && lastCursor.isDataAvailable()) {
			long delta = direction == Direction.NEXT ? getStartTime() - lastCursor.getStartTime() : lastCursor.getStartTime() - getStartTime();
			if (delta > interval.getTimeExtent()) {
				gap = delta - interval.getTimeExtent();
			}
		}
		return this;
	}

	public void setMode(ViewMode mode) {
		this.mode = mode;
	}

	public ViewMode getMode() {
		return mode;
	}

	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
