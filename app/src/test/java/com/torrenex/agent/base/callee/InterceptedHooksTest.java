package com.torrenex.agent.base.callee;

import com.torrenex.agent.base.probe2.ProbeHook;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The reactive supplier and function hooks of the HTTP clients: the hook is entered before the
 * wrapped call, gets its own result back after it, also when the call throws, and its failures never
 * reach the application.
 */
class InterceptedHooksTest {

	@Test
	void hookEnteredAndLeftAroundTheCall() {
		List<String> seen = new ArrayList<>();
		ProbeHook hook = new ProbeHook() {
			@Override
			public Object invoke(Object target, Object data, Object extra) {
				seen.add("enter " + data);
				return "state of " + data;
			}

			@Override
			public void invoke(Object preResult, Object target, Object data, Object extra) {
				seen.add("leave " + preResult);
			}
		};
		Supplier<String> supplier = new InterceptedSupplier(() -> "body", hook, "trace-1", null);
		assertEquals("body", supplier.get());
		Function<String, Integer> function = new InterceptedFunction((Function<String, Integer>) String::length, hook, "trace-2", null);
		assertEquals(4, function.apply("body"));
		Supplier<String> failing = new InterceptedSupplier(() -> { throw new IllegalStateException("closed"); }, hook, "trace-3", null);
		assertThrows(IllegalStateException.class, failing::get);
		assertEquals(List.of("enter trace-1", "leave state of trace-1", "enter trace-2", "leave state of trace-2",
			"enter trace-3", "leave state of trace-3"), seen);

		ProbeHook broken = new ProbeHook() {
			@Override
			public Object invoke(Object target, Object data, Object extra) {
				throw new IllegalStateException("hook");
			}

			@Override
			public void invoke(Object preResult, Object target, Object data, Object extra) {
				seen.add("leave after failed enter: " + preResult);
			}
		};
		assertEquals("body", new InterceptedSupplier(() -> "body", broken, "trace-4", null).get());
		assertEquals("leave after failed enter: null", seen.get(seen.size() - 1));
	}
}
