/*
 * Vertex kinds, each tied to the one prefix character that ContainerVertex puts first in its id; a
 * static map built once from all constants turns a prefix back into its kind.
 */
package com.torrenex.data.graph;

import java.util.HashMap;
import java.util.Map;

public enum ContainerVertexType {
	VM('v'),
	WORLD('w'),
	PROBE('p'),
	GROUP('g');


	private final char prefix;
	private final static Map<Character, ContainerVertexType> prefixMap;

	static {
		prefixMap = new HashMap<>();
		for (ContainerVertexType containerVertexType : values()) {
			prefixMap.put(containerVertexType.getPrefix(), containerVertexType);
		}
	}


	ContainerVertexType(char prefix) {
		this.prefix = prefix;
	}


	public boolean hasContained() {
		return this != PROBE;
	}


	public char getPrefix() {
		return prefix;
	}


	public boolean containsVms() {
		return this == GROUP || this == VM;
	}


	/**
	 * Returns null for a character that no constant uses.
	 */
	public static ContainerVertexType getByPrefix(char prefix) {
		return prefixMap.get(prefix);
	}
}
