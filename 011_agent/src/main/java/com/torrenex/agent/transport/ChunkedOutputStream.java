package com.torrenex.agent.transport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * An OutputStream that buffers written data and sends it as CRC-checked chunks.
 */
public class ChunkedOutputStream extends OutputStream {
    /**
     * Chunk magic for the beginning of a chunk header
     */
    public static final int CHUNK_MAGIC = 0xbcc0ff63;

    /**
     * Chunk magic that signals the end of the stream
     */
    public static final int END_MAGIC = 0xbcc0ff64;
    private DataOutputStream out;
    private CRC32 crc = new CRC32();
    /**
     * 16 KiB buffer; writes shorter than this are collected into one chunk.
     */
    protected byte buffer[] = new byte[16 * 1024];
    protected int count;

    /**
     * Constructor
     *
     * @param out the data output stream to wrap
     */
    public ChunkedOutputStream(DataOutputStream out) {
        this.out = out;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            writeChunk(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(int b) throws IOException {
        if (count >= buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(@NotNull byte[] b, int off, int len) throws IOException {
        // A write at least as large as the buffer bypasses it. Pending bytes are sent first so
        // order is kept.
        if (len >= buffer.length) {
            flushBuffer();
            writeChunk(b, off, len);
            return;
        }
        // After a flush, count is 0 and len is less than the buffer length, so the copy always
        // fits.
        if (len > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    private void writeChunk(byte[] b, int off, int len) throws IOException {
        crc.reset();
        crc.update(b, off, len);
        // Chunk layout: magic, length twice, the CRC32 as a long, then the payload. The underlying
        // stream is flushed after every chunk.
        out.writeInt(CHUNK_MAGIC);
        out.writeInt(len);
        out.writeInt(len);
        out.writeLong(crc.getValue());
        out.write(b, off, len);
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * Finish the stream and send the end magic.
     * @throws IOException if an I/O error occurs
     */
    public synchronized void finish() throws IOException {
        // The underlying stream stays open; only the end marker is written.
        flushBuffer();
        out.writeInt(END_MAGIC);
        out.flush();
    }
}
