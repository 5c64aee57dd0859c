package com.torrenex.agent.base.io;

import java.io.DataInput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Data input that has a pointer size attribute.
 */
public interface PointerUtil extends DataInput {

    /**
     * Reads a long value from the underlying stream of width given by {@link #getPointerSize()}
     * @throws IOException
     */
    long readPointerSized() throws IOException;

    /**
     * Width in bytes that readPointerSized uses.
     */
    int getPointerSize();

    /**
     * Read an extended string from the data stream.
     * @return the read string or {@code null} for a {@code null} value
     * @throws IOException
     */
    @Nullable String readString() throws IOException;

    /**
     * Reads a diretly UTF-8 encoded string, without any string header encoding.
     * @param bytes the number of bytes to read
     * @return the resulting string
     * @throws IOException
     */
    default String readUTF(int bytes) throws IOException {
        // The whole count is read; readFully throws EOFException if the stream ends early.
        final byte[] content = new byte[bytes];
        readFully(content);
        return new String(content, "UTF-8");
    }

    /**
     * Reads a long value from this input stream with the given width, allowing to read either a 32 bit or a 64 bit long value.
     * @param pointerSize the pointer size, for either 4 or 8 byte marshalling
     * @return the read long value
     * @throws IOException if an I/O error occurs
     */
    default long readPointer(int pointerSize) throws IOException {
        return readPointer(this, pointerSize);
    }

    /**
     * Reads a long value from a data input stream with a given amount of pointer bits, allowing to read either a 32 bit or a 64 bit long value.
     * @param input the input stream to read from
     * @param pointerSize the pointer size, for either 4 or 8 byte marshalling
     * @return the read long value
     * @throws IOException if an I/O error occurs
     */
    static long readPointer(DataInput input, int pointerSize) throws IOException {
        // Any size other than 4 reads 8 bytes, including 0 when no size was set. A 4-byte value is
        // sign-extended, so bits 0xFFFFFFFF read back as -1L.
        return pointerSize == 4 ? input.readInt() : input.readLong();
    }

}
