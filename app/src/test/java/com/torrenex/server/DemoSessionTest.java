package com.torrenex.server;

import com.shared.common.stats.Counter;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.common.security.PasswordCodec;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.f.server.DemoServer;
import com.torrenex.rmi.api.RemoteServer;
import com.torrenex.rmi.api.ServerApi;
import com.torrenex.server.core.ServerContext;
import com.torrenex.transactions.navigation.Direction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The demo session that a server in demo mode gives at login, whether the client claims it or not.
 */
class DemoSessionTest {

	private static final long DAY = 24 * 3600000L;

	@TempDir
	Path install;

	/**
	 * The dashboard and samples are generated for the VMs that the server knows; saving users, downloads and
	 * every operation for profilers that a profiler asks for are refused, view settings are not kept.
	 */
	@Test
	void demoSessionShowsGeneratedDashboardAndRefusesChanges() throws Exception {
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			RemoteServer client = locate(server);
			client.initializeSystem("admin", "The Admin", "admin@localhost", PasswordCodec.hash("secret"), List.of(), new SmtpConfig(), new GroupConfig());
			((ServerApi) client.login("admin", "secret", false)).saveUser(
					new User("profiler", "A Profiler", PasswordCodec.hash("secret"), "profiler@localhost", AccessLevel.PROFILER));
		}
		Map<String, String> settings = ServerTestSupport.settings(install);
		settings.put("demo", "true");
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			VM vmA = new VM(VmType.NAMED, 1, 1, "vmA", "web");
			VM vmB = new VM(VmType.NAMED, 2, 2, "vmB", "backend/db");
			server.get(ServerContext.class).addVm(vmA);
			server.get(ServerContext.class).addVm(vmB);
			RemoteServer client = locate(server);
			ServerApi demo = (ServerApi) client.login("admin", "secret", client.isDemoMode());

			Group<Map<ThresholdIdentifier, Counter>> root = demo.getDashboardGroups();
			Group<Map<ThresholdIdentifier, Counter>> db = root.getGroupChildren().get(new VmIdentifier("backend", VmType.GROUP)).getGroupChildren()
					.get(new VmIdentifier("db", VmType.GROUP));
			assertEquals(List.of(vmB), List.copyOf(db.getVmDataMap().keySet()));
			assertEquals(sum(root.getGroupChildren().get(new VmIdentifier("web", VmType.GROUP)).getVmDataMap().get(vmA)) + sum(db.getVmDataMap().get(vmB)),
					sum(root.getData()));

			DashboardTimeline day = demo.getDashboardTimeline(SparkLineRange.LAST_DAY);
			assertEquals(720, day.getValues().length);
			assertTrue(Arrays.stream(day.getValues()).allMatch(value -> value >= 60 && value < 80));
			assertFalse(day.getAlerts().isEmpty());
			for (Alert alert : day.getAlerts()) {
				assertTrue(List.of(vmA, vmB).contains(alert.getLastVM()));
				assertTrue(alert.getTime() > System.currentTimeMillis() - DAY - 60000);
			}

			Collection<DashboardTransaction> transactions = demo.getDashboardTransactions();
			assertEquals(100, transactions.size());
			assertEquals("Transaction #1", transactions.iterator().next().getName());
			assertTrue(transactions.stream().allMatch(transaction -> transaction.getCount(PolicyEventType.NORMAL) >= 0));

			SampleCursor newest = demo.getFirstSampleCursor();
			SampleData sample = demo.getSampleData(newest);
			assertEquals(12, sample.getPayloads().size());
			assertEquals(3, sample.getTree().getChildCount());
			SampleCursor older = demo.getAdjacentSampleCursor(newest, Direction.PREVIOUS);
			assertEquals(newest.getTime() - 600000, older.getTime());
			assertNotNull(demo.getSampleData(older));
			assertNull(demo.getAdjacentSampleCursor(newest, Direction.NEXT));

			SampleHistogramData histogram = demo.getSampleHistogram();
			assertEquals(720, histogram.getEntries().size());
			assertEquals(30 * DAY, histogram.getEntries().get(719).getEndTime() - histogram.getEntries().get(0).getStartTime());

			User user = new User("other", "Other", PasswordCodec.hash("other"), "other@localhost", AccessLevel.VIEWER);
			assertEquals(DemoServer.RESTRICTED_MESSAGE, assertThrows(SecurityException.class, () -> demo.saveUser(user)).getMessage());
			assertEquals(DemoServer.RESTRICTED_MESSAGE, assertThrows(SecurityException.class, () -> demo.downloadArchive(ArchiveFileType.ZIP)).getMessage());
			demo.saveViewSettings(new ViewSettings());
			assertNotNull(demo.getMailSettings());

			ServerApi profiler = (ServerApi) client.login("profiler", "secret", true);
			assertEquals(DemoServer.RESTRICTED_MESSAGE, assertThrows(SecurityException.class, profiler::getMailSettings).getMessage());
			ServerApi unclaimed = (ServerApi) client.login("profiler", "secret", false);
			assertEquals(DemoServer.RESTRICTED_MESSAGE, assertThrows(SecurityException.class, unclaimed::getMailSettings).getMessage());
		}
	}

	private static int sum(Map<ThresholdIdentifier, Counter> counts) {
		return counts.values().stream().mapToInt(Counter::getCount).sum();
	}

	private static RemoteServer locate(ServerTestSupport.Running server) throws Exception {
		return (RemoteServer) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(server.settings().get("remoteServerPort"))).lookup("server");
	}
}
