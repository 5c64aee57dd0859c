/*
 * Describes an extra metric by name, aggregator, description and the event type codes it applies
 * to, and serializes it. write sends the name, aggregator code, description, the number of event
 * types and then each code. read parses the same layout through the private stream constructor.
 * The id is never written: on read it comes from the caller's dimensions argument.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe2.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AdditionalMetricDescriptor implements MetricDescriptor {

	private final String name;
	
	private final Aggregator metricUnit;

	@NotNull
	private final String description;

	private final int id;

	@NotNull
	private final int[] eventTypes;

	private AdditionalMetricDescriptor(DataInput in, int dimensions, int protoVersion) throws IOException {
		this.id = dimensions;
		// The stored name is the alias-resolved one, so a later write sends that name rather than
		// the one read.
		this.name = NameAliases.resolveAlias(in.readUTF());
		this.metricUnit = Aggregator.fromCode(in.readInt());
		this.description = in.readUTF();
		// The count read here sizes the array directly; for example a count of 2 followed by 3 and
		// 7 gives {3, 7}.
		int eventTypeCount = in.readInt();
		eventTypes = new int[eventTypeCount];
		for (int i = 0; i < eventTypeCount; i++) {
			eventTypes[i] = in.readInt();
		}
	}

	public AdditionalMetricDescriptor(@Nls String name, 
			Aggregator metricUnit, 
			@NotNull String description, 
			int id, 
			@NotNull int[] eventTypes) {
		this.name = name;
		this.metricUnit = metricUnit;
		this.description = description;
		this.id = id;
		this.eventTypes = eventTypes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Every instance reports false here and an empty category below.
	 */
	@Override
	public boolean isCumulative() {
		return false;
	}

	@Override
	@NotNull
	public Aggregator getMetricUnit() {
		return metricUnit;
	}

	@NotNull
	public String getDescription() {
		return description;
	}

	@Override
	public String getCategory() {
		return "";
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in later writes.
	 */
	@NotNull
	public int[] getEventTypes() {
		return eventTypes;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeInt(metricUnit.getCode());
		out.writeUTF(description);
		out.writeInt(eventTypes.length);
		for (Integer eventType : eventTypes) {
			out.writeInt(eventType);
		}
	}

	public static AdditionalMetricDescriptor read(DataInput in, int dimensions, int protoVersion) throws IOException {
		return new AdditionalMetricDescriptor(in, dimensions, protoVersion);
	}

	@Override
	public String toString() {
		return "AdditionalMetricDescriptor{" + "name='" + name + '\'' + ", metricUnit=" + metricUnit + ", description='" + description + '\'' + ", id=" + id
				+ ", eventTypes=" + Arrays.toString(eventTypes) + '}';
	}
}
