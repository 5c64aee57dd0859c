package com.torrenex.agent.base.callee;

import com.torrenex.agent.base.ProbeDispatch2;
import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ContextProbe;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.util.InterceptionDefinition;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Probes bound into their generated callee classes, and the injected enter, return and throw calls
 * dispatched by probe id.
 */
class CalleeDispatchTest {

	static class InterceptingProbe extends com.torrenex.agent.base.probe2.AbstractProbe {
		InterceptingProbe() {
			super(true);
		}

		@Override
		public InterceptionDefinition[] getInterceptionMethods() {
			return new InterceptionDefinition[0];
		}
	}

	static class RecordingProbe extends ContextProbe {
		final List<String> calls = new ArrayList<>();

		RecordingProbe(com.torrenex.agent.base.probe2.AbstractProbe target, int index) {
			super(target, index);
		}

		@Override
		public void onCall(Object reserved, Class clazz, String pkg, String methodName, String methodDesc, Object[] args) {
			calls.add("enter " + pkg + args.length);
		}

		@Override
		public void onReturn(Class clazz, String pkg, String methodName, String methodDesc, Object result) {
			calls.add("return " + pkg + result);
		}

		@Override
		public void onThrow(Class clazz, String pkg, String methodName, String methodDesc, Throwable th) {
			calls.add("throw " + pkg + th.getMessage());
		}
	}

	@Test
	void probesBoundAndCallsDispatched() {
		InterceptingProbe target = new InterceptingProbe();
		RecordingProbe probe = new RecordingProbe(target, -901);
		assertEquals("com.torrenex.agent.base.callee.PM901Callee", probe.getTargetClassName("com.torrenex.agent.base.callee."));
		AbstractProbe.linkCallees(List.of(probe), "com.torrenex.agent.base.callee.");
		assertSame(target, PM901Callee.probe);

		// the probe is reachable by its id before its interceptions go to the native agent, which is absent here
		assertThrows(UnsatisfiedLinkError.class, () -> ProbeRegistry2.installProbes(List.of(probe)));
		assertSame(probe, ProbeRegistry2.getProbe(-901));

		ProbeDispatch2.dispatchEnter(new Object[] { "a", "b" }, -901, String.class, "concat", "(Ljava/lang/String;)", "", null);
		assertTrue(probe.calls.isEmpty());
		ProbeDispatch2.setEnabled(true);
		try {
			ProbeDispatch2.dispatchEnter(new Object[] { "a", "b" }, -901, String.class, "concat", "(Ljava/lang/String;)", "", null);
			ProbeDispatch2.dispatchValue("ab", -901, String.class, "concat", "(Ljava/lang/String;)", "");
			ProbeDispatch2.dispatchError(new IllegalStateException("x"), -901, String.class, "concat", "(Ljava/lang/String;)", "");
			// an id without a probe is ignored
			ProbeDispatch2.dispatchEnter(new Object[0], 12345, String.class, "concat", "()", "", null);
		} finally {
			ProbeDispatch2.setEnabled(false);
		}
		assertEquals(List.of("enter concat2", "return concatab", "throw concatx"), probe.calls);
	}
}
