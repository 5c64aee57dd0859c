package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.Availability;
import com.torrenex.agent.base.jfr.model.JfrSnapshot;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * GC data recorded from JFR in this VM, started and stopped as the agent does, and the snapshot written.
 */
class JfrBridgeTest {

	@Test
	void gcDataRecordedAndWritten() throws Exception {
		assertEquals(Availability.AVAILABLE, JfrBridge.getAvailability());
		JfrBridge.setTimeOffset(0);
		try {
			JfrSnapshot snapshot = JfrSnapshot.EMPTY;
			for (int i = 0; i < 100 && snapshot.gcEvents.length == 0; i++) {
				System.gc();
				Thread.sleep(200);
				snapshot = JfrBridge.getRecorder().takeSnapshot(false);
			}
			assertTrue(snapshot.recordingActive);
			assertTrue(snapshot.gcEvents.length > 0, "no GC event recorded");
			assertTrue(snapshot.gcEvents[0].duration > 0 && snapshot.gcEvents[0].name != null);
			assertTrue(snapshot.heapSummaries.length > 0);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			JfrBridge.writeSnapshot(new DataOutputStream(bytes));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			assertTrue(in.readBoolean());
			assertTrue(in.readInt() >= snapshot.gcEvents.length);
			// the writing snapshot does not clear, a clearing one does
			assertTrue(JfrBridge.getRecorder().takeSnapshot(true).gcEvents.length > 0);
			assertFalse(JfrBridge.getRecorder().takeSnapshot(false).recordingActive);
		} finally {
			JfrBridge.setEnabled(false);
		}
		// stopped: the header tells that recording ran since the last full write, once
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		JfrBridge.writeSnapshot(new DataOutputStream(header), false);
		JfrBridge.writeSnapshot(new DataOutputStream(header), false);
		assertArrayEquals(new byte[] {0, 1, 0, 0}, header.toByteArray());
	}
}
