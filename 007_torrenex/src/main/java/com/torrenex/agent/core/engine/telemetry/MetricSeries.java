package com.torrenex.agent.core.engine.telemetry;

import com.torrenex.agent.io.PointerInput;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.telemetry.model.ProbeRecord;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The values of a telemetry request: what was added since the last sample is recorded at each sample slot.
 */
public class MetricSeries {

	private String[] names;
	private final List<int[]> points = new ArrayList<int[]>();
	private long current;

	public MetricSeries(ProbeRecord request, ChartDescriptor config) {
		this.names = request.getNames();
	}

	/**
	 * A series as write wrote it.
	 */
	public MetricSeries(PointerInput in, int version) throws IOException {
		names = new String[in.readInt()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
		}
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			points.add(new int[] {in.readInt(), in.readInt()});
		}
	}

	public synchronized void add(long value) {
		current += value;
	}

	public synchronized void update(int slot) {
		points.add(new int[] {slot, (int)current});
		current = 0;
	}

	/**
	 * The names, then the slots and values; a significant write clears them.
	 */
	public synchronized void write(DataOutputStream out, boolean significant) throws IOException {
		out.writeInt(names.length);
		for (String name : names) {
			out.writeUTF(name);
		}
		out.writeInt(points.size());
		for (int[] point : points) {
			out.writeInt(point[0]);
			out.writeInt(point[1]);
		}
		if (significant) {
			points.clear();
		}
	}

	String[] getNames() {
		return names;
	}
}
