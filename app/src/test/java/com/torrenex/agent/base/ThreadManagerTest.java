package com.torrenex.agent.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.AbstractProbe2;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The per-thread managers of native handles, as the native library creates them: a virtual thread's manager
 * drops what it records until it is linked to its carrier's, then the carrier's manager keeps it per
 * recorder until it is taken; a timed record gets the elapsed time.
 */
public class ThreadManagerTest {

	@Test
	public void virtualThreadRecordsReachItsCarrier() throws Exception {
		ProbeContext probe = new ProbeContext("test.SiteProbe", EventRecorder.class, new AbstractProbe2() { }, 7);
		EventRecorder recorder = probe.getCollector();
		ThreadManager.PlatformThreadManager carrier = (ThreadManager.PlatformThreadManager) ThreadManager.createManager(false, 11, 11);
		ThreadManager virtual = ThreadManager.createManager(true, 12, 0);

		virtual.recordSite(recorder, probe.recordNamed("before link"), 3);
		virtual.linkParent(carrier);
		RecordEvent call = probe.recordNamed("call");
		virtual.recordSite(recorder, call, 3);
		assertEquals(List.of(call), carrier.takeSiteData(recorder).records);
		assertNull(carrier.takeSiteData(recorder));

		MetricsNode node = new MetricsNode(null, 5, 1, 0);
		ThreadManager.startTiming(node);
		Thread.sleep(2);
		ThreadManager.stopTiming(node);
		assertTrue(node.getWaitTime() >= 2005, String.valueOf(node.getWaitTime()));
		assertEquals(0, node.getBlockTime());
	}
}
