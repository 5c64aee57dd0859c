package com.torrenex.agent;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.ThreadTracker;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's transaction recording: what a thread recorded reaches the next flush, also when the thread has ended
 * and its object has been collected.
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
}
