package com.torrenex.agent.recorder;

import com.torrenex.agent.AgentVm;
import com.torrenex.agent.TransactionSessionRecorder;
import com.torrenex.agent.base.ProviderRegistry;
import com.torrenex.agent.base.apache5.intercept.HttpRequestContext;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.config.recording.HttpProbeConfig;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.base.probes.builtin.invocation.listeners.InterceptionEvent;
import com.torrenex.agent.integration.ProbeGroup;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.transaction.CallTreeNode;
import com.torrenex.agent.transactions.RmiTransactionTracker;
import com.torrenex.agent.transactions.probes.HttpProbe;
import com.torrenex.agent.transactions.probes.JdbcProbe;
import com.torrenex.agent.transactions.probes.StatementProbe;
import com.torrenex.agent.transfer.SerializationContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transaction agent in a VM with the agent jar and no native library: the agent's start makes the
 * transaction recorder of each thread the probes' backend; a transaction with what the probes recorded in it
 * is harvested into a snapshot.
 */
class TransactionRecordingIT {
    @TempDir
    Path dir;

    /**
     * Names RMI transactions by the called method.
     */
    public static class MethodNameElement extends NamingElement {
        @Override
        public String getDisplayName() {
            return "method";
        }

        public void appendName(StringBuilder sb, MethodInterceptionTransactionEnvironment env) throws EnvironmentException {
            sb.append(env.getMethodName());
        }

        @Override
        public void read(SerializationContext context, DataInputStream in) {
        }

        @Override
        public void write(SerializationContext context, DataOutputStream out) {
        }
    }

    public static class Main {
        public static void order() {
        }

        public static void main(String[] args) throws Exception {
            TransactionRecorder recorder = (TransactionRecorder) ProviderRegistry.getCurrent();
            if (args[0].equals("harvest")) {
                recorder.beginTransaction("/shop", null, TransactionType.WEB, true, new PolicyDef(1, 0, 0), null);
                Thread.sleep(5);
                recorder.endTransaction(new IllegalStateException());
                recorder.beginTransaction("/shop", null, TransactionType.WEB, true, new PolicyDef(1, 0, 0), null);
                Thread.sleep(5);
                recorder.endTransaction(null);
                TransactionSessionRecorder.Snapshot snapshot = TransactionSessionRecorder.getInstance().harvest(1, true);
                System.out.println("stats=" + snapshot.getStats().keySet() + " count=" + snapshot.getStats().get("0:/shop").getCount()
                        + " errors=" + snapshot.getStats().get("0:/shop").getErrorCount() + " slow=" + snapshot.getStats().get("0:/shop").getSlowCount());
                System.out.println("tree=" + snapshot.getSessionTree().children());
                System.out.println("again=" + TransactionSessionRecorder.getInstance().harvest(2, true).getStats());
                return;
            }
            TorrenexProbeCallee.registerProbes(new ProbeGroup.ProbeGroupSet(new HashSet<>(Arrays.asList("jdbc", "http", "cassandra", "logging", "rmi"))), new ArrayList<>());
            TorrenexProbeCallee.setProbeRecording(true);
            Map<String, Object> probes = new HashMap<>();
            for (ProbeContext context : TorrenexProbeCallee.getProbeContexts()) {
                probes.put(context.getName(), context.getTarget());
            }
            recorder.beginTransaction("/shop", null, TransactionType.WEB, true, null, null);
            JdbcProbe jdbc = (JdbcProbe) probes.get("builtin.JdbcProbe");
            try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:shop")) {
                jdbc.startStatement("select name from item where id = 42");
                jdbc.endStatement(connection);
            }
            StatementProbe nosql = (StatementProbe) probes.get("builtin.CassandraProbe");
            nosql.recordStatement(null, new Object());
            nosql.endStatement();
            TorrenexProbeCallee.__ejt_i_enter(-40, java.util.logging.Logger.class, "javaLog", "java/util/logging/Logger",
                    "(Ljava/util/logging/LogRecord;)V", null, new Object[] {new LogRecord(Level.WARNING, "low stock")});
            TorrenexProbeCallee.__ejt_i_enter(-40, Object.class, "otherLog", "org/apache/log4j/Category", "", null, new Object[] {"ERROR"});
            recorder.endTransaction(null);

            HttpProbe http = (HttpProbe) probes.get("builtin.HttpClientProbe");
            HttpProbeConfig config = new HttpProbeConfig();
            config.setParameters("id, page");
            http.applyConfig(config);
            System.out.println("url=" + http.buildUrlKey(new HttpRequestContext(), false, "http://shop:8080/items/4711/detail/more?id=1&x=2&page=3"));

            RmiTransactionDef rmi = new RmiTransactionDef(new TransactionDef.Naming(Collections.singletonList(new MethodNameElement()), null),
                    null, "*$Main", false, true, false);
            RmiTransactionTracker.getInstance().setDefinitions(Collections.singletonList(rmi));
            InterceptionEvent other = new InterceptionEvent(Map.class.getMethod("size"));
            RmiTransactionTracker.getInstance().onEnter(recorder, other);
            RmiTransactionTracker.getInstance().onExit(recorder, other);
            InterceptionEvent call = new InterceptionEvent(Main.class.getMethod("order"));
            RmiTransactionTracker.getInstance().onEnter(recorder, call);
            RmiTransactionTracker.getInstance().onExit(recorder, call);

            TransactionSessionRecorder.Snapshot snapshot = TransactionSessionRecorder.getInstance().harvest(1, false);
            for (CallTreeNode node : snapshot.getSessionTree().children()) {
                System.out.println("transaction=" + node);
                for (Payload payload : node.getPayloads()) {
                    System.out.println("payload=" + payload.getType() + " " + payload.getDescription() + " @ " + payload.getServerDescription());
                }
            }
            System.out.println("logged=" + snapshot.getStats().get("0:/shop").getWarnings() + "/" + snapshot.getStats().get("0:/shop").getLoggedErrors());
            System.out.println("counters=" + Arrays.toString(TransactionSessionRecorder.getInstance().drainDeadThreadStats()));
        }
    }

    @Test
    void transactionsAreHarvestedWithTheirStatsAndTree() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), Main.class, "harvest");
        assertTrue(out.contains("stats=[0:/shop] count=2 errors=1 slow=1\n"), out);
        assertTrue(out.matches("(?s).*tree=\\[.*/shop \\[error\\]: 1 calls.*\\].*"), out);
        assertTrue(out.matches("(?s).*tree=\\[.*/shop \\[slow\\]: 1 calls.*\\].*"), out);
        assertTrue(out.contains("again={}\n"), out);
    }

    @Test
    void transactionProbesRecordIntoTheRunningTransaction() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), Main.class, "probes");
        assertTrue(out.contains("payload=-1 select name from item where id = ? @ jdbc:h2:mem:shop\n"), out);
        assertTrue(out.contains("payload=-36 <unknown> @ null\n"), out);
        assertTrue(out.contains("logged=1/1\n"), out);
        assertTrue(out.contains("url=http://shop:8080/items/{id}/detail?id=1&page=3\n"), out);
        assertTrue(out.contains("transaction=order [normal]: 1 calls"), out);
        assertTrue(!out.contains("transaction=size"), out);
        assertTrue(out.contains("counters=[1, 0, 0, 0, 0, 0, 1, 0"), out);
    }
}
