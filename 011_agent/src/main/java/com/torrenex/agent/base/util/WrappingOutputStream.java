package com.torrenex.agent.base.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream of the agent's own that hands every call to the wrapped stream.
 */
public class WrappingOutputStream extends FilterOutputStream {

	public WrappingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
