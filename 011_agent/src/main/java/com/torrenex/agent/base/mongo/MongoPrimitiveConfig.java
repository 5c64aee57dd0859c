/*
 * Class-name configuration with one extra boolean, keepPrimitiveData, off by default, that loads
 * from a config node, copies to and from a bean, and alone decides equality and hash.
 */
package com.torrenex.agent.base.mongo;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.probe2.ClassNames;

import java.io.IOException;

public class MongoPrimitiveConfig extends ClassNames {
	
	private static final String KEEP_PRIMITIVE_DATA_KEY = "keepPrimitiveData";
	private static final boolean DEFAULT_KEEP_PRIMITIVE_DATA = false;

	private boolean keepPrimitiveData = DEFAULT_KEEP_PRIMITIVE_DATA;

	public boolean isKeepPrimitiveData() {
		return keepPrimitiveData;
	}
	
	public void setKeepPrimitiveData(boolean value) {
		keepPrimitiveData = value;
	}
	
	@Override
	public void load(ConfigNode node) throws IOException {
		super.load(node);
		// The current value is the fallback, so a node without the key keeps what super.load and
		// earlier setters left.
		keepPrimitiveData = node.getBoolean(KEEP_PRIMITIVE_DATA_KEY, keepPrimitiveData);
	}
	
	@Override
	public void readFrom(Object _bean) {
		// No super call here, so only this flag is copied from the bean, with the current value as
		// fallback.
		keepPrimitiveData = getBoolean(_bean, KEEP_PRIMITIVE_DATA_KEY, keepPrimitiveData);
	}

	@Override
	public void writeTo(Object _bean) {
		putBoolean(_bean, KEEP_PRIMITIVE_DATA_KEY, keepPrimitiveData, DEFAULT_KEEP_PRIMITIVE_DATA);
	}

	/**
	 * Inherited class-name state is not compared, so two configs with different class names but
	 * the same flag are equal; hashCode returns 1 or 0 from the flag alone and stays consistent
	 * with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MongoPrimitiveConfig other = (MongoPrimitiveConfig) obj;
		if (keepPrimitiveData != other.keepPrimitiveData) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		if (keepPrimitiveData) {
			return 1;
		}
		return 0;
	}
	
}
