package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a VM or a group by its path in the group hierarchy, "" for the root group, and its type.
 * Identifiers are ordered by that path.
 */
public class VmIdentifier implements Serializable, Comparable<VmIdentifier> {

	public static final VmIdentifier ROOT_GROUP_IDENTIFIER = new VmIdentifier("", VmType.GROUP);

	private final String name;
	private final VmType type;

	public VmIdentifier(String name, VmType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public VmType getType() {
		return type;
	}

	@Override
	public int compareTo(VmIdentifier o) {
		int result = name.compareTo(o.name);
		return result != 0 ? result : type.compareTo(o.type);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VmIdentifier && ((VmIdentifier) o).name.equals(name) && ((VmIdentifier) o).type == type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}
}
