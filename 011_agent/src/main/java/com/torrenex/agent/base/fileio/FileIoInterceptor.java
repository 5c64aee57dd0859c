/*
 * Records opens, closes, reads and writes on RandomAccessFile, FileInputStream, FileOutputStream
 * and FileChannel objects as events through contextImpl. Each I/O call goes through a begin,
 * record and end hook. beginIo stores a pending FileObjectState in per-thread state, recordIo
 * consumes it once with the byte count, and endIo drops it if it is still there. Open hooks and
 * the open event creator test the path against the optional fileFilter and mark unmatched objects
 * ignored; channels are linked with their parent objects. No events are produced while the context
 * is inactive or on threads whose names start with the excluded prefix.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.calltree.ExtendedMetricsNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.callback.StringFilter;
import com.torrenex.agent.base.descriptors.Aggregator;
import com.torrenex.agent.base.descriptors.EventId;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.probes.ProcessProbe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Declares the hook names with the argument and return value kinds each hook receives.
 */
@Intercepts({
		@Intercept(name = "writeIo", flags = 34359803904L, returnType = ValueKind.VOID),
		@Intercept(name = "writeArrayIo", flags = 34359803904L, argType = ValueKind.OBJECT, returnType = ValueKind.VOID),
		@Intercept(name = "writeStringBytesIo", flags = 34359803904L, argType = ValueKind.OBJECT, returnType = ValueKind.VOID),
		@Intercept(name = "writeStringCharsIo", flags = 34359803904L, argType = ValueKind.OBJECT, returnType = ValueKind.VOID),
		@Intercept(name = "writeBytesIo", flags = 34359803904L, argType = ValueKind.INT, returnType = ValueKind.VOID),
		@Intercept(name = "readIo", flags = 34359803904L, returnType = ValueKind.INT),
		@Intercept(name = "readBytesIo", flags = 34359803904L, returnType = ValueKind.INT),
		@Intercept(name = "openFis", flags = 70656L, argType = ValueKind.OBJECT, returnType = ValueKind.VOID),
		@Intercept(name = "openFos", flags = 70656L, argType = ValueKind.OBJECT, returnType = ValueKind.VOID),
		@Intercept(name = "getChannel", flags = 70656L, returnType = ValueKind.OBJECT),
		@Intercept(name = "close", flags = 70656L, returnType = ValueKind.VOID) })
public class FileIoInterceptor extends AbstractProbe {
	// These class names are dotted, while the process class names in getInterceptionMethods use
	// slash form.
	private static final String FILE_CHANNEL_CLASS = "sun.nio.ch.FileChannelImpl";
	private static final String RANDOM_ACCESS_FILE_CLASS = "java.io.RandomAccessFile";
	private static final String TRANSFER_FROM = "transferFrom";
	private static final String TRANSFER_TO = "transferTo";
	private static final String GET_CHANNEL = "getChannel";
	public static final String WRITE = "write";
	public static final String READ = "read";
	private static final String OPEN = "open";
	private static final String CLOSE = "close";
	// Kind codes 0 to 3 follow the order of the keys added in getMetaData (Read, Write, Channel
	// read, Channel write), so writes are the odd codes.
	public static final int KIND_READ = 0;
	public static final int KIND_WRITE = 1;
	public static final int KIND_READ_CHANNEL = 2;
	public static final int KIND_WRITE_CHANNEL = 3;
	public static final int STAT_READ = 0;
	public static final int STAT_WRITE = 1;
	public static final int STAT_READ_CHANNEL = 2;
	public static final int STAT_WRITE_CHANNEL = 3;
	public static final String OPEN_FILES_NAME = "Open Files";
	public static final String OPEN_FILE_OBJECTS_NAME = "Recorded Open File Objects";
	public static final String PARENT_DIRECTORY_NAME = "Parent Directory";
	public static final String CHANNEL_READ_NAME = "Channel read";
	public static final String CHANNEL_WRITE_NAME = "Channel write";
	public static final String FILE_OPENED_NAME = "File opened";
	public static final String FILE_CLOSED_NAME = "File closed";
	// Each thread gets its own lazily created state, so a pending file node is never shared
	// between threads.
	private ThreadLocal<FileIoThreadState> threadState = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new FileIoThreadState(this));
	private StringFilter fileFilter;

	private static class FileIoThreadState extends BaseProbeState {
		/**
		 * Set by beginIo and cleared by recordIo or endIo, so it only lives for one intercepted
		 * call.
		 */
		FileObjectState pendingFile;
		// threads of the profiler itself are not recorded
		boolean inProfilerThread = Thread.currentThread().getName().startsWith("_jprofiler");

		private FileIoThreadState(AbstractProbe probe) {
			super(probe);
		}
	}

	// Node built around the looked-up value for one intercepted I/O call, with the fixed type code
	// -10.
	private static class FileObjectState extends ExtendedMetricsNode {
		private FileObjectState(Object object) {
			super(object);
		}

		@Override
		public int getTypeCode() {
			return -10;
		}
	}

	public FileIoInterceptor() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[] {
				new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, GET_CHANNEL, "()Ljava/nio/channels/FileChannel;", 70656L)
						.setTargetMethodName("getChannel"),
				new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, OPEN, "(Ljava/lang/String;I)V", 70656L).setTargetMethodName("openRa").setEnterParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(RANDOM_ACCESS_FILE_CLASS, CLOSE, "()V", 70656L).setTargetMethodName(CLOSE),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, TRANSFER_FROM, "(Ljava/nio/channels/ReadableByteChannel;JJ)J",
						34359803904L).setTargetMethodName("writeChLong"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, TRANSFER_TO, "(JJLjava/nio/channels/WritableByteChannel;)J",
						34359803904L).setTargetMethodName("readChLong"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;)I", 34359803904L).setTargetMethodName("writeChInt"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "(Ljava/nio/ByteBuffer;J)I", 34359803904L).setTargetMethodName("writeChInt"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, WRITE, "([Ljava/nio/ByteBuffer;II)J", 34359803904L).setTargetMethodName("writeChLong"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "(Ljava/nio/ByteBuffer;)I", 34359803904L).setTargetMethodName("readChInt"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "(Ljava/nio/ByteBuffer;J)I", 34359803904L).setTargetMethodName("readChInt"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, READ, "([Ljava/nio/ByteBuffer;II)J", 34359803904L).setTargetMethodName("readChLong"),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, "implCloseChannel", "()V", 70656L).setTargetMethodName(CLOSE),
				new InterceptionDefinition(FILE_CHANNEL_CLASS, "<init>", null, 70912L).setTargetMethodName("channelOpen"),
				new InterceptionDefinition("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;", 5120L)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;", 5120L)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;", 5120L)
						.setTargetMethodName("processGetOut"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;", 5120L)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;", 5120L)
						.setTargetMethodName("processGetIn"),
				new InterceptionDefinition("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;", 5120L)
						.setTargetMethodName("processGetOut"), };
	}

	@Override
	public ProbeDescriptor getMetaData() {
		ProbeDescriptor descriptor = ProbeDescriptor.create("Files")
				.setHotspot(true)
				.setCached(true)
				.setLegacy(true)
				.setControlObject(true);
		descriptor.setSettingsTitle(FILE_OPENED_NAME).setSettingsSubtitle(FILE_CLOSED_NAME);
		descriptor.addKeys(new String[] { "Read", "Write", CHANNEL_READ_NAME, CHANNEL_WRITE_NAME });
		descriptor.addSettingIds(new int[] { -16727040, -16776996, -3604636, -10172161 });
		descriptor.getSettings().setKeys(new String[] { "RandomAccessFile", "FileInputStream", "FileOutputStream", "FileChannel" });
		descriptor.getSettings().setEventType(EventType.THROUGHPUT);
		descriptor.addDetail(PARENT_DIRECTORY_NAME, ValueType.STRING, true);
		int[] writeIndices = new int[] { 1, 3 };
		int[] readIndices = new int[] { 0, 2 };
		descriptor.addPlainDescriptor("Invocation Count");
		descriptor.addIndexedCounter("Write Operations", writeIndices, "wo", false);
		descriptor.addIndexedCounter("Read Operations", readIndices, "ro", false);
		descriptor.addBooleanDescriptor("Write Throughput", false, true);
		descriptor.addIndexedGauge("Write Throughput", writeIndices, "wt", false, true);
		descriptor.addBooleanDescriptor("Read Throughput", false, true);
		descriptor.addIndexedGauge("Read Throughput", readIndices, "rt", false, true);
		descriptor.addPlainDescriptor(OPEN_FILES_NAME);
		descriptor.addStringDescriptor(OPEN_FILE_OBJECTS_NAME, "of");
		descriptor.addTag("Read", readIndices);
		descriptor.addTag("Write", writeIndices);
		descriptor.addSeries("Write Throughput", Aggregator.BYTES, "", new int[] { 1, 3 });
		descriptor.addSeries("Read Throughput", Aggregator.BYTES, "", new int[] { 0, 2 });
		return descriptor;
	}

	// Returns null when the context is inactive or when the thread is excluded; every hook checks
	// for null first and then does nothing.
	private FileIoThreadState currentState() {
		if (contextImpl.isActive()) {
			FileIoThreadState state = threadState.get();
			if (!state.inProfilerThread) {
				return state;
			}
		}
		return null;
	}

	// pendingFile is cleared before recording, so a second record call on the same thread finds
	// null and records nothing. The node returned by setAttachedValue is entered again before the
	// exit event is recorded.
	private void recordIo(Object object, int kind, int bytes) {
		FileIoThreadState state = currentState();
		if (state != null) {
			FileObjectState fileObjectState = state.pendingFile;
			if (fileObjectState != null) {
				state.pendingFile = null;
				MetricsNode currentNode = fileObjectState.setAttachedValue(contextImpl);
				RecordEvent exitEvent = contextImpl.recordNodeWithKind(state.backend, fileObjectState, kind, object);
				// Negative results, such as -1 at end of stream, count as 0 bytes.
				bytes = Math.max(bytes, 0);
				// kinds 1 and 3 are writes
				fileObjectState.setKindWithExtra(
						kind == 1 || kind == 3 ? 10 : 11, bytes, 1);
				exitEvent.withFlags(bytes);
				contextImpl.enterNode(state.backend, currentNode);
				contextImpl.record(state.backend, exitEvent);
			}
		}
	}

	private void beginIo(Object object, int kind) {
		FileIoThreadState state = currentState();
		if (state != null) {
			// A null lookup leaves no pending node, so the matching record call does nothing.
			Object result = contextImpl.lookupValue(state.backend, object, kind, true);
			if (result != null) {
				state.pendingFile = new FileObjectState(result);
				ProbeRegistry.exitSite(contextImpl, state.pendingFile);
			}
		}
	}

	// After recordIo this does nothing; otherwise it discards the node so a later call on this
	// thread cannot pick it up.
	private void endIo() {
		FileIoThreadState state = currentState();
		if (state != null) {
			state.pendingFile = null;
		}
	}

	public void beginWrite(Object object) {
		beginIo(object, 1);
	}

	// A single-byte write always counts 1 byte.
	public void recordWrite(Object object) {
		recordIo(object, 1, 1);
	}

	public void endWrite() {
		endIo();
	}

	public void beginWrite2(Object object) {
		beginIo(object, 1);
	}

	// The write count comes from the intercepted call's int result and is clamped at 0 in
	// recordIo.
	public void recordWriteCount(Object object, int result) {
		recordIo(object, 1, result);
	}

	public void endWrite2() {
		endIo();
	}

	public void beginWrite3(Object object) {
		beginIo(object, 1);
	}

	public void recordWriteBytes(Object object, byte[] bytes) {
		// A null array counts as 0 bytes; otherwise the whole array length is counted.
		recordIo(object, 1, bytes == null ? 0 : bytes.length);
	}

	public void endWrite3() {
		endIo();
	}

	public void beginWrite4(Object object) {
		beginIo(object, 1);
	}

	public void recordWriteString(Object object, String string) {
		// Each char of the string counts as one byte.
		recordIo(object, 1, string == null ? 0 : string.length());
	}

	public void endWrite4() {
		endIo();
	}

	public void beginWrite5(Object object) {
		beginIo(object, 1);
	}

	public void recordWriteChars(Object object, String string) {
		// Each char counts as two bytes, e.g. 10 chars give 20.
		recordIo(object, 1, string == null ? 0 : string.length() * 2);
	}

	public void endWrite5() {
		endIo();
	}

	public void beginRead(Object object) {
		beginIo(object, 0);
	}

	public void recordReadCount(int result, Object object) {
		// A single-byte read: a result of -1 counts 0 bytes and any other result counts 1 byte.
		recordIo(object, 0, result < 0 ? 0 : 1);
	}

	public void endRead() {
		endIo();
	}

	public void beginRead2(Object object) {
		beginIo(object, 0);
	}

	public void recordRead(int result, Object object) {
		// Bulk reads count the returned number of bytes, with -1 counted as 0.
		recordIo(object, 0, Math.max(result, 0));
	}

	public void endRead2() {
		endIo();
	}

	public void beginWriteChannel(Object object) {
		beginIo(object, 3);
	}

	public void recordWriteChannel(int result, Object object) {
		recordIo(object, 3, Math.max(result, 0));
	}

	public void endWriteChannel() {
		endIo();
	}

	public void beginWriteChannel2(Object object) {
		beginIo(object, 3);
	}

	public void recordWriteChannelLong(long result, Object object) {
		// The long result is clamped at 0 and then narrowed to int before recording.
		recordIo(object, 3, (int) (result < 0 ? 0 : result));
	}

	public void endWriteChannel2() {
		endIo();
	}

	public void beginReadChannel(Object object) {
		beginIo(object, 2);
	}

	public void recordReadChannel(int result, Object object) {
		recordIo(object, 2, Math.max(result, 0));
	}

	public void endReadChannel() {
		endIo();
	}

	public void beginReadChannel2(Object object) {
		beginIo(object, 2);
	}

	public void recordReadChannelLong(long result, Object object) {
		recordIo(object, 2, (int) (result < 0 ? 0 : result));
	}

	public void endReadChannel2() {
		endIo();
	}

	private void recordOpen(Object object, String path, int kind) {
		FileIoThreadState state = currentState();
		if (state != null) {
			recordOpenWithState(object, path, kind, state);
		}
	}

	// A tracked path produces an event named after the file, with its parent directory as detail;
	// for example /tmp/a/log.txt gives the name log.txt and the detail /tmp/a. Untracked objects
	// are marked ignored instead.
	private void recordOpenWithState(Object object, String path, int kind, FileIoThreadState state) {
		if (isTrackedFile(path)) {
			File file = new File(path);
			contextImpl.record(state.backend, contextImpl.recordCall(state.backend, file.getName(), object, kind, new Object[] { file.getParent() }));
		} else {
			contextImpl.markIgnored(object);
		}
	}

	// A filter that throws is treated as a match, so the file is tracked; the stack trace is
	// printed only when user-script debugging is on.
	private boolean isTrackedFile(String path) {
		try {
			// without a filter every file is tracked
			if (fileFilter == null) {
				return true;
			}
			return fileFilter.matchName(GlobalContextStore.getInstance(), path);
		} catch (Throwable error) {
			if (isDebugUserScripts()) {
				error.printStackTrace();
			}
		}
		return true;
	}

	// The open kind follows the settings key order: 0 RandomAccessFile, 1 FileInputStream, 2
	// FileOutputStream.
	public void recordOpenKind1(Object object, String path) {
		recordOpen(object, path, 1);
	}

	public void recordOpenKind2(Object object, String path) {
		recordOpen(object, path, 2);
	}

	public void recordOpenKind0(Object object, String path) {
		recordOpen(object, path, 0);
	}

	// Records a channel open with kind 3 only when its parent field is null; channels with a
	// parent are linked instead. The path field is used when it holds a String, otherwise the
	// placeholder text is used.
	public void checkFileCreationInfo(Object object) {
		FileIoThreadState state = currentState();
		if (state != null) {
			if (Reflect.getFieldValueOr(object, object.getClass(), null, "parent", null) == null) {
				String path = "<no creation info available>";
				Object field = Reflect.getFieldValueOr(object, object.getClass(), null, "path", "<no creation info available>");
				if (field instanceof String) {
					path = (String) field;
				}
				recordOpenWithState(object, path, 3, state);
			}
		}
	}

	public void recordFileClose(Object object) {
		FileIoThreadState state = currentState();
		if (state != null) {
			// Only exit events with a non-zero id are recorded.
			RecordEvent exitEvent = contextImpl.recordObject(state.backend, object);
			if (exitEvent.getId() != 0) {
				contextImpl.record(state.backend, exitEvent);
			}
		}
	}

	public void recordInputStream(InputStream inputStream) {
		// For process streams, the input side is marked only when it unwraps to a FileInputStream,
		// while the output side marks whatever unwrapOutput returns.
		if (currentState() != null) {
			InputStream unwrapped = ProcessProbe.unwrapInput(inputStream);
			if (unwrapped instanceof FileInputStream) {
				contextImpl.markObject(unwrapped);
			}
		}
	}

	public void recordOutputStream(OutputStream outputStream) {
		if (currentState() != null) {
			contextImpl.markObject(ProcessProbe.unwrapOutput(outputStream));
		}
	}

	public void recordChannel(FileChannel fileChannel, Object object) {
		if (currentState() != null) {
			// Links the channel with the object it was obtained from through linkObjects.
			contextImpl.linkObjects(fileChannel, object, true, false);
		}
	}

	@Override
	public EventRecorder.EventCreator getOpenEventCreator() {
		return new EventRecorder.EventCreator() {
			private Object parentObject;
			private Object channelObject;
			private boolean tracked;

			@Override
			public RecordEvent create(Object object, EventId eventId) {
				String path = "<no creation info available>";
				try {
					if (object != null) {
						// A FileChannelImpl with a parent is described by its parent, and the
						// channel is kept for linking. For other objects, a FileChannel found in
						// their channel field is kept instead.
						if (object.getClass().getName().equals(FILE_CHANNEL_CLASS)) {
							Object parent = Reflect.getFieldValueOr(object, object.getClass(), null, "parent", null);
							if (parent != null) {
								parentObject = parent;
								channelObject = object;
								object = parent;
							}
						} else {
							Object channel = Reflect.getFieldValueOr(object, object.getClass(), null, "channel", null);
							if (channel instanceof FileChannel) {
								parentObject = channel;
								channelObject = object;
							}
						}
						// Type codes follow the settings key order: 0 RandomAccessFile, 1
						// FileInputStream, 2 FileOutputStream, 3 FileChannel.
						if (object instanceof FileInputStream) {
							eventId.setType(1);
						} else if (object instanceof FileOutputStream) {
							eventId.setType(2);
						} else if (object instanceof RandomAccessFile) {
							eventId.setType(0);
						} else if (object.getClass().getName().equals(FILE_CHANNEL_CLASS)) {
							eventId.setType(3);
						}
						Object field = Reflect.getFieldValueOr(object, object.getClass(), null, "path", "<no creation info available>");
						if (field instanceof String) {
							path = (String) field;
						}
					}
				} catch (Throwable error) {
				}
				if (isTrackedFile(path)) {
					tracked = true;
					// identity check: only a path actually read from the object is split
					if (path != "<no creation info available>") {
						try {
							File file = new File(path);
							eventId.setDetails(new Object[] { file.getParent() });
							path = file.getName();
						} catch (Throwable throwable) {
						}
					}
					return contextImpl.createEvent(path, eventId);
				}
				tracked = false;
				return null;
			}

			@Override
			public void finish() {
				// Acts only when create found a parent and channel pair: the pair is linked if the
				// file was tracked, and otherwise the parent is marked ignored.
				if (parentObject != null && channelObject != null) {
					if (tracked) {
						contextImpl.linkObjects(parentObject, channelObject, false, false);
					} else {
						contextImpl.markIgnored(parentObject);
					}
				}
				parentObject = null;
				channelObject = null;
			}
		};
	}

	@Override
	public void setConfiguration(ClassNames config, ProbeState settings, boolean typeOnly) {
		// The filter is replaced only by a FileFilterConfig; any other configuration leaves the
		// earlier filter in place.
		super.setConfiguration(config, settings, typeOnly);
		if (config instanceof FileFilterConfig) {
			fileFilter = ((FileFilterConfig) config).getFileFilter();
		}
	}
}
