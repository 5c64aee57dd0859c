/*
 * Writes pointers as 4- or 8-byte values, the inverse of PointerInputStream: the sentinel 1L goes
 * out as the configured null-pointer value.
 */
package com.torrenex.agent.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PointerOutputStream extends DataOutputStream implements PointerOutput {
    private int pointerSize;
    private long nullPointer;

    public PointerOutputStream(OutputStream out) {
        super(out);
    }

    public PointerOutputStream(OutputStream out, int pointerSize) {
        this(out);
        this.pointerSize = pointerSize;
    }

    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    public void setNullPointer(long nullPointer) {
        this.nullPointer = nullPointer;
    }

    public int getPointerSize() {
        return this.pointerSize;
    }

    public void writePointer(long pointer) throws IOException {
        // Example: with nullPointer 0, writePointer(1L) writes 0, which a reader set to the same
        // null value reads back as 1L.
        if (pointer == 1L) {
            pointer = this.nullPointer;
        }

        if (this.pointerSize == 4) {
            // The cast keeps only the low 32 bits, so larger values do not survive a 4-byte write.
            this.writeInt((int)pointer);
        } else {
            // A pointerSize of 0, the default from the one-argument constructor, ends here.
            if (this.pointerSize != 8) {
                throw new IOException("unsupported pointer size");
            }

            this.writeLong(pointer);
        }

    }
}
