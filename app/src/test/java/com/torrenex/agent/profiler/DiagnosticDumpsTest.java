package com.torrenex.agent.profiler;

import com.torrenex.agent.result.HistogramEntry;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Class histogram and thread dump of the running VM through its diagnostic commands.
 */
class DiagnosticDumpsTest {

	@Test
	void histogramAndThreadDump() throws Exception {
		List<HistogramEntry> histogram = DiagnosticDumps.getClassHistogram();
		HistogramEntry strings = null;
		for (HistogramEntry entry : histogram) {
			assertTrue(entry.getInstances() > 0 && entry.getBytes() > 0, entry.getClassName());
			if (entry.getClassName().equals("java.lang.String")) {
				strings = entry;
			}
		}
		assertNotNull(strings, "no row for java.lang.String in " + histogram.size() + " rows");

		Thread waiting = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// ends the thread
			}
		}, "dumped-thread");
		waiting.start();
		try {
			DiagnosticDumps.DumpBuffer dump = DiagnosticDumps.getThreadDump();
			String text = new String(dump.getBytes(), 0, dump.size(), StandardCharsets.UTF_8);
			assertTrue(text.contains("\"dumped-thread\""), text);
			assertTrue(text.contains("java.lang.Thread.sleep"), text);
		} finally {
			waiting.interrupt();
		}
	}
}
