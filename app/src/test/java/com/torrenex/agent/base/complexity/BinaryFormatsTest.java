package com.torrenex.agent.base.complexity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.callback.ComputeLongCallback;
import com.torrenex.agent.base.io.ExtendedDataInputStream;
import com.torrenex.agent.base.io.ExtendedDataOutputStream;
import com.torrenex.agent.base.io.GrowableByteArrayOutputStream;
import com.torrenex.agent.base.io.LimitedInputStream;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.session.SessionLoader;
import com.torrenex.agent.xml.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's binary helpers (pointer-sized values, nullable strings, growing and limited streams)
 * and the complexity data: the recorded batches and the complexity report with its scripts.
 */
public class BinaryFormatsTest {

	@TempDir
	Path dir;

	@Test
	public void pointersAndStringsRoundTrip() throws Exception {
		for (int pointerSize : new int[] {4, 8}) {
			GrowableByteArrayOutputStream bytes = new GrowableByteArrayOutputStream(2);
			ExtendedDataOutputStream out = new ExtendedDataOutputStream(bytes, pointerSize);
			out.writePointer(0x12345678L);
			out.writeString("grüße");
			out.writeString(null);
			out.flush();
			assertEquals(pointerSize + 4 + 7 + 4, bytes.size());

			ExtendedDataInputStream in = new ExtendedDataInputStream(new LimitedInputStream(new ByteArrayInputStream(bytes.toByteArray())), pointerSize);
			assertEquals(0x12345678L, in.readPointerSized());
			assertEquals("grüße", in.readString());
			assertNull(in.readString());
		}
	}

	@Test
	public void complexityBatchesAndReportRoundTrip() throws Exception {
		// the session configures the method; the native hooks call invokeHook and popCall around each call
		ConfigNode methods = new ConfigNode();
		methods.parseString("<complexityMethods><method className='a.Sort' methodName='sort' signature='([I)V'>"
				+ "<script compiledClassName='SortSize'/></method></complexityMethods>");
		ComplexityRegistry.configure(methods, new int[] {5});
		ComplexityRegistry.setEnabled(true);
		ComplexityRegistry.Lookup lookup = (scriptName, id) -> new ComputeLongCallback() {
			@Override
			public long computeLong(ContextStore store, Class klass, Object start, Object a1, Object a2, Object a3, Object a4, Object a5) {
				return ((int[]) start).length;
			}

			@Override
			public long computeLongArgs(ContextStore store, Class klass, Object start, Object[] args) {
				return -1;
			}
		};
		// a recursion four calls deep is timed once, at its outermost call, and the calls after it are timed too
		for (int depth = 0; depth < 4; depth++) {
			ComplexityRegistry.invokeHook(5, BinaryFormatsTest.class, lookup, new int[30], null, null, null, null, null);
		}
		for (int depth = 0; depth < 4; depth++) {
			ComplexityRegistry.popCall();
		}
		for (int size : new int[] {10, 10, 20}) {
			ComplexityRegistry.invokeHook(5, BinaryFormatsTest.class, lookup, new int[size], null, null, null, null, null);
			ComplexityRegistry.popCall();
		}
		ComplexityRegistry.setEnabled(false);
		List<ComplexityBatch> batches = ProbeRegistry.getProbes().complexityBatches;
		assertEquals(1, batches.size());
		assertEquals("a.Sort", batches.get(0).getClassName());
		assertEquals(3, batches.get(0).getDataPoints().size());
		int calls = 0;
		for (DataPoint point : batches.get(0).getDataPoints()) {
			calls += point.getCount();
			assertEquals(point.getInput() == 10 ? 2 : 1, point.getCount());
		}
		assertEquals(4, calls);

		// the report keeps each method with its compiled script; reading it makes the script loadable
		File root = dir.toFile();
		byte[] script = new byte[] {(byte) 0xca, (byte) 0xfe, 1, 2};
		Files.createDirectories(dir.resolve("scripts"));
		Files.write(dir.resolve("scripts/SortSize.class"), script);
		ComplexityReport report = new ComplexityReport();
		report.getEntries().add(new ComplexityReport.ComplexityEntry("scripts.SortSize", new File[] {root}, "a.Search", "find", "([II)I"));
		GrowableByteArrayOutputStream bytes = new GrowableByteArrayOutputStream();
		report.writeTo(new ExtendedDataOutputStream(bytes), 69);
		ExtendedDataInputStream in = new ExtendedDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(bytes.size() - 4, in.readInt());
		ComplexityReport read = new ComplexityReport();
		// the entries are read; intercepting a method that was not configured before is the native library's
		assertThrows(UnsatisfiedLinkError.class, () -> read.readFrom(in, 69));
		assertEquals("find", read.getEntries().get(0).getMethodName());
		assertEquals("scripts.SortSize", read.getEntries().get(0).getScript());
		assertArrayEquals(script, SessionLoader.compiledScripts.get(SessionLoader.qualifyName("scripts.SortSize")));
	}
}
