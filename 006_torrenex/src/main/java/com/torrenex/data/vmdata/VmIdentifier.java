package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

import java.io.Serializable;

/**
 * Names a VM or a group of VMs.
 */
public class VmIdentifier implements Serializable {

	/**
	 * The root group, named "" as in users' group names.
	 */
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
}
