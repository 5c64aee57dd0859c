package com.torrenex.agent.base.settings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File I/O utility routines.
 */
public class FileUtils {

    public static final int BUFFER_SIZE = 32768;

    /**
     * Copies a stream without closing either stream.
     *
     * @return the total number of bytes copied
     */
    public static long copyStream(InputStream is, OutputStream os) throws IOException {
        return copyStream(is, os, Long.MAX_VALUE);
    }

    /**
     * Copies at most <code>limit</code> bytes of a stream without closing either stream.
     *
     * @return the total number of bytes copied
     */
    public static long copyStream(InputStream is, OutputStream os, long limit) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        // Stops at the limit or at end of stream, whichever comes first. With a limit of 0,
        // nothing is read.
        while (total < limit) {
            int read = is.read(buffer);
            if (read == -1) {
                break;
            }
            // A read can overshoot the limit. The surplus is consumed from the input but not
            // written. Example: limit 100 and a 32768-byte read write 100 bytes.
            int len = (int) Math.min(read, limit - total);
            total += len;
            os.write(buffer, 0, len);
        }
        return total;
    }

    /**
     * Loads all bytes from the specified file.
     */
    public static byte[] readBytes(File f) throws IOException {
        // The file length only sizes the buffer up front. The copy itself reads until end of
        // stream.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) f.length());
        FileInputStream fis = new FileInputStream(f);
        try {
            copyStream(fis, os);
        } finally {
            fis.close();
        }
        return os.toByteArray();
    }

    /**
     * Writes a byte array in one go into a file.
     */
    public static void writeBytes(File f, byte[] data) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        try {
            copyStream(new ByteArrayInputStream(data), os);
        } finally {
            os.close();
        }
    }

    /**
     * Returns the actual file name to use. Ensures it ends with <code>extension</code>. If <code>numbered</code> is true, appends an index that is
     * incremented numerically until the returned file name does not exist.
     */
    public static String uniqueFileName(String baseName, String extension, boolean numbered) {
        // A null baseName throws NullPointerException here. Blank or whitespace-only names become
        // "dump".
        String fileName = baseName.trim();
        if (fileName.equals("")) {
            fileName = "dump";
        }
        if (!fileName.endsWith(extension)) {
            fileName += extension;
        }
        // Example: "dump", ".hprof" and numbered give "dump.0.hprof", or "dump.1.hprof" if that
        // exists. Relative names are checked against the working directory.
        if (numbered) {
            String base = fileName.substring(0, fileName.length() - extension.length());
            int index = 0;
            do {
                fileName = base + "." + index + extension;
                index++;
            } while (new File(fileName).exists());
        }
        return fileName;
    }


    /**
     * Deletes the file when the VM exits if it is still empty then, as the placeholder of a save
     * that never wrote it.
     */
    public static void scheduleDelete(final File file) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (file.isFile() && file.length() == 0) {
                file.delete();
            }
        }));
    }
}
