package com.torrenex.agent;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.ThreadTracker;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's transaction recording: what a thread recorded reaches the next flush, also when the thread has ended
 * and its object has been collected, and work that a transaction handed to another thread is recorded inside it.
 */
class AgentRegistryTest {

    @Test
    void aFlushTakesWhatEndedThreadsRecorded() throws Exception {
        for (long time : new long[] {100, 200}) {
            Thread thread = new Thread(() -> {
                ThreadTracker tracker = AgentRegistry.getInstance().getThreadTracker();
                tracker.startTransactionDefault("job", TransactionType.DEVOPS, false, null, null);
                tracker.stopTransaction(null);
                AgentRegistry.getInstance().recordLoadTime("ended/page", time);
            });
            thread.start();
            thread.join();
        }
        System.gc();

        String tree = AgentRegistry.getInstance().flush().toString();
        assertTrue(tree.contains("  DEVOPS job [normal]: 2 calls"), tree);
        assertEquals(300, AgentRegistry.getInstance().getEndUserTransactions().get("ended/page").getDuration());
    }

    /**
     * As a pool runs a task (ExecutorHook): flushes come while it runs, and it ends, here with more work, after the
     * transaction that handed it over, as a FutureTask hands its result back before its run ends.
     */
    @Test
    void handedOverWorkIsInsideTheTransactionThatHandedItOver() throws Exception {
        ThreadTracker owner = AgentRegistry.getInstance().getThreadTracker();
        owner.startTransactionDefault("handing", TransactionType.DEVOPS, false, null, null);
        ThreadTracker.Handover handover = owner.handOver();
        CountDownLatch recorded = new CountDownLatch(1);
        CountDownLatch ownerEnded = new CountDownLatch(1);
        Thread runner = new Thread(() -> {
            ThreadTracker tracker = AgentRegistry.getInstance().getThreadTracker();
            tracker.beginHandover(handover);
            AgentRegistry.getInstance().flush();
            tracker.startTransactionDefault("handed", TransactionType.DEVOPS, false, null, null);
            tracker.stopTransaction(null);
            AgentRegistry.getInstance().flush();
            recorded.countDown();
            try {
                ownerEnded.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            tracker.startTransactionDefault("handed", TransactionType.DEVOPS, false, null, null);
            tracker.stopTransaction(null);
            tracker.endHandover(handover);
        });
        runner.start();
        recorded.await();
        owner.stopTransaction(null);
        ownerEnded.countDown();
        runner.join();

        String tree = AgentRegistry.getInstance().flush().toString();
        assertTrue(tree.matches("(?s).*\n  DEVOPS handing \\[normal\\]: 1 calls[^\n]*\n    DEVOPS handed \\[normal\\]: 2 calls.*"), tree);
        assertFalse(tree.contains("[partial]"), tree);
    }

    /**
     * The next stage of a CompletableFuture: work that handed-over work hands on, which runs after the latter has ended.
     */
    @Test
    void workThatHandedOverWorkHandsOnIsInsideTheTransaction() throws Exception {
        ThreadTracker owner = AgentRegistry.getInstance().getThreadTracker();
        owner.startTransactionDefault("staging", TransactionType.DEVOPS, false, null, null);
        ThreadTracker.Handover first = owner.handOver();
        ThreadTracker.Handover[] next = new ThreadTracker.Handover[1];
        Thread stage = new Thread(() -> {
            ThreadTracker tracker = AgentRegistry.getInstance().getThreadTracker();
            tracker.beginHandover(first);
            next[0] = tracker.handOver();
            tracker.endHandover(first);
        });
        stage.start();
        stage.join();
        stage = new Thread(() -> {
            ThreadTracker tracker = AgentRegistry.getInstance().getThreadTracker();
            tracker.beginHandover(next[0]);
            tracker.startTransactionDefault("staged", TransactionType.DEVOPS, false, null, null);
            tracker.stopTransaction(null);
            tracker.endHandover(next[0]);
        });
        stage.start();
        stage.join();
        owner.stopTransaction(null);

        String tree = AgentRegistry.getInstance().flush().toString();
        assertTrue(tree.matches("(?s).*\n  DEVOPS staging \\[normal\\]: 1 calls[^\n]*\n    DEVOPS staged \\[normal\\]: 1 calls.*"), tree);
    }
}
