/*
 * Extends DataInput with pointer reads at the stream's own width or at a given width.
 */
package com.torrenex.agent.io;

import java.io.DataInput;
import java.io.IOException;

public interface PointerInput extends DataInput {
    long readPointer() throws IOException;
    long readPointer(int size) throws IOException;
    int getPointerSize();
}
