package com.torrenex.agent.base.probe2.control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The control objects that are open at the moment, with the name they were opened under.
 */
public class ControlState {

	public static final ControlState current = new ControlState();

	private final Map<Object, String> open = new ConcurrentHashMap<>();

	public void opened(Object controlObject, String name) {
		open.put(controlObject, name);
	}

	public void closed(Object controlObject) {
		open.remove(controlObject);
	}

	public boolean isOpen(Object controlObject) {
		return open.containsKey(controlObject);
	}

	public void clear() {
		open.clear();
	}
}
