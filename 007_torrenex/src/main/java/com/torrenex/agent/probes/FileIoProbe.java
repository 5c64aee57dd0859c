/*
 * Records file and process I/O by hooking JDK methods: RandomAccessFile open, close and
 * getChannel, FileChannelImpl reads, writes and transfers, and the stream getters of process
 * classes, plus the stream methods listed in the class annotation. Each read or write has three
 * handlers: Enter, Exit and Exception. The Enter handler stores a pending entry in per-thread
 * state. The Exit handler takes that entry and emits an event carrying a byte or call count. The
 * Exception handler drops the entry. Open handlers record the file name and its parent directory,
 * and close emits an object event. Every handler does nothing when the engine is not ready or the
 * thread is the profiler's own.
 */
package com.torrenex.agent.probes;

import com.torrenex.agent.probe3.AbstractInterceptor;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe2.Interceptor;
import com.torrenex.agent.core.probe.spec.Instrumented;
import com.torrenex.agent.core.probe.spec.MethodSpec;
import com.torrenex.agent.core.probe.annotation.JavaType;
import com.torrenex.agent.telemetry.model.ChartDescriptor;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.instrument.tracking.Tracker;
import com.torrenex.agent.core.telemetry.data.ValueType;
import com.torrenex.agent.probe2.Arguments;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ValueKind;
import com.torrenex.agent.util.BytecodeHook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Byte code interceptors to track file I/O.
 */
@Instrumented(methods = { //
@MethodSpec(name = "writeIo", flags = 65536, returnType = JavaType.VOID), //
    @MethodSpec(name = "writeBytesIo", flags = 65536, paramType = JavaType.INT, returnType = JavaType.VOID), //
    @MethodSpec(name = "readIo", flags = 65536, returnType = JavaType.INT), //
    @MethodSpec(name = "readBytesIo", flags = 65536, returnType = JavaType.INT), //
    @MethodSpec(name = "openFis", flags = 70656, paramType = JavaType.OBJECT, returnType = JavaType.VOID), //
    @MethodSpec(name = "openFos", flags = 70656, paramType = JavaType.OBJECT, returnType = JavaType.VOID), //
    @MethodSpec(name = "getChannel", flags = 70656, returnType = JavaType.OBJECT), //
    @MethodSpec(name = "close", flags = 70656, returnType = JavaType.VOID) })
public class FileIoProbe extends AbstractInterceptor {
    // Serve both as the JDK method names for the channel hooks in openScope and as the ids that
    // getConfig maps onto the read and write series.
    public static final String WRITE = "write";
    public static final String READ = "read";

    public static final String WRITE_BYTES = "writeBytes";
    public static final String READ_BYTES = "readBytes";
    private static final String OPEN = "open";
    private static final String CLOSE = "close";
    // Class names use slash form because the hooks match classes in bytecode.
    private static final String FILE_CHANNEL_IMPL_CLASS = "sun/nio/ch/FileChannelImpl";
    private static final String RANDOM_ACCESS_FILE_CLASS = "java/io/RandomAccessFile";
    private static final String TRANSFER_FROM = "transferFrom";
    private static final String TRANSFER_TO = "transferTo";
    private static final String GET_CHANNEL = "getChannel";

    public static final int MODE_NONE = 0;
    public static final int MODE_ENTER = 1;
    public static final int MODE_EXIT = 2;

    // Passed as the kind to startIo and recordBytes, and used as series indexes in getConfig.
    // Their order matches the series names Read, Write, Channel read and Channel write.
    public static final int KIND_READ = 0;
    public static final int KIND_WRITE = 1;
    public static final int KIND_CHANNEL_READ = 2;
    public static final int KIND_CHANNEL_WRITE = 3;

    // Each thread gets its own state on its first get. Between an Enter handler and its Exit or
    // Exception handler, it holds the pending tracked entry.
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {

        @Override
        protected ThreadState initialValue() {
            return createState();
        };

        protected ThreadState createState() {
            // Binds the state to this probe instance, so each probe instance keeps separate
            // per-thread state.
            return new ThreadState(FileIoProbe.this);
        }
    };

    @Override
    public InterceptionMethod[] openScope() {
        // Each hook pairs a JDK method (class, name, descriptor) with a handler base name. For
        // example, writeChInt resolves to writeChIntEnter, writeChIntExit and writeChIntException
        // here. The process getters are hooked on both ProcessImpl and UNIXProcess. openRa is
        // given argument index 0, which is the file name.
        return new InterceptionMethod[] {
                new BytecodeHook(RANDOM_ACCESS_FILE_CLASS, GET_CHANNEL, "()Ljava/nio/channels/FileChannel;", 70656)
                    .withMethod("getChannel"),
                new BytecodeHook(RANDOM_ACCESS_FILE_CLASS, OPEN, "(Ljava/lang/String;I)V", 70656).withMethod("openRa")
                    .withArgs(new int[] { 0 }),
                new BytecodeHook(RANDOM_ACCESS_FILE_CLASS, CLOSE, "()V", 70656).withMethod("close"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, TRANSFER_FROM,
                    "(Ljava/nio/channels/ReadableByteChannel;JJ)J", 65536)
                    .withMethod("writeChLong"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, TRANSFER_TO, "(JJLjava/nio/channels/WritableByteChannel;)J",
                    65536)
                    .withMethod("readChLong"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;)I", 65536).withMethod("writeChInt"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;J)I", 65536).withMethod("writeChInt"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, WRITE, "([Ljava/nio/ByteBuffer;II)J", 65536)
                    .withMethod("writeChLong"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, READ, "(Ljava/nio/ByteBuffer;)I", 65536).withMethod("readChInt"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, READ, "(Ljava/nio/ByteBuffer;J)I", 65536).withMethod("readChInt"),
                new BytecodeHook(FILE_CHANNEL_IMPL_CLASS, READ, "([Ljava/nio/ByteBuffer;II)J", 65536).withMethod("readChLong"),
                new BytecodeHook("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 70656)
                    .withMethod("processGetIn"),
                new BytecodeHook("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 70656)
                    .withMethod("processGetIn"),
                new BytecodeHook("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 70656)
                    .withMethod("processGetOut"),
                new BytecodeHook("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 70656)
                    .withMethod("processGetIn"),
                new BytecodeHook("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 70656)
                    .withMethod("processGetIn"),
                new BytecodeHook("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 70656)
                    .withMethod("processGetOut")

        };
    };

    @Override
    public MetricBuilder getConfig() {
        // The builder is cast to ChartDescriptor so the chart-specific setters below can be
        // chained on it.
        ChartDescriptor dc = (ChartDescriptor) MetricBuilder.create("Files").setExpanded(true).setVisible(true)
            .setHidden(true).setNormalized(true);
        dc.setOpenLabel("File opened").setCloseLabel("File closed");
        dc.setSeriesNames(new String[] { "Read", "Write", "Channel read", "Channel write" });
        // One color index per kind, in the same order as the series names above.
        dc.setSeriesIndexes(new int[] { ENTER_COLOR, EXIT_COLOR, EXCEPTION_COLOR, DEFAULT_COLOR });
        dc.setTags(new String[] { "RandomAccessFile", "FileInputStream", "FileOutputStream" });
        dc.setValueType(ValueType.TEXT);
        dc.addLine("Parent Directory", ValueKind.STRING_KIND, true);

        // Each group combines plain stream and channel kinds. Histograms, rates and the ids at the
        // end all reuse these arrays, so the write figures always sum both write kinds.
        int[] writeSeries = new int[] { KIND_WRITE, KIND_CHANNEL_WRITE };
        int[] readSeries = new int[] { KIND_READ, KIND_CHANNEL_READ };

        dc.addSeries("Invocation Count");
        dc.addHistogram("Write Operations", writeSeries, "wo", false);
        dc.addHistogram("Read Operations", readSeries, "ro", false);
        dc.addSeries("Throughput");
        dc.addRate("Write Throughput", writeSeries, "wt", false);
        dc.addRate("Read Throughput", readSeries, "rt", false);
        dc.addSeries("Open Files");
        dc.addGauge("Recorded Open File Objects", "of");

        // Maps the READ and WRITE ids onto the grouped read and write series.
        dc.addId(READ, readSeries);
        dc.addId(WRITE, writeSeries);
        return dc;
    };

    // Returns null when the engine is not ready or the thread is the profiler's own. Every handler
    // checks for null and then skips all work, so the probe does not record its own I/O.
    private ThreadState currentState() {
        if (engine.isReady()) {
            ThreadState ts = threadState.get();
            if (!ts.profilerThread) {
                return ts;
            }
        }
        return null;
    }

    // Emits an event only if startIo left a pending entry on this thread; otherwise the call is
    // ignored. For example, readBytesIoExit with result 512 reaches here with count 512, and the
    // tracker for kind KIND_READ gets count 512.
    private void recordBytes(Object stream, int kind, int count) {
        ThreadState ts = currentState();
        if (ts != null) {
            BaseEntry te = ts.tracked;
            if (te != null) {
                // The pending entry is cleared before dispatching. A later exit on this thread
                // without a fresh startIo therefore cannot reuse it.
                ts.tracked = null;
                BaseEntry paa = te.resolve(engine);
                engine.dispatch(ts.hook, paa);
                // The tracker starts at the original pending entry, not the resolved one, and
                // takes the kind and stream. Its count is set before the engine accepts it.
                Tracker it = (Tracker) engine.startCallAt(ts.hook, te, kind, stream);
                it.setCount(count);
                engine.accept(it);
            }
        }
    }

    // A pending entry is stored only when the engine returns a value for this stream and kind.
    // Streams the engine does not know about produce no event at exit.
    private void startIo(Object stream, int kind) {
        ThreadState ts = currentState();
        if (ts != null) {
            Object tl = engine.getValueAt(ts.hook, stream, kind, true);
            if (tl != null) {
                ts.tracked = new TrackedObject(tl);
                ProbeControl.exitEvent(engine, ts.tracked);
            }
        }
    }

    // Used on the exception path so the next exit on this thread cannot attach its count to a
    // stale entry.
    private void clearState() {
        ThreadState ts = currentState();
        if (ts != null) {
            ts.tracked = null;
        }
    }

    public void writeIoEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_WRITE);
    }

    public void writeIoExit(Class clazz, Object arg0) {
        // A single-byte write always counts as 1.
        recordBytes(arg0, KIND_WRITE, 1);
    }

    public void writeIoException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void writeBytesIoEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_WRITE);
    }

    public void writeBytesIoExit(Class clazz, Object arg0, int arg1) {
        recordBytes(arg0, KIND_WRITE, arg1);
    }

    public void writeBytesIoException(Throwable exc, Class clazz, Object arg0, int arg1) {
        clearState();
    }

    public void readIoEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_READ);
    }

    public void readIoExit(int result, Class clazz, Object arg0) {
        // A single-byte read returns -1 at end of stream, which counts as 0. Any other result
        // counts as 1, whatever the byte value.
        recordBytes(arg0, KIND_READ, result < 0 ? 0 : 1);
    }

    public void readIoException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void readBytesIoEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_READ);
    }

    public void readBytesIoExit(int result, Class clazz, Object arg0) {
        // A negative result (end of stream) counts as 0; otherwise the number of bytes read is
        // counted.
        recordBytes(arg0, KIND_READ, result < 0 ? 0 : result);
    }

    public void readBytesIoException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void writeChIntEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_CHANNEL_WRITE);
    }

    public void writeChIntExit(int result, Class clazz, Object arg0) {
        recordBytes(arg0, KIND_CHANNEL_WRITE, result < 0 ? 0 : result);
    }

    public void writeChIntException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void writeChLongEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_CHANNEL_WRITE);
    }

    // Negative results count as 0. Non-negative long byte counts are capped at Integer.MAX_VALUE
    // for the event.
    public void writeChLongExit(long result, Class clazz, Object arg0) {
        // For example, a transfer returning 3000000000 records 2147483647, and -1 records 0.
        recordBytes(arg0, KIND_CHANNEL_WRITE, (int) Math.min(Integer.MAX_VALUE, result < 0 ? 0 : result));
    }

    public void writeChLongException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void readChIntEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_CHANNEL_READ);
    }

    public void readChIntExit(int result, Class clazz, Object arg0) {
        recordBytes(arg0, KIND_CHANNEL_READ, result < 0 ? 0 : result);
    }

    public void readChIntException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    public void readChLongEnter(Class clazz, Object arg0) {
        startIo(arg0, KIND_CHANNEL_READ);
    }

    public void readChLongExit(long result, Class clazz, Object arg0) {
        // Same clamping as writeChLongExit: -1 becomes 0 and values above Integer.MAX_VALUE become
        // Integer.MAX_VALUE.
        recordBytes(arg0, KIND_CHANNEL_READ, (int) Math.min(Integer.MAX_VALUE, result < 0 ? 0 : result));
    }

    public void readChLongException(Throwable exc, Class clazz, Object arg0) {
        clearState();
    }

    private void recordFileAccess(Object object, String name, int kind) {
        ThreadState ts = currentState();
        if (ts != null) {
            // File splits the path: "/tmp/a.log" gives name "a.log" and parent "/tmp". A bare
            // "a.log" gives a null parent. The parent fills the "Parent Directory" line.
            File file = new File(name);
            engine.accept(engine.startIndexedIn(ts.hook, file.getName(), object, kind,
                new Object[] { file.getParent() }));
        }
    }

    /** Intercept FileInputStream open. */
    public void openFis(Class clazz, Object arg0, String arg1) {
        // Kind values 0, 1 and 2 follow the tag order RandomAccessFile, FileInputStream,
        // FileOutputStream.
        recordFileAccess(arg0, arg1, 1);
    }

    /** Intercept FileOutputStream open. */
    public void openFos(Class clazz, Object arg0, String arg1) {
        recordFileAccess(arg0, arg1, 2);
    }

    /** Intercept RandomAccessFile open. Note that this open method only has 2 arguments. */
    public void openRa(Class clazz, Object arg0, String arg1) {
        recordFileAccess(arg0, arg1, 0);
    }

    public void close(Class clazz, Object arg0) {
        ThreadState ts = currentState();
        if (ts != null) {
            // An event is emitted only when the engine returns at least one argument for this
            // object.
            Arguments ir = engine.startObjectIn(ts.hook, arg0);
            if (ir.count() != 0) {
                engine.accept(ir);
            }
        }
    }

    /** Intercept process streams (input and error) */
    public void processGetIn(InputStream ret, Class clazz, Object arg0) {
        if (currentState() != null) {
            // The returned stream is unwrapped first, and only an underlying FileInputStream is
            // released.
            InputStream is = ProcessProbe.unwrapInput(ret);
            if (is instanceof FileInputStream) {
                engine.release(is);
            }
        }
    };

    /** Intercept process streams (output) */
    public void processGetOut(OutputStream ret, Class clazz, Object arg0) {
        if (currentState() != null) {
            // Unlike processGetIn, the unwrapped output stream is released with no type check.
            engine.release(ProcessProbe.unwrapOutput(ret));
        }
    };

    /**
     * Intercept getChannel().
     */
    public void getChannel(FileChannel ret, Class clazz, Object arg0) {
        if (currentState() != null) {
            // Hands the engine the returned channel together with the RandomAccessFile it came
            // from.
            engine.lookup(ret, arg0);
        }
    }

    private static class ThreadState extends BaseContext {
        BaseEntry tracked;
        /**
         * Computed once when the state is created, from the thread name at that moment. Renaming
         * the thread later does not change it.
         */
        boolean profilerThread = Thread.currentThread().getName().startsWith("_jprofiler");

        private ThreadState(AbstractInterceptor it) {
            super(it);
        }
    };

    private static class TrackedObject extends BaseEntry {
        private TrackedObject(Object object) {
            super(object);
        }

        @Override
        public int getProbeId() {
            return -10;
        }
    }
}
