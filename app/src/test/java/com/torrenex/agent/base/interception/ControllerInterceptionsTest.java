package com.torrenex.agent.base.interception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The built-in probes that the agent's start creates before the native library installs their
 * interceptions, and the Controller API's interceptions: each names a handler the injected call can
 * reach, with as many parameters as the call hands over.
 */
public class ControllerInterceptionsTest {

	@Test
	public void builtInProbesAndControllerHandlers() throws Exception {
		List<ProbeContext> registered = new ArrayList<>();
		List<AbstractProbe> probes = ProbeRegistry2.createProbes(registered, false);
		Map<Integer, String> names = new HashMap<>();
		for (ProbeContext probe : registered) {
			names.put(probe.getIndex(), probe.getName());
		}
		assertEquals("builtin.JdbcProbe", names.get(-1));
		assertEquals("builtin.FileProbe", names.get(-10));
		assertTrue(probes.size() > registered.size());

		Map<String, Method> handlers = new HashMap<>();
		for (Method method : ControllerInterceptions.class.getDeclaredMethods()) {
			handlers.put(method.getName(), method);
		}
		for (InterceptionDefinition definition : new ControllerInterceptions().getInterceptionMethods()) {
			Method handler = handlers.get(definition.getTargetMethodName());
			assertTrue(handler != null, definition.getTargetMethodName());
			int passed = definition.getEnterParameterIndices().length
					+ ((definition.getFlags() & InterceptionDefinition.FLAG_34359738368L) != 0 ? 1 : 0);
			assertEquals(passed, handler.getParameterCount(), definition.getTargetMethodName());
		}
	}
}
