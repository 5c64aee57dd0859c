package com.torrenex.agent.instrument.advice;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Methods that are marked for the agent by their class's internal name, name and descriptor; a class with a
 * marked method counts as annotated.
 */
public class MarkedMethods {

	private static final Set<String> marked = ConcurrentHashMap.newKeySet();

	public static void mark(String internalName, String name, String desc) {
		marked.add(internalName + '.' + name + desc);
	}

	public static boolean isMarked(String internalName, int access, String name, String desc) {
		return !marked.isEmpty() && marked.contains(internalName + '.' + name + desc);
	}
}
