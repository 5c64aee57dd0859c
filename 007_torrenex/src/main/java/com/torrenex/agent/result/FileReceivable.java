package com.torrenex.agent.result;

import java.io.File;
import java.io.IOException;

/**
 * A result that brought a file along, which the receiver moves to its place.
 */
public interface FileReceivable {

	void moveFile(File toFile) throws IOException;
}
