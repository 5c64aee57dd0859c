/*
 * Reads the agent's binary format: a pointer-width long whose size is set per stream, and
 * length-prefixed UTF-8 strings as written by ExtendedDataOutputStream.writeNullableString.
 */
package com.torrenex.agent.base.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class ExtendedDataInputStream extends DataInputStream implements PointerUtil {

    /**
     * Stays 0 with the one-argument constructor; PointerUtil.readPointer treats any value other
     * than 4 as 8 bytes.
     */
    private int pointerSize;

    public ExtendedDataInputStream(InputStream in) {
        super(in);
    }

    public ExtendedDataInputStream(InputStream in, int pointerSize) {
        super(in);
        this.pointerSize = pointerSize;
    }

    /**
     * Set the pointer size in bytes, dictating the width of {@link #readPointerSized()} calls.
     * @param pointerSize the pointer size in bytes (either 4 or 8)
     */
    public void setPointerSize(int pointerSize) {
        this.pointerSize = pointerSize;
    }

    @Override
    public int getPointerSize() {
        return pointerSize;
    }

    @Override
    public @Nullable String readString() throws IOException {
        return readStringFrom(this);
    }

    @Override
    public long readPointerSized() throws IOException {
        return readPointer(pointerSize);
    }

    /**
     * Reads an int byte count and then that many UTF-8 bytes. -1 yields null and 0 yields an empty
     * string, while any other negative count fails when the array is created. For example, "hé"
     * arrives as length 3 followed by 3 bytes.
     */
    public static String readStringFrom(DataInput dataInput) throws IOException {
        final int length = dataInput.readInt();
        if (length == -1) {
            return null;
        }
        final byte [] buf = new byte [length];
        dataInput.readFully(buf);
        return new String(buf, "UTF-8");
    }

}
