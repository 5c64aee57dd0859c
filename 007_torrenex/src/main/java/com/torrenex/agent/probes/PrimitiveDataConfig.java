/*
 * Holds the single "keepPrimitiveData" flag that MongoDbTracer reads in configure. It is read from
 * an XML node in readScripts, read from an attribute in start and written back in stop. Equality
 * and hash code depend only on this flag.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.probe3.ConfigurableProbe;

import java.io.IOException;

public class PrimitiveDataConfig extends ConfigurableProbe {
	private static final String	KEY				= "keepPrimitiveData";
	private boolean				keepPrimitive	= false;

	public boolean getKeepPrimitive() {
		return keepPrimitive;
	}

	public void setKeepPrimitive(boolean keepPrimitive) {
		this.keepPrimitive = keepPrimitive;
	}

	@Override
	public void readScripts(ConfigNode main) throws IOException {
		super.readScripts(main);
		// A missing key gives false.
		keepPrimitive = main.getBoolean(KEY, false);

	}

	@Override
	public void start(Object config) {
		// Any attribute text other than "true", ignoring case, gives false.
		keepPrimitive = Boolean.parseBoolean(getAttributeValue(config, KEY, "false"));
	}

	@Override
	public void stop(Object config) {
		setAttributeValue(config, KEY, Boolean.toString(keepPrimitive));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PrimitiveDataConfig other = (PrimitiveDataConfig) obj;
		if (keepPrimitive != other.keepPrimitive)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since the flag is the only compared state.
		return (keepPrimitive ? 1 : 0);
	}
}
