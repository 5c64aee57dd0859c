package com.torrenex.services.tasks.database;

import com.google.inject.Singleton;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Guards the database against work that must run alone, such as the optimizer: exclusive tasks run one at
 * a time.
 */
@Singleton
public class DatabaseStatsCollector {

	private final ReentrantLock lock = new ReentrantLock();
	private volatile boolean initialized;

	/**
	 * Called when the database has started; exclusive tasks are refused before.
	 */
	public void initialize() {
		initialized = true;
	}

	public <T> T runExclusive(Callable<T> task) throws Exception {
		if (!initialized) {
			throw new IllegalStateException("the database has not started");
		}
		lock.lock();
		try {
			return task.call();
		} finally {
			lock.unlock();
		}
	}
}
