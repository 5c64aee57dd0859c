package com.torrenex.agent.trigger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Triggers of a session configuration as the agent loads them once the native library handed over the
 * session (TriggerManager.loadSession), each running its actions.
 */
public class SessionTriggersTest {

	static {
		System.setProperty(AgentControl.NOLOAD_PROPERTY, "true");
	}

	@BeforeAll
	public static void nativeLibraryMissing() {
		// Without the native library the session can't be asked for; the failed load is not retried.
		assertThrows(UnsatisfiedLinkError.class, TriggerManager::getConfig);
		assertNull(TriggerManager.getConfig());
	}

	@TempDir
	Path dir;

	private static ConfigNode loadSession(int id, String settings) throws Exception {
		Method load = TriggerManager.class.getDeclaredMethod("loadSession", int.class, String.class, String.class);
		load.setAccessible(true);
		return (ConfigNode)load.invoke(null, id, null, settings);
	}

	private static String session(int id, String log, String triggers) {
		return "<config><sessions><session id='" + id + "'><triggers logTarget='file' logFile='" + log + "'>" + triggers
				+ "</triggers></session></sessions></config>";
	}

	private static String message(String text) {
		return "<actions><printMessage message='" + text + "'/></actions>";
	}

	private static String await(Path file, String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			String content = Files.exists(file) ? Files.readString(file) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(text + " not in " + file);
	}

	@Test
	public void triggersOfSessionRunTheirActions() throws Exception {
		Path trace = dir.resolve("trace.txt");
		File heapDump = dir.resolve("heap.hprof").toFile();
		String limits = " minimumTime='0' minimumTimeUnit='s' inhibitDuplicateTime='1' inhibitDuplicateTimeUnit='h'";
		ConfigNode session = loadSession(7, session(7, trace.toString(),
				"<jvmStart enabled='true'>" + message("started") + "</jvmStart>"
				+ "<timer enabled='true' offsetTime='0' offsetTimeUnit='s' intervalTime='0' intervalTimeUnit='s' count='2'>"
				+ message("tick") + "</timer>"
				+ "<oom enabled='true' groupId='oom'><actions/></oom>"
				+ "<heapThreshold enabled='true' threshold='0'" + limits + "><actions><hprofHeapdump file='" + heapDump
				+ "'/></actions></heapThreshold>"
				+ "<cpuThreshold enabled='true' groupId='cpu' threshold='90'" + limits + ">" + message("busy") + "</cpuThreshold>"
				+ "<methodInvocation enabled='true'><methods><method className='com.example.Shop' methodName='buy' signature='()V'/>"
				+ "</methods>" + message("bought") + "</methodInvocation>"
				+ "<unknownEvent enabled='true'><actions/></unknownEvent>"));
		assertEquals("7", session.getAttribute("id"));
		await(trace, "started");
		String ticks = await(trace, "tick\ntick");
		assertEquals(2, ticks.split("tick").length - 1);

		// CPU and heap as the memory sampler feeds them: the heap in percent of its maximum, no CPU load known.
		Runtime rt = Runtime.getRuntime();
		ThresholdRegistry.checkThresholds((int)(100 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory()), -1);
		for (int i = 0; i < 200 && heapDump.length() < 100; i++) {
			Thread.sleep(50);
		}
		byte[] head = Arrays.copyOf(Files.readAllBytes(heapDump.toPath()), 12);
		assertArrayEquals("JAVA PROFILE".getBytes(), head);
		ThresholdRegistry.checkThresholds(-1, 95);
		await(trace, "busy");

		InterceptorRegistry.getInstance().beforeCall(null, this, getClass(), "com/example/Shop", "buy", "()V", new Object[0]);
		await(trace, "bought");

		HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		TriggerManager.setTriggerEnabled(true, "oom");
		assertEquals("true", diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
		TriggerManager.setTriggerEnabled(false, "oom");
		assertEquals("false", diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
		assertThrows(IllegalArgumentException.class, () -> TriggerManager.setTriggerEnabled(true, "nothing"));
	}

	@Test
	public void missingSessionLoadsNothing() throws Exception {
		assertNull(loadSession(8, session(9, dir.resolve("none.txt").toString(), "")));
	}

	@Test
	public void jvmStopRunsActionsAtExit() throws Exception {
		Path trace = dir.resolve("stop.txt");
		Process vm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-D" + AgentControl.NOLOAD_PROPERTY + "=true", "-cp",
				System.getProperty("java.class.path"), JvmStop.class.getName(),
				session(3, trace.toString(), "<jvmStop enabled='true'>" + message("stopped") + "</jvmStop>"))
				.inheritIO().start();
		assertTrue(vm.waitFor(60, TimeUnit.SECONDS));
		assertEquals("stopped\n", Files.readString(trace));
	}

	/**
	 * A VM that loads a session and ends.
	 */
	public static class JvmStop {
		public static void main(String[] args) throws Exception {
			try {
				TriggerManager.getConfig();
			} catch (UnsatisfiedLinkError expected) {
				// no native library: the session is handed over here instead
			}
			loadSession(3, args[0]);
		}
	}
}
