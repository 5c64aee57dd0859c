/*
 * An in-memory byte sink whose array grows on demand and can be reused after reset. Callers either
 * copy the bytes out with toByteArray or read the live array through getBuffer together with
 * size().
 */
package com.torrenex.agent.base.io;

import com.torrenex.agent.base.util.ArrayGrowth;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class GrowableByteArrayOutputStream extends OutputStream {

    private byte [] buf;
    private int count;

    public GrowableByteArrayOutputStream() {
        this(32);
    }

    public GrowableByteArrayOutputStream(int initialSize) {
        if (initialSize < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                + initialSize);
        }
        buf = new byte[initialSize];
    }

    /**
     * Reallocates only when minCapacity exceeds the current length. It passes the shortfall and
     * the current length to ArrayGrowth.newCapacity. For example, with 32 bytes held and a 1-byte
     * write, minCapacity is 33, the shortfall is 1, and the array is copied into a larger one.
     */
    private void ensureCapacity(final int minCapacity) {
        final int oldCapacity = buf.length;
        final int minGrowth = minCapacity - oldCapacity;
        if (minGrowth > 0) {
            buf = Arrays.copyOf(buf, ArrayGrowth.newCapacity(oldCapacity, minGrowth, oldCapacity));
        }
    }

    @Override
    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count] = (byte)b;
        count += 1;
    }

    @Override
    public void write(byte b[], int off, int len) {
        // If count + len overflows int, the shortfall is negative, no growth happens and arraycopy
        // throws.
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public void writeBytes(byte b[]) {
        write(b, 0, b.length);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    /**
     * Keeps the allocated array, so later writes reuse its capacity.
     */
    public void reset() {
        count = 0;
    }

    public byte toByteArray()[] {
        return Arrays.copyOf(buf, count);
    }

    public int size() {
        return count;
    }

    /**
     * Returns the internal array itself. Only the first size() bytes are valid, and a later write
     * that grows the stream replaces it.
     */
    public byte[] getBuffer() {
        return buf;
    }

}
