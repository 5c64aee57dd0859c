/*
 * A graph vertex whose single string id encodes its kind. The first character is a
 * ContainerVertexType prefix; VM and group ids follow it with a base-36 number, probe ids with the
 * probe character and an optional parameter, and the world id is the prefix alone. The init
 * methods build ids and getVertexType, getVMId and getProbeType decode them, so all of them depend
 * on this layout. Equality and hashing use the id alone, while ordering also looks at description
 * and groupId.
 */
package com.torrenex.data.graph;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.util.Comparables;
import com.torrenex.annotations.Exported;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A vertex in the container graph. The id starts with the prefix of its {@link ContainerVertexType}.
 */
@Exported
public class ContainerVertex implements Serializable, Comparable<ContainerVertex> {
	public String id;
	public String description = "";
	public String groupId = "";
	public boolean incomingFromVm = false;
	public boolean outgoingToVm = false;


	public ContainerVertex(String id) {
		this.id = id;
	}


	public ContainerVertex() {
	}


	public ContainerVertex initVM(long vmId) {
		// Example: VM id 100 becomes "v2s", since 100 is written as 2s in base 36.
		this.id = ContainerVertexType.VM.getPrefix() + Long.toString(vmId, 36);
		return this;
	}


	public ContainerVertex initGroup(long groupId) {
		this.id = ContainerVertexType.GROUP.getPrefix() + Long.toString(groupId, 36);
		return this;
	}


	public ContainerVertex initWorld() {
		this.id = "" + ContainerVertexType.WORLD.getPrefix();
		return this;
	}


	public long getVMId() {
		if (getVertexType().containsVms()) {
			// Drops the one-character prefix and parses the rest in base 36, so "v2s" gives 100; a
			// group id gives its group number here too.
			return Long.parseLong(id.substring(1), 36);
		}
		return 0L;
	}


	public ContainerVertex initPayload(TorrenexProbe probe, String parameter) {
		// A null parameter leaves only the prefix and the probe character.
		id = "" + ContainerVertexType.PROBE.getPrefix() + probe.getGraphChar() + (parameter == null ? "" : parameter);
		return this;
	}


	public ContainerVertexType getVertexType() {
		// An empty id throws StringIndexOutOfBoundsException, and an unknown prefix yields null.
		return ContainerVertexType.getByPrefix(id.charAt(0));
	}


	public TorrenexProbe getProbeType() {
		if (getVertexType() == ContainerVertexType.PROBE) {
			char graphChar = id.charAt(1);
			return TorrenexProbe.getByGraphChar(graphChar);
		}
		return null;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ContainerVertex vertex = (ContainerVertex) o;

		return id.equals(vertex.id);
	}


	@Override
	public int hashCode() {
		return id.hashCode();
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getVertexType());
		TorrenexProbe probeType = getProbeType();
		if (probeType != null) {
			sb.append(" ").append(probeType);
		}
		if (description != null) {
			sb.append(" ").append(description);
		}
		sb.append(" (id: ").append(id).append(")");
		return sb.toString();
	}


	@Override
	public int compareTo(@NotNull ContainerVertex o) {
		ContainerVertexType vertexType = getVertexType();
		// Kinds sort in declaration order: VM, WORLD, PROBE, GROUP. Two WORLD vertices compare as
		// equal.
		int result = vertexType.compareTo(o.getVertexType());
		if (result == 0) {
			if (vertexType == ContainerVertexType.PROBE) {
				result = getProbeType().compareTo(o.getProbeType());
				if (result == 0) {
					result = Comparables.compare(description, o.description);
				}
			} else if (vertexType.containsVms()) {
				result = Comparables.compare(description, o.description);
				if (result == 0) {
					result = Comparables.compare(groupId, o.groupId);
					if (result == 0) {
						result = Comparables.compare(id, o.id);
					}
				}
			}
		}
		return result;
	}
}
