package com.torrenex.data.dashboard;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A group of the VM hierarchy with data of type T: its own, that of each VM directly in it, and its
 * child groups. The data of a group is made from the data class given.
 */
public class Group<T> implements Serializable {

	private final Class<?> dataClass;
	private final Group<T> parent;
	private final T data;
	private final Map<VM, T> vmDataMap = new HashMap<VM, T>();
	private final Map<VmIdentifier, Group<T>> groupChildren = new HashMap<VmIdentifier, Group<T>>();

	/**
	 * The parent is null for the root group.
	 */
	@SuppressWarnings("unchecked")
	public Group(Class<?> dataClass, Group<T> parent) {
		this.dataClass = dataClass;
		this.parent = parent;
		try {
			data = (T) dataClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(dataClass.getName(), e);
		}
	}

	public T getData() {
		return data;
	}

	public Map<VM, T> getVmDataMap() {
		return vmDataMap;
	}

	public Map<VmIdentifier, Group<T>> getGroupChildren() {
		return groupChildren;
	}

	public Group<T> getOrCreateGroupChild(VmIdentifier identifier) {
		return groupChildren.computeIfAbsent(identifier, id -> new Group<T>(dataClass, this));
	}
}
