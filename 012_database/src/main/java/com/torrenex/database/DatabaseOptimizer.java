/*
 * Runs table maintenance on a schedule. A polling thread, begun by startThread, wakes every ten
 * seconds and checks three things: enough time has passed since the last run, the local clock is
 * inside a nightly window, and the activity monitor reports no activity. When all hold, it hands
 * optimizeAll to the background executor. optimizeAll issues an optimize statement for a fixed
 * list of tables, for every interval and data type table and for every history table, one table at
 * a time. It counts runs and runs with failures. lastOptimizeNanos is written by both the polling
 * thread and the executor task, hence volatile.
 */
package com.torrenex.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.core.DatabaseAccess;
import com.torrenex.core.SystemProperties;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.monitoring.activity.ActivityMonitor;
import com.torrenex.server.history.HistoryTable;
import com.torrenex.server.tasks.background.BackgroundExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class DatabaseOptimizer extends DatabaseAccess implements Runnable {
    /**
     * Settings are read once when the class loads. The defaults are 15 days between runs, a window
     * opening 140 minutes after midnight and lasting 240 minutes, and 3 extra days after which
     * activity no longer delays a run.
     */
    private static final long optimizeDays = SystemProperties.getProperty("dbOptimizeDays", 15);
    private static final long optimizeStartMinutes = SystemProperties.getProperty("dbOptimizeStartMinutes", 140);
    private static final long optimizeTimeFrame = SystemProperties.getProperty("dbOptimizeTimeFrame", 240);
    private static final long optimizeTryDays = SystemProperties.getProperty("dbOptimizeTryDays", 3);
    private static final long NANOS_PER_SECOND = 1000L * 1000 * 1000;
    private static final long NANOS_PER_MINUTE = NANOS_PER_SECOND * 60;
    private static final long NANOS_PER_HOUR = NANOS_PER_MINUTE * 60;
    private static final long NANOS_PER_DAY = NANOS_PER_HOUR * 24;
    /**
     * Counts finished optimizeAll runs; failureCount counts runs in which at least one table
     * failed, not the failed tables themselves.
     */
    private AtomicLong runCount = new AtomicLong(0);
    private AtomicLong failureCount = new AtomicLong(0);
    /**
     * Starts at construction time, so the first run comes no sooner than optimizeDays after the
     * object is created; being nanoTime based, wall-clock changes do not shift the interval.
     */
    private volatile long lastOptimizeNanos = System.nanoTime();
    
    @Inject
    private ActivityMonitor activityMonitor;
    @Inject
    private BackgroundExecutor backgroundExecutor;

    public void startThread() {
        Thread thread = new Thread(this, "database-optimizer");
        thread.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Polls every ten seconds; any Throwable from the loop body, an interrupt during
                // this sleep included, is logged and polling continues.
                Thread.sleep(10000);
                long currentNanos = System.nanoTime();
                if (currentNanos - this.lastOptimizeNanos < optimizeDays * NANOS_PER_DAY) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                // Minutes since local midnight; for example 03:05 gives 185, which lies inside the
                // default window of 140 to 380 inclusive.
                int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                if (minutes < optimizeStartMinutes || minutes > optimizeStartMinutes + optimizeTimeFrame) {
                    continue;
                }
                // wait for an idle moment unless the extra try days have passed as well
                if (!this.activityMonitor.getActivities().isEmpty() && currentNanos - this.lastOptimizeNanos < (optimizeDays + optimizeTryDays) * NANOS_PER_DAY) {
                    continue;
                }
                // Runs asynchronously. lastOptimizeNanos is set here before submitting, so the check
                // above holds back further submissions while the run waits in the queue.
                this.lastOptimizeNanos = currentNanos - optimizeTimeFrame * NANOS_PER_MINUTE;
                this.backgroundExecutor.submit(() -> optimizeAll(currentNanos));
            } catch (Throwable e) {
                LOG.error("error in db optimizer", e);
            }
        }
    }

    @MethodTransaction
    private Void optimizeAll(long currentNanos) {
        // Same value as set before submission. Recording a time one window length before the
        // actual start makes the next run due at the start of that night's window. Example with
        // defaults: a run at 05:00 on day 0 records 01:00, so it is due again at 01:00 on day 15,
        // and the whole 02:20 to 06:20 window that night qualifies.
        lastOptimizeNanos = currentNanos - optimizeTimeFrame * NANOS_PER_MINUTE;
        boolean failed = false;
        // tryOptimizeTable stands left of the || so every table is still attempted after a
        // failure; with failed on the left the remaining calls would be skipped.
        failed = !tryOptimizeTable("inbox") || failed;
        failed = !tryOptimizeTable("sampling_data") || failed;
        failed = !tryOptimizeTable("alert") || failed;
        failed = !tryOptimizeTable("threshold_violation") || failed;
        failed = !tryOptimizeTable("snapshot_file") || failed;
        failed = !tryOptimizeTable("snapshot") || failed;

        for (TransactionDataInterval interval : TransactionDataInterval.values()) {
            for (TransactionDataType dataType : TransactionDataType.values()) {
                // One table per pair of interval and data type, named by the interval.
                failed = !tryOptimizeTable(interval.getTableName(dataType)) || failed;
            }
        }
        for (HistoryTable history : HistoryTable.getAll()) {
            failed = !tryOptimizeTable(history.getTableName()) || failed;
        }

        if (failed) {
            this.failureCount.incrementAndGet();
        }
        this.runCount.incrementAndGet();

        return null;
    }

    private boolean tryOptimizeTable(String tableName) {
        try {
            long timeStart = System.nanoTime();
            // Logs start and end; the duration below is integer division of nanoseconds into whole
            // seconds, so a 1.9 s run logs 1 s.
            LOG.info("optimizing " + tableName);
            optimizeTable(tableName);
            LOG.info("optimizing " + tableName + " finished in " + (System.nanoTime() - timeStart) / 1000 / 1000 / 1000 + " s");
            return true;
        } catch (Throwable e ) {
            // Any Throwable is logged and reported as false so optimizeAll can go on with the next
            // table.
            LOG.error("error optimizing " + tableName, e);
            return false;
        }
    }

    @MethodTransaction(naming = {
        @Part(Part.Type.CLASS), 
        @Part(text = ".optimizeTable(\""), 
        @Part(Part.Type.PARAMETER), 
        @Part(text = "\")")
    })
    private void optimizeTable(final String tableName) throws Exception {
        // Executes on a connection of the DATA database obtained through runWithConnection, with
        // the table name concatenated into the statement.
        this.runWithConnection(DatabaseAccess.DatabaseType.DATA, new DatabaseAccess.ConnectionTask() {
            @Override
            public void run(Connection connection) throws Exception {
                PreparedStatement pstmt = connection.prepareStatement("optimize table " + tableName);
                pstmt.execute();
                pstmt.close();
            }
        });
    }
    
    public long getRunCount() {
        return this.runCount.get();
    }
    
    public long getFailureCount() {
        return this.failureCount.get();
    }
}
