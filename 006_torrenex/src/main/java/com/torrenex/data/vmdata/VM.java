package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A monitored VM, or a group of them, by its type, id, name and the path of its group ("" for the root
 * group, "a/b" below it). The root group has the name "" too. VMs are ordered by that path and name.
 */
public class VM implements Serializable, Comparable<VM> {

	private final VmType type;
	private final long id;
	private final long instanceId;
	private final String name;
	private final String groupName;

	public VM(VmType type, long id, long instanceId, String name, String groupName) {
		this.type = type;
		this.id = id;
		this.instanceId = instanceId;
		this.name = name;
		this.groupName = groupName;
	}

	public VmType getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isGroupNode() {
		return type == VmType.GROUP;
	}

	/**
	 * The name that log messages show.
	 */
	public String getVerbose() {
		return name;
	}

	/**
	 * The group path and the name, as in "a/b/name".
	 */
	public String getDisplayHierarchyPath() {
		return groupName.isEmpty() ? name : groupName + "/" + name;
	}

	public VmIdentifier getQualifiedIdentifier() {
		return new VmIdentifier(getDisplayHierarchyPath(), type);
	}

	/**
	 * Whether the identifier names this VM or a group that holds it.
	 */
	public boolean isIncluded(VmIdentifier identifier) {
		String path = getDisplayHierarchyPath();
		if (identifier.getType() == VmType.GROUP) {
			return identifier.getName().isEmpty() || path.equals(identifier.getName()) || path.startsWith(identifier.getName() + "/");
		}
		return identifier.equals(getQualifiedIdentifier());
	}

	@Override
	public int compareTo(VM o) {
		int result = getDisplayHierarchyPath().compareTo(o.getDisplayHierarchyPath());
		return result != 0 ? result : Long.compare(id, o.id);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VM)) {
			return false;
		}
		VM that = (VM) o;
		return type == that.type && id == that.id && instanceId == that.instanceId && name.equals(that.name) && groupName.equals(that.groupName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id, instanceId, name, groupName);
	}
}
