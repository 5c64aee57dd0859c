package com.torrenex.agent.base.config;

import com.torrenex.agent.xml.ConfigNode;

import java.util.Vector;

import org.jetbrains.annotations.Nullable;

/**
 * Lookups in the session configuration tree.
 */
public class ConfigLookup {

	/**
	 * The first child element of that name, null when there is none.
	 */
	@Nullable
	public static ConfigNode findChild(ConfigNode node, String name) {
		Vector children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.get(i);
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The compiled class of the script element of that name (for example
	 * {@code <script compiledClassName="..."/>}), the empty string when the element or the
	 * attribute is missing.
	 */
	public static String lookup(ConfigNode node, String name) {
		ConfigNode script = findChild(node, name);
		if (script == null) {
			return "";
		}
		return script.getAttribute("compiledClassName", "");
	}
}
