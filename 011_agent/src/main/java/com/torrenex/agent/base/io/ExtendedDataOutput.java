package com.torrenex.agent.base.io;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * DataOutput with extra functions like writing pointer-sized data and strings
 * as byte arrays.
 */
public interface ExtendedDataOutput extends DataOutput {

    /**
     * Write either 32 or 64 bits, depending on the explicit pointer size
     * @param address
     * @throws IOException
     */
    public void writePointer(long address) throws IOException;

    /**
     * Write a string with an integer length header, followed by the UTF-8 representation of the
     * string's characters.
     * @param s the string to write
     * @throws IOException
     */
    public void writeString(@Nullable String s) throws IOException;

    /**
     * Pointer width in bytes used by writePointer. The reader must use the same width, or every
     * later field is misaligned.
     */
    public int getPointerSize();

}
