/*
 * Extends DataOutput with pointer writes at the stream's width.
 */
package com.torrenex.agent.io;

import java.io.DataOutput;
import java.io.IOException;

public interface PointerOutput extends DataOutput {
    void writePointer(long pointer) throws IOException;
    int getPointerSize();
}
