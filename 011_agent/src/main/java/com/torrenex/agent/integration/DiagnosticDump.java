/*
 * Produces a class histogram and a thread dump of the running JVM, first through JVMTI bridge
 * commands and, when these are unavailable or throw, through the shared attach provider via
 * AgentAttacher.invokeOnVm. Histogram text from either source goes through one parser into
 * HistogramEntry objects, and thread dump text is written into a DumpBuffer. Both public methods
 * are synchronized on the class and log failures instead of throwing them, so callers may get an
 * empty result.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.attach.AbstractAttachProvider;
import com.torrenex.agent.support.ErrorReporter;
import com.torrenex.agent.base.settings2.FileUtils;
import com.torrenex.agent.result.HistogramEntry;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DiagnosticDump {
    
    private static final String GC_HISTOGRAM = "gcClassHistogram";
    private static final String THREAD_PRINT = "threadPrint";
    private static final String[] NO_ARGS = new String[0];
    private static final String[] THREAD_PRINT_ARGS = new String[] {"-l"};
    /**
     * True only when the bridge offers both commands; checked once at class initialization.
     */
    private static final boolean nativeAvailable = JvmtiBridge.isAvailable(new String[] {GC_HISTOGRAM, THREAD_PRINT});
    
    public synchronized static List<HistogramEntry> readHeapHistogram() throws IOException {
        final List<HistogramEntry> entries = new ArrayList<HistogramEntry>();
        if (nativeAvailable) {
            try {
                String str = JvmtiBridge.execute(GC_HISTOGRAM, NO_ARGS);
                parseHeapHistogram(new StringReader(str), entries);
            } catch (Throwable t) {
                AgentLog.error(t);
                // Entries parsed before the failure are dropped so the fallback does not append to
                // a partial list.
                entries.clear();
                requestHeapHistogram(entries);
            }
        } else {
            requestHeapHistogram(entries);
        }
        return entries;
    }

    /**
     * The provider's heap inspection result is read as a UTF-8 stream; attach failures are logged
     * and leave the list as it is.
     */
    private static void requestHeapHistogram(final List<HistogramEntry> entries) {
        try {
            AgentAttacher.invokeOnVm(new AgentAttacher.Invocation() {
                @Override
                public Object invoke(AbstractAttachProvider vm) throws Exception {
                    return vm.inspectHeap();
                }
            }, new AgentAttacher.ReturnHandler() {
                @Override
                public void handleReturn(Object o) throws Exception {
                    parseHeapHistogram(new BufferedReader(new InputStreamReader((InputStream)o, StandardCharsets.UTF_8)), entries);
                }
            });
        } catch (Throwable t) {
            AgentLog.error(t);
        }
    }

    /**
     * Skips header lines until one starts with '-', then reads each line as rank, instance count,
     * byte count and class name, dropping the rank. Example: "1:  1200  48000  java.lang.String"
     * gives 1200 instances, 48000 bytes and java.lang.String. A line with a non-numeric count is
     * reported and skipped; without a dashed line nothing is added. Closing the reader also closes
     * the underlying stream.
     */
    private static void parseHeapHistogram(Reader reader, List<HistogramEntry> heapHistogramEntries) throws IOException {
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line = bufferedReader.readLine();
            // class lines follow the dashed separator line
            boolean classLines = false;
            while (line != null) {
                if (classLines) {
                    try {
                        StringTokenizer tokenizer = new StringTokenizer(line.trim(), " ");
                        if (tokenizer.hasMoreTokens()) {
                            HistogramEntry entry = new HistogramEntry();
                            tokenizer.nextToken();
                            if (tokenizer.hasMoreTokens()) {
                                entry.setInstances(Long.parseLong(tokenizer.nextToken()));
                                if (tokenizer.hasMoreTokens()) {
                                    entry.setBytes(Long.parseLong(tokenizer.nextToken()));
                                    if (tokenizer.hasMoreTokens()) {
                                        entry.setClassName(tokenizer.nextToken());
                                    }
                                }
                            }
                            // A line with fewer tokens leaves fields unset, and isValid decides
                            // whether such an entry is kept.
                            if (entry.isValid()) {
                                heapHistogramEntries.add(entry);
                            }
                        }
                    } catch (Throwable t) {
                        ErrorReporter.report("error creating heap histogram", t, false);
                    }
                } else if (line.startsWith("-")) {
                    classLines = true;
                }
                line = bufferedReader.readLine();
            }
        }
    }

    /**
     * The bridge text is encoded as UTF-8 into the buffer; on failure the buffer is reset so the
     * fallback output starts from empty.
     */
    public synchronized static DumpBuffer threadDump() {
        DumpBuffer output = new DumpBuffer();
        if (nativeAvailable) {
            try {
                String str = JvmtiBridge.execute(THREAD_PRINT, THREAD_PRINT_ARGS);
                Writer writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
                writer.append(str);
                writer.flush();
            } catch (Throwable t) {
                AgentLog.error(t);
                output.reset();
                requestThreadDump(output);
            }
        } else {
            requestThreadDump(output);            
        }
        return output;
    }

    /**
     * Copies the provider's stream into the buffer with no size limit and closes it; errors are
     * logged, so the buffer may hold only part of the output.
     */
    private static void requestThreadDump(final DumpBuffer output) {
        try {
            AgentAttacher.invokeOnVm(new AgentAttacher.Invocation() {
                @Override
                public Object invoke(AbstractAttachProvider vm) throws Exception {
                    return vm.getInputStream();
                }
            }, new AgentAttacher.ReturnHandler() {
                @Override
                public void handleReturn(Object o) throws Exception {
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream((InputStream)o)) {
                        FileUtils.copyStream(bufferedInputStream, output, Long.MAX_VALUE);
                    }
                }
            });
        } catch (Throwable t) {
            AgentLog.error(t);
        }
    }
    
    /**
     * bytes returns the internal array without copying; it can be longer than the content, so only
     * the first size() bytes are valid, and a later write may replace the array.
     */
    public static class DumpBuffer extends ByteArrayOutputStream {
        public byte[] bytes() {
            return buf;
        }
    }
}
