package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.core.heap.dump.HeapDumper;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.WrappingInputStream;
import com.torrenex.agent.base.util.WrappingOutputStream;
import com.torrenex.agent.base.util.log.Printer;
import com.torrenex.agent.base.util.log.StderrLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Saves a heap snapshot to a file.
 */
public class HeapDumpAction extends TriggerAction {

    public final static String DEFAULT_FILE = "";
    public final static boolean DEFAULT_FULL_GC = true;
    public final static boolean DEFAULT_NUMBER = false;

    private String file;
    private boolean fullGc;
    private boolean number;

    /**
     * Creates the action. Reads the config data from the action node.
     *
     * @param node the config node with the action config data.
     */
    public HeapDumpAction(ConfigNode node) {
        this.file = node.getString("file", DEFAULT_FILE);
        this.fullGc = node.getBoolean("fullGc", DEFAULT_FULL_GC);
        this.number = node.getBoolean("number", DEFAULT_NUMBER);
    }

    /**
     * The returned file name is not used here. Failures show up only on stderr.
     */
    @Override
    public void execute(boolean sync) {
        save(StderrLogger.INSTANCE, file, fullGc, number, false);
    }

    /**
     * Saves a snapshot and returns the file name.
     *
     * @param logger the logger to write to
     * @param baseFile the file name as configured
     * @param fullGc whether a full GC is desired
     * @param number whether a number should be appended
     * @param compressed whether the dump should be compressed
     * @return the actual file name, may be null if saving failed
     */
    public static String save(Printer logger, String baseFile, boolean fullGc, boolean number, boolean compressed) {
        // Without a heap dumper, only a warning is printed and null is returned. Nothing is
        // written.
        if (!HeapDumper.isAvailable()) {
            printUnsupportedWarning();
            return null;
        }

        try {
            // With compression, the raw dump goes to a ".dat" name. Numbering therefore checks for
            // existing ".dat" files, not for the compressed output.
            String snapshotFile = FileUtils.uniqueFileName(baseFile, extension(compressed), number);
            // The compressed result is a new temp file with prefix "jhd" and suffix ".hpz" in the
            // native temp directory, not next to the configured name.
            String outputFile = compressed ? File.createTempFile("jhd", ".hpz", NativeLibraries.getTempDir()).getAbsolutePath() : snapshotFile;
            saveTo(logger, snapshotFile, fullGc);
            if (compressed) {
                OutputStream targetStream = new WrappingOutputStream(new GZIPOutputStream(new FileOutputStream(outputFile)));
                try {
                    InputStream inputStream = new WrappingInputStream(new FileInputStream(snapshotFile));
                    try {
                        FileUtils.copyStream(inputStream, targetStream);
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    targetStream.close();
                }
                // The uncompressed intermediate file is removed once it has been gzipped. The
                // returned path is the temp file.
                new File(snapshotFile).delete();
            }
            return outputFile;
        } catch (Throwable t) {
            // Only one level of cause is unwrapped before the trace is printed.
            Throwable throwable = t;
            if (throwable.getCause() != null) {
                throwable = throwable.getCause();
            }
            System.err.println("JProfiler> Error saving heap snapshot:");
            throwable.printStackTrace();
            return null;
        }
    }

    private static void printUnsupportedWarning() {
        if (JavaVersion.isPhdSupported()) {
            System.err.println("JProfiler> *****************************************************");
            System.err.println("JProfiler> WARNING: Could not save HPROF or PHD snapshot. ");
            System.err.println("JProfiler> *****************************************************");
        } else {
            System.err.println("JProfiler> ************************************************");
            System.err.println("JProfiler> WARNING: Could not save HPROF snapshot. ");
            System.err.println("JProfiler> ************************************************");
        }
    }

    /**
     * Saves a snapshot and prints progress information to the default logger.
     */
    public static void save(String fileName, boolean fullGc) throws Exception {
        saveTo(StderrLogger.INSTANCE, fileName, fullGc);
    }

    /**
     * Saves a snapshot and prints progress information to the given logger.
     */
    public static void saveTo(Printer log, String fileName, boolean fullGc) throws Exception {
        // Any existing file of that name is deleted first, so after a failed dump no older file
        // remains under that name.
        new File(fileName).delete();
        log.println("Saving heap snapshot '" + fileName + "' ... ");
        HeapDumper.dump(fileName, fullGc);
        log.println("Done.");
    }

    /**
     * The compressed case uses ".dat" because that name is for the intermediate dump, which is
     * later gzipped into another file.
     */
    public static String extension(boolean compressed) {
        if (compressed) {
            return ".dat";
        } else {
            if (JavaVersion.isPhdSupported()) {
                return ".phd";
            } else {
                return ".hprof";
            }
        }
    }
}
