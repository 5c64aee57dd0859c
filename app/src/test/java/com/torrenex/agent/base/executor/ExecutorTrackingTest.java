package com.torrenex.agent.base.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.MethodHooks;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callee.CallableTracking;
import com.torrenex.agent.base.callee.NettyRunnableTracking;
import com.torrenex.agent.base.callee.RunnableTracking;
import com.torrenex.agent.base.callee.VirtualThreadTracking;
import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.interception.VirtualThreadInterceptor;
import com.torrenex.agent.base.probe2.ProbeRegistry2;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tasks handed to an executor or a Netty event loop, wrapped as the tracking handlers wrap them (the call site of the submission is
 * the native library's): the running thread enters the submitting call site before the task and leaves it
 * after, and the interception table names handlers that the tracking probe holds. A virtual thread's task hands
 * its start method to the native agent.
 */
public class ExecutorTrackingTest {

	/** What each thread's backend was handed, with the thread's name. */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@AfterEach
	public void restore() {
		MethodHooks.setFilteredEnabled(false);
		ProviderRegistry.setProvider(new ProviderRegistry.DefaultProvider());
	}

	/** Hands every thread a backend that notes the call sites entered and left, and switches the given types on. */
	private void trackOnThisBackend(List<Integer> types) {
		ProbeBackend backend = (ProbeBackend) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ProbeBackend.class}, (proxy, method, args) -> {
					String thread = Thread.currentThread().getName();
					switch (method.getName()) {
					case "registerMethod":
						calls.add(thread + " enter " + args[1]);
						return 100L + (Integer) args[0];
					case "storeValue":
						calls.add(thread + " exit " + args[0]);
						return false;
					default:
						return 0L;
					}
				});
		ProviderRegistry.setProvider(() -> backend);
		MethodHooks.setFilteredEnabled(true);
		ExecutorTracking.applyTrackedTypes(types);
	}

	@Test
	public void tasksCarryTheSubmittingCallSite() throws Exception {
		List<ProbeContext> registered = new ArrayList<>();
		ProbeRegistry2.createProbes(registered, false);
		ExecutorTracking tracking = null;
		for (ProbeContext probe : registered) {
			if (probe.getName().equals("builtin.TrackingInterceptor")) {
				tracking = (ExecutorTracking) probe.getTarget();
			}
		}
		Map<String, Method> handlers = new HashMap<>();
		for (Method method : ExecutorTracking.class.getMethods()) {
			handlers.put(method.getName(), method);
		}
		for (InterceptionDefinition definition : tracking.getInterceptionMethods()) {
			assertTrue(handlers.containsKey(definition.getTargetMethodName()), definition.getTargetMethodName());
		}

		trackOnThisBackend(List.of(ExecutorTracking.CALLABLE_TASK));
		ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "worker"));
		try {
			executor.submit(new RunnableTracking(() -> calls.add(Thread.currentThread().getName() + " run"), 7,
					tracking, ExecutorTracking.CALLABLE_TASK)).get();
			assertEquals(List.of("worker enter 7:0:0", "worker run", "worker exit 107"), calls);

			calls.clear();
			@SuppressWarnings("unchecked")
			Callable<Object> task = new CallableTracking(() -> "done", 8, tracking, ExecutorTracking.CALLABLE_TASK);
			Object result = executor.invokeAll(List.of(task)).get(0).get();
			assertEquals("done", result);
			assertEquals(List.of("worker enter 8:0:0", "worker exit 108"), calls);

			// a type that the server switched off enters nothing
			calls.clear();
			ExecutorTracking.applyTrackedTypes(List.of(ExecutorTracking.FUTURE_TASK));
			executor.submit(new RunnableTracking(() -> calls.add("run"), 9, tracking, ExecutorTracking.CALLABLE_TASK)).get();
			assertEquals(List.of("run"), calls);
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nettyAndVirtualThreadTasksCarryTheirStart() throws Exception {
		List<AbstractProbe> probes = ProbeRegistry2.createProbes(new ArrayList<>(), false);
		ExecutorTracking tracking = (ExecutorTracking) target(probes, ExecutorTracking.class);
		trackOnThisBackend(List.of(ExecutorTracking.SCHEDULED_TASK));
		// the call site of the Netty task's submission, which the native library records
		Object task = new Object();
		Field callSiteIds = ExecutorTracking.class.getDeclaredField("callSiteIds");
		callSiteIds.setAccessible(true);
		((Map<Object, Integer>) callSiteIds.get(null)).put(task, 5);
		ExecutorService loop = Executors.newSingleThreadExecutor(r -> new Thread(r, "loop"));
		try {
			loop.submit(new NettyRunnableTracking(() -> calls.add(Thread.currentThread().getName() + " run"), tracking, task)).get();
		} finally {
			loop.shutdownNow();
		}
		assertEquals(List.of("loop enter 5:0:0", "loop run", "loop exit 105"), calls);

		// a virtual thread's task hands its start method to the native agent before it runs, on the context that
		// the native library's start hook cached for the virtual thread
		calls.clear();
		Runnable started = new VirtualThreadTracking(() -> calls.add("run"),
				(VirtualThreadInterceptor) target(probes, VirtualThreadInterceptor.class), 42L);
		Field contexts = ThreadContext.class.getDeclaredField("threadContext");
		contexts.setAccessible(true);
		ThreadLocal<ThreadContext> context = (ThreadLocal<ThreadContext>) contexts.get(null);
		try (ExecutorService virtual = Executors.newVirtualThreadPerTaskExecutor()) {
			ExecutionException e = assertThrows(ExecutionException.class, () -> virtual.submit(() -> {
				context.set(new ThreadContext.VirtualThreadContext(77, true));
				try {
					started.run();
				} finally {
					context.remove();
				}
			}).get());
			assertTrue(e.getCause().getMessage().contains("setVirtualThreadStartMethod0"), e.getCause().toString());
		}
		assertEquals(List.of(), calls);
	}

	private static Object target(List<AbstractProbe> probes, Class<?> type) {
		for (AbstractProbe probe : probes) {
			if (type.isInstance(probe.getTarget())) {
				return probe.getTarget();
			}
		}
		return null;
	}
}
