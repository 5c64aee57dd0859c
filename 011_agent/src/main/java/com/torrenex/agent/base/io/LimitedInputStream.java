/*
 * Caps how many bytes can be pulled from a wrapped stream. Once the cap is reached, reads report
 * end of stream even if the inner stream has more data. clearBytesRead restarts the count,
 * allowing another full quota to be read.
 */
package com.torrenex.agent.base.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps around another InputStream and limits the number of bytes read from it.
 */
public class LimitedInputStream extends FilterInputStream {

    /**
     * Counts only bytes actually returned or skipped, never the requested lengths.
     */
    private long bytesRead = 0;
    private final long limit;

    public LimitedInputStream(InputStream in) {
        this(in, Long.MAX_VALUE);
    }

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    @Override
    public int read() throws IOException {
        if (bytesRead >= limit) {
            return -1;
        }
        final int result = in.read();
        if (result > -1) {
            bytesRead++;
        }
        return result;
    }

    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        if (bytesRead >= limit) {
            return -1;
        }
        // Shrinks the request to the remaining quota. For example, with limit 10, 8 bytes read and
        // len 5, at most 2 bytes are requested. The cast is safe because the minimum never exceeds
        // len.
        final int num = in.read(b, off, (int)Math.min(len, limit - bytesRead));
        if (num > 0) {
            bytesRead += num;
        }
        return num;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips at most the remaining quota and counts what the inner stream really skipped.
        final long num = super.skip(Math.min(n, limit - bytesRead));
        bytesRead += num;
        return num;
    }

    @Override
    public int available() throws IOException {
        if (bytesRead >= limit) {
            return 0;
        }
        return super.available();
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void clearBytesRead() {
        bytesRead = 0;
    }

}
