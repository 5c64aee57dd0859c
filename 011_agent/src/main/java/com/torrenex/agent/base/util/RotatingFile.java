package com.torrenex.agent.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream to a file that counts the bytes written to it.
 */
public class RotatingFile extends OutputStream {

    private final File file;
    private FileOutputStream out;
    private long size;
    private long commitTime = -1;

    /**
     * @param append <code>true</code> to write after the file's current content.
     */
    public RotatingFile(File file, boolean append) throws IOException {
        this.file = file;
        out = new FileOutputStream(file, append);
        size = append ? file.length() : 0;
    }

    /**
     * @return the length of the file with everything written so far.
     */
    public long getSize() {
        return size;
    }

    /**
     * Marks everything written so far as complete at the given time.
     * @return the committed length.
     */
    public long commit(long time) {
        commitTime = time;
        return size;
    }

    /**
     * Drops what was committed and starts the file anew.
     * @return the time of the dropped commit, -1 if nothing was committed.
     */
    public long rotate() throws IOException {
        if (commitTime < 0) {
            return -1;
        }
        out.close();
        out = new FileOutputStream(file, false);
        size = 0;
        long time = commitTime;
        commitTime = -1;
        return time;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        size++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        size += len;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
