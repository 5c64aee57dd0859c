package com.torrenex.f.a.logs;

import java.io.Serializable;
import java.util.List;

/**
 * The lines of a log that were added since the last fetch. With reset, the client drops the lines it shows
 * before it adds these.
 */
public class LogBatch implements Serializable {

	private final List<String> lines;
	private final boolean reset;

	public LogBatch(List<String> lines, boolean reset) {
		this.lines = lines;
		this.reset = reset;
	}

	public List<String> getLines() {
		return lines;
	}

	public boolean isReset() {
		return reset;
	}
}
