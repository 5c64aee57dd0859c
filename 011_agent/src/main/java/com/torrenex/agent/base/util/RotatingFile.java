package com.torrenex.agent.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream to a file that counts the bytes written to it.
 */
public class RotatingFile extends OutputStream {

    private final FileOutputStream out;
    private long size;

    /**
     * @param append <code>true</code> to write after the file's current content.
     */
    public RotatingFile(File file, boolean append) throws IOException {
        out = new FileOutputStream(file, append);
        size = append ? file.length() : 0;
    }

    /**
     * @return the length of the file with everything written so far.
     */
    public long getSize() {
        return size;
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
