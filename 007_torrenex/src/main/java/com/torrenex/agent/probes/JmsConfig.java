/*
 * Holds the JMS probe's settings: two recording flags, both defaulting to true, and one resolver
 * script under the key jmsResolver. The flags are read from a ConfigNode in readScripts, read from
 * attributes of an xml object in start, and written back to those attributes in stop. The script
 * metadata describes jmsResolver as taking one Object and returning a String. equals and hashCode
 * compare only the two flags, so configs that differ just in their resolver script count as equal.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.util.Script;

import java.io.IOException;

public class JmsConfig extends ConfigurableProbe {
	public static final String resolverKey = "jmsResolver";
	public static final String synchronousKey = "recordSynchronous";
	public static final String asynchronousKey = "recordAsynchronous";

	public Script getResolver() {
		// Loads the script under resolverKey through loadScript each time it is called.
		return loadScript(resolverKey);
	}

	@Override
	public void readScripts(ConfigNode config) throws IOException {
		super.readScripts(config);
		// A missing key yields true, matching the field defaults.
		synchronous = config.getBoolean(synchronousKey, true);
		asynchronous = config.getBoolean(asynchronousKey, true);
	}

	private boolean synchronous = true;

	private boolean asynchronous = true;

	@Override
	public void start(Object xml) {
		// Absent attributes default to "true"; any value other than "true", ignoring case, parses
		// as false.
		synchronous = Boolean.parseBoolean(getAttributeValue(xml, synchronousKey, "true"));
		asynchronous = Boolean.parseBoolean(getAttributeValue(xml, asynchronousKey, "true"));
	}

	@Override
	public void stop(Object xml) {
		setAttributeValue(xml, synchronousKey, Boolean.toString(synchronous));
		setAttributeValue(xml, asynchronousKey, Boolean.toString(asynchronous));
	}

	public boolean isSynchronous() {
		return synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		JmsConfig jmsConfig = (JmsConfig) o;

		if (asynchronous != jmsConfig.asynchronous)
			return false;
		if (synchronous != jmsConfig.synchronous)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// true,false gives 31*1+0 = 31 and false,true gives 1, so the two one-flag cases hash
		// apart.
		int result = (synchronous ? 1 : 0);
		result = 31 * result + (asynchronous ? 1 : 0);
		return result;
	}

	@Override
	public String[] getScriptNames() {
		return new String[] { resolverKey };
	}

	@Override
	public Class[] getParameterTypes(String name) {
		// The same single Object parameter is returned for any script name.
		return new Class[] { Object.class };
	}

	@Override
	public String[] getExceptionNames(String name) {
		// Returns the single name "message" for any script name, matching the single parameter.
		return new String[] { "message" };
	}

	@Override
	public Class getReturnType(String name) {
		return String.class;
	}
}
