package com.torrenex.agent.util;

import com.torrenex.agent.core.AgentControl;

/**
 * Ids of classes as the native agent library knows them.
 */
public class ClassRegistry {

	public static long idOf(Class cls) {
		return AgentControl.b(cls);
	}
}
