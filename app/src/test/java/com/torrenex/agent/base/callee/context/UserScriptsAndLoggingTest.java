package com.torrenex.agent.base.callee.context;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.ArgsDescriber;
import com.torrenex.agent.base.events.buffer.ProbeLogger;
import com.torrenex.agent.base.util.log.DiagnosticLevel;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * User scripts resolved for their call-site slot and called back, and probe diagnostics going to the
 * installed logger.
 */
class UserScriptsAndLoggingTest {

	@Test
	void scriptsResolvedPerSlotAndDiagnosticsLogged() throws Exception {
		String key = "OrderArgsScript";
		ArgsDescriber describer = ScriptLoaderContextImpl.INSTANCE.resolve(key, 3);
		assertNotNull(describer);
		assertSame(describer, ScriptLoaderContextImpl.INSTANCE.resolve(key, 3));
		assertEquals("String order 42", describer.describeArgs(GlobalContextStore.getInstance(), String.class, 0L, new Object[] { 42 }));
		// a script that is not there resolves to nothing
		assertNull(ScriptLoaderContextImpl.INSTANCE.resolve("MissingScript", 4));

		List<String> logged = new ArrayList<>();
		java.lang.reflect.Field installed = ProbeLogger.class.getDeclaredField("logger");
		installed.setAccessible(true);
		ProbeLogger.Logger previous = (ProbeLogger.Logger) installed.get(null);
		ProbeLogger.setLogger(new ProbeLogger.Logger() {
			public boolean isDebugEnabled() {
				return true;
			}

			public void log(DiagnosticLevel level, int label, String msg) {
				logged.add(level + " " + msg);
			}

			public boolean isEnabled(DiagnosticLevel level, int label) {
				return level == DiagnosticLevel.PROBES;
			}

			public void logThrowable(Throwable t) {
				logged.add("throwable " + t.getMessage());
			}

			public boolean isReportingEnabled() {
				return true;
			}
		});
		try {
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, "probe registered");
			ProbeLogger.logMessage("common message");
			ProbeLogger.log(DiagnosticLevel.PROBES, 1, new IllegalStateException("lookup failed"));
			ProbeLogger.log(DiagnosticLevel.USER, 1, new IllegalStateException("not at this level"));
		} finally {
			ProbeLogger.setLogger(previous);
		}
		assertEquals(List.of("PROBES probe registered", "COMMON common message", "throwable lookup failed"), logged);
	}
}
