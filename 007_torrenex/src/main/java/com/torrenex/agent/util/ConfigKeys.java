package com.torrenex.agent.util;

import com.torrenex.agent.appserver.ProbeSettings;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.probe3.ProbeRegistry;
import com.torrenex.agent.probes.JdbcConfig;
import com.torrenex.agent.probes.JmsConfig;
import com.torrenex.agent.probes.PrimitiveDataConfig;
import com.torrenex.agent.probes.RmiConfig;
import com.torrenex.agent.probes.ServletConfig;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Lookups in the session configuration, the settings classes of the built-in probes and the files the agent
 * writes.
 */
public class ConfigKeys {

	/**
	 * The first child element of that name.
	 */
	public static ConfigNode findRequiredElement(ConfigNode node, String name) throws IOException {
		return findElement(node, name, true);
	}

	/**
	 * Null for a missing element unless it is required.
	 */
	public static ConfigNode findElement(ConfigNode node, String name, boolean required) throws IOException {
		ConfigNode child = getChild(node, name);
		if (child == null && required) {
			throw new IOException("element " + name + " missing in " + (node == null ? "configuration" : node.getName()));
		}
		return child;
	}

	public static ConfigNode getChild(ConfigNode node, String name) {
		if (node != null) {
			Vector children = node.getChildren();
			for (int i = 0; i < children.size(); i++) {
				ConfigNode child = (ConfigNode)children.get(i);
				if (child.getName().equals(name)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * The class name of the compiled script in the child element of that name (its script element, else
	 * the element itself), null when there is none.
	 */
	public static String getCompiledClassName(ConfigNode node, String name) {
		ConfigNode element = getChild(node, name);
		if (element == null) {
			return null;
		}
		ConfigNode script = getChild(element, "script");
		return (script != null ? script : element).getAttribute("compiledClassName");
	}

	/**
	 * The settings of a built-in probe, null for a probe without settings.
	 */
	public static ConfigurableProbe probeForName(String probeName) {
		if ("builtin.JdbcProbe".equals(probeName)) {
			return new JdbcConfig();
		} else if ("builtin.JmsProbe".equals(probeName)) {
			return new JmsConfig();
		} else if ("builtin.RmiProbe".equals(probeName)) {
			return new RmiConfig();
		} else if ("builtin.ServletProbe".equals(probeName)) {
			return new ServletConfig();
		} else if ("builtin.MongoDbProbe".equals(probeName)) {
			return new PrimitiveDataConfig();
		} else if ("builtin.TrackingInterceptor".equals(probeName)) {
			return new ProbeSettings();
		}
		return null;
	}

	public static String probeNameForId(int probeId) {
		Object probe = ProbeRegistry.findProbe(probeId);
		return probe instanceof CalleeProbe ? ((CalleeProbe)probe).getName() : null;
	}

	/**
	 * Creates the parent folder of a file that is about to be written.
	 */
	public static void prepareFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	public static void deleteOnExitQuietly(File file) {
		try {
			file.deleteOnExit();
		} catch (Throwable t) {
			// not deleted then
		}
	}
}
