package com.torrenex.f.a.logs;

import java.io.Serializable;
import java.util.Date;

/**
 * A log file as listed to the client: the file that is written now, or one of its rolled-over files.
 */
public class LogFile implements Serializable {

	private final String path;
	private final long size;
	private final Date lastModified;
	private final boolean current;

	public LogFile(String path, long size, Date lastModified, boolean current) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
		this.current = current;
	}

	public String getPath() {
		return path;
	}
}
