package com.torrenex.agent.base.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class ExtendedDataOutputStream extends DataOutputStream implements ExtendedDataOutput {

    /**
     * Stays 0 with the one-argument constructor, so writePointer throws until the size is set to 4
     * or 8.
     */
    private int pointerSize;

    public ExtendedDataOutputStream(OutputStream out) {
        super(out);
    }

    public ExtendedDataOutputStream(OutputStream out, int pointerSize) {
        this(out);
        this.pointerSize = pointerSize;
    }

    /**
     * Set the pointer size in bytes, dictating the width of {@link #writePointer(long)} calls.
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
    public void writePointer(long address) throws IOException {
        if (pointerSize == 4) {
            // Keeps only the low 32 bits. Readers sign-extend, so values at or above 2^31 come
            // back negative.
            writeInt((int)address);
        } else if (pointerSize == 8) {
            writeLong(address);
        } else {
            throw new IOException("unsupported pointer size");
        }
    }

    @Override
    public void writeString(@Nullable String s) throws IOException {
        writeNullableString(this, s);
    }

    /**
     * Write a String. A {@code null} value will be written as -1 length, otherwise
     * the string length in byte is written, followed by the UTF8 characters.
     * @param dataOutput
     * @param string
     * @throws IOException
     */
    public static void writeNullableString(DataOutput dataOutput, @Nullable String string) throws IOException {
        // -1 marks null, and readStringFrom maps it back. Otherwise the length is the UTF-8 byte
        // count, not the char count: "é" writes length 2.
        if (string == null) {
            dataOutput.writeInt(-1);
        } else {
            final byte [] bytes = string.getBytes("UTF-8");
            dataOutput.writeInt(bytes.length);
            dataOutput.write(bytes);
        }
    }

}
