/*
 * Builds the built-in probe contexts, turns them into bytecode hooks, and at run time routes the
 * generic enter, exit and exception callbacks to the context whose order matches the callback's
 * uid. registerProbes drives setup: addProbeContexts fills the probe list and returns every
 * context, CalleeBase.injectProbes is applied to them, probeContexts keeps the CalleeProbe subset,
 * and registerProbeInterceptions builds the hooks and the order-to-context map. The three
 * callbacks do nothing until setProbeRecording(true) is called, and they read the map built during
 * registration, so registration has to run first.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.builtin.HookSettings;
import com.torrenex.agent.builtin.ProbeAdapter;
import com.torrenex.agent.builtin.RmiHooks;
import com.torrenex.agent.monitor.PayloadCollector;
import com.torrenex.agent.api.ExecutorHook;
import com.torrenex.agent.api.JdbcConnectionHook;
import com.torrenex.agent.api.LoggingHook;
import com.torrenex.agent.api.OtherOperationsHook;
import com.torrenex.agent.api.TimedCollectorHook;
import com.torrenex.agent.api.WebTransactionHook;
import com.torrenex.agent.profiler.Technology;
import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probes.HBaseProbe;
import com.torrenex.agent.probes.RmiProbe;
import com.torrenex.agent.probes.WebServiceProbe;
import com.torrenex.agent.probes.persistence.EclipseLinkHandler;
import com.torrenex.agent.probes.persistence.ExecuteFlushProbe;
import com.torrenex.agent.probes.persistence.Hibernate3Handler;
import com.torrenex.agent.probes.persistence.Hibernate4Handler;
import com.torrenex.agent.probes.persistence.JpaHandler;
import com.torrenex.agent.probes.persistence.PersistenceContext;
import com.torrenex.agent.appserver.ContextPropagationHook;
import com.torrenex.agent.cache.CalleeBase;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.cache.ForwardingCallee;
import com.torrenex.agent.cache.ProbeHandler;
import com.torrenex.agent.util.BytecodeHook;
import com.torrenex.agent.common.collections.HashIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The bytecode targets for all built in transaction probes and their hook registrations. The agent's
 * profiler generation of probes has its own (TorrenexProbeCallee); both use the callee classes of one package.
 */
public class TransactionProbeCallee {
   /**
    * Not volatile and false by default. While it is false, the three callbacks skip the lookup
    * entirely.
    */
   private static boolean probeRecording = false;

   /**
    * Passed to injectProbes and used to build each hook's callee class name, which is then turned
    * into a slash-separated internal name.
    */
   public static final String TORRENEX_TARGET_PREFIX = "com.torrenex.agent.callee.";

   /**
    * Holds only the contexts added to the standard list: the persistence, JDBC, MongoDB, Cassandra
    * and HBase probes that the filter leaves on. CalleeProbe instances added later (servlet, RMI,
    * web service) go into the combined list only.
    */
   private static CalleeProbe[] probeContexts;

   /**
    * Keyed by each context's order, and null until registerProbeInterceptions assigns it.
    */
   private static HashIntMap<CalleeBase> idToInstrumentationTarget;

   public static CalleeProbe[] getProbeContexts() {
      return probeContexts;
   }

   public static void setProbeRecording(boolean probeRecording) {
      TransactionProbeCallee.probeRecording = probeRecording;
   }

   /**
    * Looks up the handler by uid and calls beforeCall. An unknown uid does nothing, and handler
    * errors are logged, not rethrown, so the instrumented method carries on.
    */
   public static void __ejt_i_enter(int _ejt_uid, Class _ejt_cls, String _ejt_cn, String _ejt_mn, String _ejt_md,
         Object _ejt_this, Object[] _ejt_parms) {
      if (probeRecording) {
         ProbeHandler target = idToInstrumentationTarget.get(_ejt_uid);
         if (target != null) {
            try {
               target.beforeCall(_ejt_this, _ejt_cls, _ejt_cn, _ejt_mn, _ejt_md, _ejt_parms);
            } catch (Throwable t) {
               AgentLog.error(t);
            }
         }
      }
   }

   /**
    * The return value arrives first and is passed last to onReturn.
    */
   public static void __ejt_i_exit(Object _ejt_rc, int _ejt_uid, Class _ejt_cls, String _ejt_cn, String _ejt_mn,
         String _ejt_md) {
      if (probeRecording) {
         ProbeHandler target = idToInstrumentationTarget.get(_ejt_uid);
         if (target != null) {
            try {
               target.onReturn(_ejt_cls, _ejt_cn, _ejt_mn, _ejt_md, _ejt_rc);
            } catch (Throwable t) {
               AgentLog.error(t);
            }
         }
      }
   }

   /**
    * Forwards the thrown exception to onThrow as the last argument, and failures inside onThrow
    * are logged and swallowed.
    */
   public static void __ejt_i_exception(Throwable _ejt_ex, int _ejt_uid, Class _ejt_cls, String _ejt_cn,
         String _ejt_mn, String _ejt_md) {
      if (probeRecording) {
         ProbeHandler target = idToInstrumentationTarget.get(_ejt_uid);
         if (target != null) {
            try {
               target.onThrow(_ejt_cls, _ejt_cn, _ejt_mn, _ejt_md, _ejt_ex);
            } catch (Throwable t) {
               AgentLog.error(t);
            }
         }
      }
   }

   /**
    * Adds the enabled standard probes to standardContexts, which the caller owns. It then returns
    * a new list that starts with those and adds the forwarding, adapter and remaining probes. The
    * order numbers become the keys later used for callback lookup.
    */
   public static List<CalleeBase> addProbeContexts(List<CalleeProbe> standardContexts,
         Technology.TechnologyFilter filter) {
      HookSettings commons = new HookSettings();
      // One persistence context is shared by the persistence probe, the JDBC hook and every
      // persistence handler below.
      PersistenceContext pctx = new PersistenceContext(false);
      // Created even when persistence is disabled, because it is also passed to the remote EJB
      // forwarding callee below regardless of that filter.
      CalleeProbe persistenceProbe = new CalleeProbe("builtin.PersistenceProbe", PayloadCollector.class, pctx, -14);
      if (!filter.isDisabled(Technology.PERSISTENCE)) {
         standardContexts.add(persistenceProbe);
      }
      if (!filter.isDisabled(Technology.JDBC)) {
         standardContexts.add(new CalleeProbe("builtin.JdbcProbe", PayloadCollector.class,
               new JdbcConnectionHook(pctx), -1));
      }
      if (!filter.isDisabled(Technology.MONGO_DB)) {
         standardContexts
               .add(new CalleeProbe("builtin.MongoDbProbe", PayloadCollector.class, new OtherOperationsHook(), -35));
      }
      if (!filter.isDisabled(Technology.CASSANDRA)) {
         standardContexts.add(new CalleeProbe("builtin.CassandraProbe", PayloadCollector.class,
               new TimedCollectorHook(), -36));
      }
      if (!filter.isDisabled(Technology.HBASE)) {
         standardContexts.add(new CalleeProbe("builtin.HbaseProbe", PayloadCollector.class, new HBaseProbe(), -37));
      }

      // The list is copied at this point, so contexts added after here stay out of
      // standardContexts and therefore out of probeContexts.
      List<CalleeBase> allContexts = new ArrayList<CalleeBase>(standardContexts);

      if (!filter.isDisabled(Technology.REMOTE_EJB)) {
         allContexts.add(new ForwardingCallee(new ContextPropagationHook("__ejt.pcs").setHandler(commons).setEnabled(
               true), persistenceProbe, -34));
      }

      if (!filter.isDisabled(Technology.PERSISTENCE)) {
         // Hibernate 3 reuses order -14, the same as the persistence probe, which is earlier in
         // the list, so in the order map built later this forwarder replaces the persistence
         // probe's entry.
         if (!filter.isDisabled(Technology.HIBERNATE_3))
            allContexts.add(new ForwardingCallee(new Hibernate3Handler(pctx, true), persistenceProbe, -14));
         if (!filter.isDisabled(Technology.HIBERNATE_4))
            allContexts.add(new ForwardingCallee(new Hibernate4Handler(pctx, true), persistenceProbe, -15));
         if (!filter.isDisabled(Technology.ECLIPSE_LINK))
            allContexts.add(new ForwardingCallee(new EclipseLinkHandler(pctx, true), persistenceProbe, -16));
         if (!filter.isDisabled(Technology.OPEN_JPA))
            allContexts.add(new ForwardingCallee(new ExecuteFlushProbe(pctx, true), persistenceProbe, -17));

         // Added whenever persistence is enabled, with no technology check of its own.
         allContexts.add(new ForwardingCallee(new JpaHandler(pctx, true), persistenceProbe, -18));
      }
      if (!filter.isDisabled(Technology.LOGGING))
         allContexts.add(new ProbeAdapter(new LoggingHook(), ProbeAdapter.DEFAULT_ORDER));
      // Tasks handed to executors carry the transaction along.
      allContexts.add(new ProbeAdapter(new ExecutorHook(), -9));
      if (!filter.isDisabled(Technology.SERVLET)) {
         allContexts.add(new CalleeProbe("builtin.ServletProbe", PayloadCollector.class, WebTransactionHook
               .getInstance(), -4));
      }
      if (!filter.isDisabled(Technology.RMI)) {
         allContexts.add(new CalleeProbe("builtin.RmiProbe", PayloadCollector.class, new RmiProbe(
               RmiHooks.createSettings(), -259487595).setEnabled(true), -32));
      }
      if (!filter.isDisabled(Technology.WS)) {
         allContexts.add(new CalleeProbe("builtin.WsProbe", PayloadCollector.class, new WebServiceProbe("X-ejt-pws")
               .setEnabled(true), -33));
      }

      return allContexts;
   }

   /**
    * The steps run in a fixed order: contexts are built and injected, the probe array is
    * snapshotted, and only then are the hooks and the lookup map created.
    */
   public static List<BytecodeHook> registerProbes(Technology.TechnologyFilter filter) {
      List<CalleeProbe> probes = new ArrayList<CalleeProbe>();
      List<CalleeBase> allContexts = addProbeContexts(probes, filter);
      CalleeBase.injectProbes(allContexts, TORRENEX_TARGET_PREFIX);
      probeContexts = probes.toArray(new CalleeProbe[probes.size()]);
      return registerProbeInterceptions(allContexts);
   }

   private static List<BytecodeHook> registerProbeInterceptions(Collection<CalleeBase> allContexts) {
      HashIntMap<CalleeBase> idToTarget = new HashIntMap<CalleeBase>();
      List<BytecodeHook> hooks = new ArrayList<BytecodeHook>();
      for (CalleeBase context : allContexts) {
         // Every context gets a map entry, even one with no intercepted methods, and a later
         // context with the same order overwrites an earlier one.
         idToTarget.put(context.getOrder(), context);

         InterceptionMethod[] interceptedMethods = context.getMetaData();
         if (interceptedMethods != null) for (InterceptionMethod interceptedMethod : interceptedMethods) {
            BytecodeHook hook;
            // A method that is already a BytecodeHook is used as is and mutated below. Any other
            // method gets a new hook with flag 0 and defaults applied.
            if (interceptedMethod instanceof BytecodeHook) {
               hook = (BytecodeHook) interceptedMethod;
            } else {
               hook = new BytecodeHook(interceptedMethod.getClassName(), interceptedMethod.getMethodName(),
                     interceptedMethod.getMethodSignature(), 0).withDefaults();
            }
            // The dotted probe name becomes an internal name, so com.x.Y turns into com/x/Y.
            hook.setCalleeClass(context.probeName(TORRENEX_TARGET_PREFIX).replace('.', '/'));
            hook.setOrder(context.getOrder());
            hook.setTarget(context);
            hooks.add(hook);
         }
      }
      // The map is published only after every context has been added, and it replaces the previous
      // map in one assignment.
      idToInstrumentationTarget = idToTarget;
      return hooks;
   }

}
