/*
 * Writes HPROF heap snapshots through the HotSpot diagnostic MXBean, which is looked up by
 * reflection. execute uses the file, fullGc and number attributes read in the constructor and
 * calls dumpHeap uncompressed with the default logger. dumpHeap builds the final name with
 * StreamUtils.fileName, has invokeDump delete any old file and write the dump, and, when
 * compressed, gzips it into a temporary file. The two short dumpHeap overloads skip naming and
 * error handling and let exceptions reach the caller.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.core.util.heap.HeapDumps;
import com.torrenex.agent.core.util.heap.SnapshotLogger;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class HeapDumpTrigger extends Trigger {
    private String fileName;
    private boolean fullGc;
    private boolean numbered;

    public HeapDumpTrigger(ConfigNode node) {
        fileName = node.getAttribute("file");
        fullGc = node.getBooleanAttribute("fullGc", false);
        numbered = node.getBooleanAttribute("number", false);
    }

    @Override
    public void execute() {
        dumpHeap(HeapDumps.DEFAULT_LOGGER, fileName, fullGc, numbered, false);
    }

    /**
     * dump heap snapshot for jvm
     */
    public static String dumpHeap(SnapshotLogger snapshotLogger, String fileName, boolean fullGc, boolean numbered,
            boolean compressed) {
        // A missing diagnostic class ends in the outer catch, which prints only the unavailable
        // warning; failures after the lookup go to the inner catch with a stack trace.
        Class<?> diagnosticClass;
        try {
            diagnosticClass = hotSpotDiagnosticClass();
            try {
                // Example: file "snap", uncompressed and numbered, gives snap.0.hprof, or
                // snap.1.hprof if snap.0.hprof already exists.
                fileName = StreamUtils.fileName(fileName, fileSuffix(compressed), numbered);
                String tempFile;
                // When compressed, the dump is still written to fileName first and the gzipped
                // copy goes to a new jhd*.hpz file in NativeLibraries.getTempDir(); uncompressed,
                // tempFile is just fileName.
                if(compressed)
                    tempFile = File.createTempFile("jhd", ".hpz", NativeLibraries.getTempDir()).getAbsolutePath();
                else
                    tempFile = fileName;

                invokeDump(snapshotLogger, diagnosticClass, fileName, fullGc);

                if(compressed) {
                    OutputStream out = new GZIPOutputStream(new FileOutputStream(tempFile));
                    try {
                        InputStream in = new FileInputStream(fileName);
                        try {
                            StreamUtils.copy(in, out);
                        } finally {
                            in.close();
                        }
                    } finally {
                        out.close();
                    }
                    (new File(fileName)).delete();
                }

                // Returns the path of the file left on disk; both failure paths return null.
                return tempFile;
            } catch(Throwable th) {
                System.err.println("JProfiler> Error saving heap snapshot:");
                th.printStackTrace();
                return null;
            }
        } catch(Throwable th) {
            printUnavailableWarning();
            return null;
        }
    }

    private static Class<?> hotSpotDiagnosticClass() throws ClassNotFoundException {
        return Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
    }

    private static void printUnavailableWarning() {
        System.err.println("JProfiler> ************************************************");
        System.err.println("JProfiler> WARNING: Could not save HPROF snapshot. ");
        System.err.println("JProfiler> Only available on Java 6+ Hotspot VMs.");
        System.err.println("JProfiler> ************************************************");
    }

    /**
     * For callers passing an exact path: no suffix or numbering is applied and errors propagate.
     */
    public static void dumpHeap(SnapshotLogger snapshotlogger, String s, boolean flag) throws Exception {
        Class class1 = hotSpotDiagnosticClass();
        invokeDump(snapshotlogger, class1, s, flag);
    }

    public static void dumpHeap(String s, boolean flag) throws Exception {
        Class class1 = hotSpotDiagnosticClass();
        invokeDump(HeapDumps.DEFAULT_LOGGER, class1, s, flag);
    }

    private static void invokeDump(SnapshotLogger snapshotlogger, Class class1, String s, boolean flag) throws Exception {
        (new File(s)).delete();
        snapshotlogger.log("Saving heap snapshot '" + s + "' ... ");
        // The boolean is dumpHeap's live argument: true dumps only reachable objects, which makes
        // the VM collect garbage first.
        Method method = class1.getMethod("dumpHeap", new Class[] { String.class, Boolean.TYPE });
        Object obj = ManagementFactory.getPlatformMXBean(class1);
        method.invoke(obj, new Object[] { s, Boolean.valueOf(flag) });
        snapshotlogger.log("Done.");
    }

    /**
     * Compressed dumps get .dat, plain ones .hprof; StreamUtils.fileName appends it when missing.
     */
    public static String fileSuffix(boolean compressed) {
        return compressed ? ".dat" : ".hprof";
    }
}
