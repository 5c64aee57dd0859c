/*
 * Reads pointers of 4 or 8 bytes from a data stream and turns the configured null-pointer value
 * into the sentinel 1L, the inverse of PointerOutputStream.
 */
package com.torrenex.agent.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PointerInputStream extends DataInputStream implements PointerInput {
    private int pointerSize;
    private long nullPointer;

    public PointerInputStream(InputStream in) {
        super(in);
    }

    public PointerInputStream(InputStream in, int pointerSize) {
        super(in);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setNullPointer(long nullPointer) {
        this.nullPointer = nullPointer;
    }

    public long readPointer(int accuracy) throws IOException {
        long pointer;
        // Width 4 reads a signed int, so the value is sign-extended to long; width 8 reads a long;
        // any other width throws IOException.
        if (accuracy == 4) {
            pointer = this.readInt();
        } else {
            if (accuracy != 8) {
                throw new IOException("unsupported pointer size");
            }

            pointer = this.readLong();
        }

        // Example: with nullPointer set to 0, reading an int 0 returns 1L, which
        // PointerOutputStream writes back as 0.
        if (pointer == this.nullPointer) {
            pointer = 1L;
        }

        return pointer;
    }

    public int getPointerSize() {
        return this.pointerSize;
    }

    /**
     * With the one-argument constructor pointerSize starts at 0, so this throws until
     * setPointerSize is given 4 or 8.
     */
    public long readPointer() throws IOException {
        return this.readPointer(this.pointerSize);
    }
}
