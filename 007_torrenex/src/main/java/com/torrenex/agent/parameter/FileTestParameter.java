package com.torrenex.agent.parameter;

/**
 * The parameter of the temp file test, which finds out whether server and agent share the file system: the
 * agent creates a temp file, the server looks for it, and the agent then deletes it.
 */
public class FileTestParameter {

	private final boolean create;
	private final String path;
	private final boolean result;

	/**
	 * For the first step, create; for the second, the file's path and whether the server found it.
	 */
	public FileTestParameter(boolean create, String path, boolean result) {
		this.create = create;
		this.path = path;
		this.result = result;
	}

	public boolean isCreate() {
		return create;
	}

	public String getPath() {
		return path;
	}

	public boolean getResult() {
		return result;
	}
}
