package com.torrenex.agent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads with a name, daemon state and priority of their own; from the second thread on, the name gets a
 * number.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String name;
	private final boolean daemon;
	private final int priority;
	private final AtomicInteger count = new AtomicInteger();
	private final Thread.UncaughtExceptionHandler handler;

	public NamedThreadFactory(String name, boolean daemon, int priority) {
		this(name, daemon, priority, null);
	}

	/**
	 * The threads report what ends them to the handler.
	 */
	public NamedThreadFactory(String name, boolean daemon, int priority, Thread.UncaughtExceptionHandler handler) {
		this.name = name;
		this.daemon = daemon;
		this.priority = priority;
		this.handler = handler;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		int number = count.incrementAndGet();
		Thread thread = new Thread(runnable, number == 1 ? name : name + "-" + number);
		thread.setDaemon(daemon);
		thread.setPriority(priority);
		if (handler != null) {
			thread.setUncaughtExceptionHandler(handler);
		}
		return thread;
	}
}
