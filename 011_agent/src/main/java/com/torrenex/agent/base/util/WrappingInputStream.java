package com.torrenex.agent.base.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream of the agent's own that hands every call to the wrapped stream.
 */
public class WrappingInputStream extends FilterInputStream {

	public WrappingInputStream(InputStream in) {
		super(in);
	}
}
