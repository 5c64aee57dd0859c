/*
 * Runs queued tasks one at a time, in arrival order, on a single daemon thread named by the
 * constructor. enqueue and submit only add to an unbounded queue. start takes effect once and
 * creates the worker thread through the platform helper's doPrivileged. The worker takes tasks
 * until it is interrupted and hands any throwable to ProbeRegistry.handleThrowable.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.probe2.ProbeRegistry;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

public class TaskQueue {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final String threadName;
    private boolean started;

    public TaskQueue(String threadName) {
        this.threadName = threadName;
    }

    public <V> Future<V> submit(Callable<V> callable) {
        FutureTask<V> futureTask = new FutureTask<>(callable);
        // FutureTask catches the callable's exception and keeps it for Future.get, so it never
        // reaches the worker's handler.
        enqueue(futureTask);
        return futureTask;
    }

    public void enqueue(Runnable command) {
        queue.add(command);
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Drops the tasks that wait; a running task finishes.
     */
    public void clear() {
        queue.clear();
    }

    public synchronized void start() {
        // Repeat calls do nothing; started is touched only under this lock.
        if (started) {
            return;
        }
        started = true;
        PlatformSupport.getPlatformHelper().doPrivileged((Supplier<Object>) () -> {
            Thread thread = new Thread(new Worker(queue), this.threadName);
            thread.setDaemon(true);
            thread.start();
            return null;
        });
    }

    private static class Worker implements Runnable {
        private final LinkedBlockingQueue<Runnable> queue;

        public Worker(LinkedBlockingQueue<Runnable> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks while the queue is empty; tasks enqueued before start run once the
                    // worker is up.
                    Runnable runnable = queue.take();
                    try {
                        runnable.run();
                    }
                    catch (Throwable t) {
                        // A failing task is reported, and the loop goes on with the next one.
                        ProbeRegistry.handleThrowable(t);
                    }
                }
            }
            catch (InterruptedException e) { }
        }
    }
}
