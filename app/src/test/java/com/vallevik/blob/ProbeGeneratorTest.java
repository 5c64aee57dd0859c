package com.vallevik.blob;

import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ContextProbe;
import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.Intercepts;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.util.InterceptionDefinition;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Callee classes written for a probe, into the class path, bound as the agent binds them: their entry points reach
 * the probe's handlers.
 */
class ProbeGeneratorTest {

    /**
     * A query method intercepted with a constant 3 and its first parameter, and an additional interception of close
     * whose exit gets one object.
     */
    @Intercepts(@Intercept(name = "close", flags = 0x1400, argType = ValueKind.OBJECT))
    public static class QueryProbe extends com.torrenex.agent.base.probe2.AbstractProbe {
        final List<String> calls = new ArrayList<>();

        public QueryProbe() {
            super(true);
        }

        @Override
        public InterceptionDefinition[] getInterceptionMethods() {
            return new InterceptionDefinition[] { new InterceptionDefinition("org/example/Session", "query",
                    "(Ljava/lang/String;)Ljava/util/List;", 0).setTargetMethodName("query_3").setEnterParameterIndices(0) };
        }

        public void queryEnter(int kind, Class c, Object session, String query) {
            calls.add("enter " + kind + " " + query);
        }

        public void queryExit(int kind, List<?> result, Class c) {
            calls.add("exit " + kind + " " + result);
        }

        public void queryException(int kind, Throwable t, Class c) {
            throw new IllegalStateException("failed " + t.getMessage());
        }

        public void closeExit(Class c, Object resource) {
            calls.add("close " + resource);
        }

        @Override
        public void handleThrowable(Throwable t) {
            calls.add("error " + t.getMessage());
        }
    }

    /** A probe whose interception has no handlers. */
    public static class BareProbe extends com.torrenex.agent.base.probe2.AbstractProbe {
        public BareProbe() {
            super(true);
        }

        @Override
        public InterceptionDefinition[] getInterceptionMethods() {
            return new InterceptionDefinition[] { new InterceptionDefinition("org/example/Session", "flush", "()V", 0)
                    .setTargetMethodName("flush") };
        }
    }

    private static File classPath() throws Exception {
        return new File(ProbeGeneratorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void generatedCalleeForwardsToHandlers() throws Exception {
        QueryProbe probe = new QueryProbe();
        List<AbstractProbe> probes = List.of(new ContextProbe(probe, -900));
        ProbeGenerator.generateProbes(classPath(), probes, "com.vallevik.blob.");
        AbstractProbe.linkCallees(probes, "com.vallevik.blob.");

        Class<?> callee = Class.forName("com.vallevik.blob.PM900Callee");
        assertSame(probe, callee.getField("probe").get(null));
        callee.getMethod("__ejt_i_enter_query_3", Class.class, Object.class, Object.class).invoke(null, Object.class, "session", "from Item");
        callee.getMethod("__ejt_i_exit_query_3", Object.class, Class.class).invoke(null, List.of("item"), Object.class);
        Method exception = callee.getMethod("__ejt_i_exception_query_3", Throwable.class, Class.class);
        exception.invoke(null, new RuntimeException("timeout"), Object.class);
        callee.getMethod("__ejt_i_exit_close", Class.class, Object.class).invoke(null, Object.class, "session");
        assertEquals(List.of("enter 3 from Item", "exit 3 [item]", "error failed timeout", "close session"), probe.calls);

        // unbound, an entry point does nothing
        callee.getField("probe").set(null, null);
        exception.invoke(null, new RuntimeException("late"), Object.class);
        assertEquals(4, probe.calls.size());
    }

    @Test
    void missingHandlerFailsWithItsProbeAndTarget() {
        List<AbstractProbe> probes = List.of(new ContextProbe(new BareProbe(), -901));
        ProbeException e = assertThrows(ProbeException.class,
                () -> ProbeGenerator.generateProbes(new File("target/unused"), probes, "com.vallevik.blob."));
        assertEquals("enter not found for flush in BareProbe", e.getMessage());
    }
}
