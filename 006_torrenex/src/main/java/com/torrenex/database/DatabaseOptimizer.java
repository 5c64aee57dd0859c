/*
 * Runs "optimize table" over the server's tables on its own thread, at most once per configured
 * number of days and only inside a nightly window of local time. run polls every ten seconds,
 * checks the elapsed time and the clock, and hands optimizeAll to the stats collector's
 * runExclusive. optimizeAll then optimizes a fixed list of tables, every transaction-data table
 * and every OptimizableTable, one at a time. lastOptimizedNanos is shared between the polling loop
 * and optimizeAll, and the run and error counters feed the telemetry in DatabaseManager.
 */
package com.torrenex.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.services.tables.OptimizableTable;
import com.torrenex.services.tasks.database.DatabaseStatsCollector;
import com.torrenex.common.ServerConfig;
import com.torrenex.server.JdbcTask;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.storage.registry.TableRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

@Singleton
public class DatabaseOptimizer extends JdbcTask implements Runnable {

    // time in days to optimize. No more frequent than every OPTIMIZE_DAYS days
    private static final long OPTIMIZE_DAYS = ServerConfig.getLong("dbOptimizeDays", 15);

    // earliest minute of the day at which an optimization may start
    private static final long OPTIMIZE_START_MINUTES = ServerConfig.getLong("dbOptimizeStartMinutes", 140);

    // might optimize in intervals from OPTIMIZE_START_MINUTES to OPTIMIZE_START_MINUTES + OPTIMIZE_TIME_FRAME
    private static final long OPTIMIZE_TIME_FRAME = ServerConfig.getLong("dbOptimizeTimeFrame", 240);

    // after OPTIMIZE_DAYS + OPTIMIZE_TRY_DAYS days, optimize even if the table registry is not empty
    private static final long OPTIMIZE_TRY_DAYS = ServerConfig.getLong("dbOptimizeTryDays", 3);

    /**
     * Intervals are compared in System.nanoTime units. With the default 15 days the threshold is
     * 15 * 86,400,000,000,000 = 1,296,000,000,000,000 ns, well inside a long.
     */
    private static final long NANOS_PER_SECOND = 1000000000;
    private static final long NANOS_PER_MINUTE = 60l * NANOS_PER_SECOND;
    private static final long NANOS_PER_HOUR = 60l * NANOS_PER_MINUTE;
    private static final long NANOS_PER_DAY = 24l * NANOS_PER_HOUR;

    private AtomicLong runCount = new AtomicLong(0);
    private AtomicLong errorCount = new AtomicLong(0);

    /**
     * Starts at construction time, so the first optimization comes no sooner than OPTIMIZE_DAYS
     * after the optimizer is created.
     */
    private long lastOptimizedNanos = System.nanoTime();

    @Inject
    private TableRegistry tableRegistry;

    @Inject
    private DatabaseStatsCollector databaseLock;

    public void start() {
        new Thread(this, "database-optimizer").start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(10000);

                long currentNanos = System.nanoTime();

                if (currentNanos - lastOptimizedNanos < OPTIMIZE_DAYS * NANOS_PER_DAY) {
                    continue;
                }

                Calendar now = Calendar.getInstance();
                int minutesSinceMidnight = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                // With the defaults the window is minutes 140 to 380 inclusive, that is 02:20 to
                // 06:20 local time. A polling tick outside it waits for a later one.
                if (minutesSinceMidnight < OPTIMIZE_START_MINUTES || minutesSinceMidnight > OPTIMIZE_START_MINUTES + OPTIMIZE_TIME_FRAME) {
                    continue;
                }

                // Inside the window a run starts at once only when the table registry is empty.
                // Otherwise it waits until OPTIMIZE_DAYS + OPTIMIZE_TRY_DAYS have passed, 18 days
                // with the defaults, and then runs regardless.
                if (tableRegistry.getTables().isEmpty() || currentNanos - lastOptimizedNanos >= (OPTIMIZE_DAYS + OPTIMIZE_TRY_DAYS) * NANOS_PER_DAY) {

                    // run as an exclusive task
                    databaseLock.runExclusive( () -> optimizeAll(currentNanos) );
                }
            }
            catch (Throwable tex) {
                // Every Throwable is logged and the loop continues, so the thread does not end on
                // its own.
                log.error("error in db optimizer", tex);
            }
        }
    }

    /**
     * Backdating keeps runs from drifting later. A run at 06:00 records 02:00, so 15 days later
     * the run is already due before the window opens and starts at 02:20 rather than at 06:00 or
     * later.
     */
    @MethodTransaction
    private Void optimizeAll(long currentNanos) {
            // backdate the last run by the length of the time frame
            lastOptimizedNanos = currentNanos - OPTIMIZE_TIME_FRAME * NANOS_PER_MINUTE;

            boolean error = false;
            // optimizeAndLog is called before error is read, so one failing table does not
            // short-circuit the rest; error ends true if any table failed.
            error = !optimizeAndLog("inbox") || error;
            error = !optimizeAndLog("sampling_data") || error;
            error = !optimizeAndLog("alert") || error;
            error = !optimizeAndLog("threshold_violation") || error;
            error = !optimizeAndLog("snapshot_file") || error;
            error = !optimizeAndLog("snapshot") || error;

            for (TransactionDataInterval interval : TransactionDataInterval.values()) {
                for (TransactionDataType type : TransactionDataType.values()) {
                    error = !optimizeAndLog(interval.getTableName(type)) || error;
                }
            }
            for (OptimizableTable table : OptimizableTable.getAll()) {
                error = !optimizeAndLog(table.getName()) || error;
            }

            // errorCount counts runs with at least one failing table, not the failed tables
            // themselves; runCount grows on every run.
            if (error) errorCount.incrementAndGet();
            runCount.incrementAndGet();
            return null;
    }

    /**
     * Turns any Throwable from one table into false after logging it. The duration is logged in
     * truncated whole seconds, so a 1.9 s optimization logs as 1.
     */
    private boolean optimizeAndLog(String tableName) {
        try {
            long start = System.nanoTime();
            log.info("optimizing {}", tableName);
            optimizeTable(tableName);
            log.info("optimizing {} finished in {} s", tableName, (System.nanoTime() - start) / 1000000000l);
            return true;
        }
        catch (Throwable tex) {
            log.error("error optimizing {}", tableName, tex);
            return false;
        }
    }

    /**
     * The table name is concatenated into the statement text, so it has to be a plain table
     * identifier.
     */
    @MethodTransaction(naming = {
            @Part(Part.Type.CLASS),
            @Part(text = ".optimizeTable(\""),
            @Part(Part.Type.PARAMETER),
            @Part(text = "\")")
    })
    private void optimizeTable(final String tableName) throws Exception {
        runOn(Target.DATA, new JdbcUpdate() {
            @Override
            public void run(Connection connection) throws Exception {
                PreparedStatement statement = connection.prepareStatement("optimize table " + tableName);
                statement.execute();
                statement.close();
            }
        });
    }

    /**
     * Both counters are atomic because the optimizer thread writes them while the telemetry
     * getters read them.
     */
    public long getRunCount() {
        return runCount.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }
}
