package com.torrenex.agent.payload;

import com.torrenex.agent.util.Comparables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What a probe recorded in a transaction, such as a JDBC statement: its probe type, description, key and
 * server, the calls and their time, and the payloads recorded inside it. Payloads with the same type,
 * description, key and server are equal and add up. They are ordered by description.
 */
public class Payload implements Serializable, Comparable<Payload> {

	private int type;
	private String description;
	private String key;
	private String serverDescription;
	private long time;
	private long count;
	private List<Payload> children;

	public void set(int type, String description, long time, long count, String key) {
		this.type = type;
		this.description = description;
		this.time = time;
		this.count = count;
		this.key = key;
	}

	public void setOtherServer(String serverDescription) {
		this.serverDescription = serverDescription;
	}

	public void addChild(Payload child) {
		if (children == null) {
			children = new ArrayList<Payload>();
		}
		children.add(child);
	}

	/**
	 * Adds the calls and time of an equal payload, and its inner payloads to the equal ones here.
	 */
	public void add(Payload other) {
		count += other.count;
		time += other.time;
		for (Payload child : other.children == null ? new ArrayList<Payload>() : other.children) {
			int index = children == null ? -1 : children.indexOf(child);
			if (index < 0) {
				addChild(child.copy());
			} else {
				children.get(index).add(child);
			}
		}
	}

	public Payload copy() {
		return copyInto(new Payload());
	}

	/**
	 * This payload's identity in the given one, with this payload's calls, time and inner payloads
	 * added; returns it.
	 */
	protected Payload copyInto(Payload copy) {
		copy.set(type, description, 0, 0, key);
		copy.serverDescription = serverDescription;
		copy.add(this);
		return copy;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}

	public String getServerDescription() {
		return serverDescription;
	}

	public long getTime() {
		return time;
	}

	public long getCount() {
		return count;
	}

	/**
	 * Null when there are none.
	 */
	public List<Payload> getSecondaryPayloads() {
		return children;
	}

	@Override
	public int compareTo(Payload o) {
		return Comparables.compare(description, o.description);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Payload)) {
			return false;
		}
		Payload that = (Payload) o;
		return type == that.type && Objects.equals(description, that.description) && Objects.equals(key, that.key)
				&& Objects.equals(serverDescription, that.serverDescription);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, description, key, serverDescription);
	}
}
