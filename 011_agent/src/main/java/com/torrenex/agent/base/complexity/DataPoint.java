package com.torrenex.agent.base.complexity;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The calls of one input value (or of a chunk of input values, labelled with the lowest): their
 * number and their summed duration in nanoseconds.
 */
public class DataPoint {

	private final long input;
	private int count;
	private long total;

	public DataPoint(long input) {
		this.input = input;
	}

	public DataPoint(long input, ComplexityProbe.Bucket bucket) {
		this(input);
		add(bucket);
	}

	public void add(ComplexityProbe.Bucket bucket) {
		count += bucket.count;
		total += bucket.total;
	}

	public long getInput() {
		return input;
	}

	public int getCount() {
		return count;
	}

	public long getTotal() {
		return total;
	}

	public void write(DataOutput out) throws IOException {
		out.writeLong(input);
		out.writeInt(count);
		out.writeLong(total);
	}
}
