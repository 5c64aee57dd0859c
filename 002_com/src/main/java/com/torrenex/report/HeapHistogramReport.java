/*
 * Writes a heap histogram as a root array, one object per entry in sortCollection order, with the
 * class name, instance count and shallow size.
 */
package com.torrenex.report;

import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.report.writer.ReportBuilder;

import java.io.IOException;

public class HeapHistogramReport extends ReportBuilder<HeapHistogramReport> {

	private HeapData heapData;

	public HeapHistogramReport(HeapData heapData) {
		super("heapHisto");
		this.heapData = heapData;
	}
	
	@Override
	protected void writeContent() throws IOException {
		for (HeapEntry entry : sortCollection(heapData.getEntries())) {
			// The size field carries the shallow size of the entry.
			writer.beginObject()
				.writeNamedString("className", entry.getClassName())
				.writeNamedLong("count", entry.getCount())
				.writeNamedLong("size", entry.getShallowSize())
			.endObject();
		}
	}

	@Override
	protected boolean isArrayRoot() {
		return true;
	}
}
