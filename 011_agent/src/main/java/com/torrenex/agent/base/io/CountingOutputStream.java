/*
 * Wraps an output stream and counts the bytes passed on to it, so callers can measure how much a
 * stretch of writing produced and then reset the count with clearBytesWritten.
 */
package com.torrenex.agent.base.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class CountingOutputStream extends FilterOutputStream {

    private long bytesWritten = 0;

    public CountingOutputStream(OutputStream os) {
        super(os);
    }

    /**
     * Passes the whole range on at once instead of one byte at a time, as FilterOutputStream
     * would. The count grows only after the inner write returns, so a failed write adds nothing.
     */
    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        bytesWritten += len;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        bytesWritten++;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void clearBytesWritten() {
        bytesWritten = 0;
    }

}
