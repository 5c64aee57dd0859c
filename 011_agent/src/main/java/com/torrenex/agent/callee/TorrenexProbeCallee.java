/*
 * Builds the built-in probes for the enabled probe groups and then routes events from instrumented
 * methods to them by a numeric id. registerProbes lets addProbeContexts create the probe contexts
 * and probe targets. It then links the targets to generated callee classes under
 * TORRENEX_TARGET_PREFIX and stores the contexts array. Last, registerProbeInterceptions turns
 * each target's interception methods into InterceptionDefinitions and publishes an id-to-target
 * map. The static __ejt_i_enter, __ejt_i_exit and __ejt_i_exception hooks do nothing until
 * recording is switched on and that map exists; after that they look up the target by id and
 * forward the event, logging whatever the probe throws.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ContextProbe;
import com.torrenex.agent.base.events.buffer.ProbeCallback;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.descriptors.DefinitionDependency;
import com.torrenex.agent.base.events.interception.MBeanInterceptor;
import com.torrenex.agent.base.interception.ServerTracking;
import com.torrenex.agent.base.hibernate.HibernateInterceptor;
import com.torrenex.agent.base.probe2.builtin.persistence.HibernateFlushInterceptor;
import com.torrenex.agent.base.hibernate.HibernateQueryInterceptor;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.hibernate.PersistenceSupport;
import com.torrenex.agent.base.hibernate.PersistenceSupport2;
import com.torrenex.agent.base.probe2.builtin.rpc.RmiInterceptor;
import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.integration.ProbeGroup;
import com.torrenex.agent.probes.HasProbeDefinitions;
import com.torrenex.agent.probes.TorrenexEjbInvocationDefinition;
import com.torrenex.agent.transactions.ProbeRecorder;
import com.torrenex.agent.probes.ProbeSettings;
import com.torrenex.agent.probes.ProbeWrapper;
import com.torrenex.agent.transactions.RmiTransactionTracker;
import com.torrenex.agent.transactions.probes.HttpProbe;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.transactions.probes.JdbcProbe;
import com.torrenex.agent.transactions.probes.LoggingProbe;
import com.torrenex.agent.transactions.probes.StatementProbe;
import com.torrenex.agent.base.mongo.MongoAsyncTracer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All state is static, so one set of registered probes exists for each loaded copy of this class.
 */
public class TorrenexProbeCallee {

  /**
   * The package of the callee classes generated for 011's probes, the one ProbeRegistry2 binds them in too;
   * com.torrenex.agent.callee holds the callees of 007's transaction probes, whose probe fields have 007's types.
   */
  public static final String TORRENEX_TARGET_PREFIX = "com.torrenex.agent.base.callee.";
  
  /**
   * Every hook checks this first, so while it is false the hooks return before touching the map.
   */
  private static boolean probeRecording = false;
  /**
   * registerProbeInterceptions builds this map in full and then replaces it in one assignment.
   * Each hook reads it once into a local, so the null check and the lookup always use the same
   * map.
   */
  private static volatile HashIntMap<AbstractProbe> idToInstrumentationTarget;
  /** Set by {@link #registerProbes(ProbeGroup.ProbeGroupSet, List)} */
  private static ProbeContext[] probeContexts;
  
  /**
   * Returns the array stored by registerProbes, or null before the first registration; the field
   * itself is handed out.
   */
  public static ProbeContext[] getProbeContexts() {
    return probeContexts;
  }
  
  /** Switches the probe recording on or off */
  public static void setProbeRecording(boolean recording) {
    // Only gates the three dispatch hooks; the registered probes and the id map stay in place
    // while recording is off.
    probeRecording = recording;
  }
  
  /**
   * Entry hook: id is the interceptor id that registerProbeInterceptions set on the matching
   * definition, which is the target's getIndex().
   */
  public static void __ejt_i_enter(int id, Class thisClass, String method, String className, String descriptor, Object thisObject, Object[] args) {
    if (!probeRecording) return;
    HashIntMap<AbstractProbe> map = idToInstrumentationTarget;
    if (map == null) return;
    // An id with no entry in the map gives null, and the event is dropped without a log entry.
    ProbeCallback target = map.get(id);
    if (target != null)
      try {
        target.onCall(thisObject, thisClass, method, className, descriptor, args);
      }
      catch (Throwable e) {
        // A failing probe is logged here, so its exception never reaches the instrumented method.
        AgentLog.error(e);
      }
  }
  
  /**
   * Exit counterpart of __ejt_i_enter; the return value comes first, and neither the receiver nor
   * the arguments are passed on.
   */
  public static void __ejt_i_exit(Object result, int id, Class thisClass, String method, String className, String descriptor) {
    if (!probeRecording) return;
    HashIntMap<AbstractProbe> map = idToInstrumentationTarget;
    if (map == null) return;
    ProbeCallback target = map.get(id);
    if (target != null)
      try {
        target.onReturn(thisClass, method, className, descriptor, result);
      }
      catch (Throwable e) {
        AgentLog.error(e);
      }
  }
  
  /**
   * Throw hook: the probe sees the throwable through onThrow, and anything onThrow itself throws
   * is logged here instead of escaping.
   */
  public static void __ejt_i_exception(Throwable result, int id, Class thisClass, String method, String className, String descriptor) {
    if (!probeRecording) return;
    HashIntMap<AbstractProbe> map = idToInstrumentationTarget;
    if (map == null) return;
    ProbeCallback target = map.get(id);
    if (target != null)
      try {
        target.onThrow(thisClass, method, className, descriptor, result);
      }
      catch (Throwable e) {
        AgentLog.error(e);
      }
  }

  /**
   * Fills the caller's list with the contexts to keep and returns a separate list of all targets,
   * including the interceptors. With only JDBC and HTTP enabled, the context list ends as
   * [JdbcProbe, HttpClientProbe]. The returned list then holds JdbcProbe, HttpClientProbe, its URL
   * and connection recorders, and WsProbe.
   */
  public static List<AbstractProbe> addProbeContexts(List<ProbeContext> probeContexts, ProbeGroup.ProbeGroupSet enabledGroups) {
    ProbeSettings ctxSettings = new ProbeSettings();
    // One state object is shared by the JDBC probe and every persistence interceptor.
    InterceptionState persistenceState = new InterceptionState(false);
    // The numeric arguments here and below equal the probe types in TorrenexProbe, for example -14
    // for PERSISTENCE and -1 for JDBC.
    ProbeContext persistenceContext = new ProbeContext("builtin.PersistenceProbe", ProbeRecorder.class, persistenceState, -14);
    if (enabledGroups.isEnabled(ProbeGroup.PERSISTENCE))
      probeContexts.add(persistenceContext);
    if (enabledGroups.isEnabled(ProbeGroup.JDBC))
      probeContexts.add(new ProbeContext("builtin.JdbcProbe", ProbeRecorder.class, new JdbcProbe(persistenceState), -1));
    if (enabledGroups.isEnabled(ProbeGroup.MONGO_DB))
      probeContexts.add(new ProbeContext("builtin.MongoDbProbe", ProbeRecorder.class, new MongoAsyncTracer(), -35));
    if (enabledGroups.isEnabled(ProbeGroup.CASSANDRA))
      probeContexts.add(new ProbeContext("builtin.CassandraProbe", ProbeRecorder.class, new StatementProbe(), -36));
    // the returned targets start with the contexts collected so far
    List<AbstractProbe> myProbeTargets = new ArrayList<AbstractProbe>(probeContexts);
    if (enabledGroups.isEnabled(ProbeGroup.REMOTE_EJB))
      myProbeTargets.add(new ContextProbe(new ServerTracking("__ejt.pcs").withSettings(ctxSettings).tracking(true, new boolean[1], 0), -34));
    if (enabledGroups.isEnabled(ProbeGroup.MBEAN))
      myProbeTargets.add(new ProbeWrapper(new MBeanInterceptor(false), -39));
    // Each ORM interceptor is attached to the shared persistence context and needs both
    // PERSISTENCE and its own group; the flush interceptor needs only PERSISTENCE.
    if (enabledGroups.isEnabled(ProbeGroup.PERSISTENCE)) {
      if (enabledGroups.isEnabled(ProbeGroup.HIBERNATE_3))
        myProbeTargets.add(new ContextProbe(new HibernateInterceptor(persistenceState, true), persistenceContext, -14));
      if (enabledGroups.isEnabled(ProbeGroup.HIBERNATE_4))
        myProbeTargets.add(new ContextProbe(new HibernateQueryInterceptor(persistenceState, true), persistenceContext, -15));
      if (enabledGroups.isEnabled(ProbeGroup.ECLIPSE_LINK))
        myProbeTargets.add(new ContextProbe(new PersistenceSupport(persistenceState, true), persistenceContext, -16));
      if (enabledGroups.isEnabled(ProbeGroup.OPEN_JPA))
        myProbeTargets.add(new ContextProbe(new PersistenceSupport2(persistenceState, true), persistenceContext, -17));
      myProbeTargets.add(new ContextProbe(new HibernateFlushInterceptor(persistenceState, true), persistenceContext, -18));
    }
    if (enabledGroups.isEnabled(ProbeGroup.LOGGING))
      myProbeTargets.add(new ProbeWrapper(new LoggingProbe(), ProbeWrapper.DEFAULT_PRIORITY));
    if (enabledGroups.isEnabled(ProbeGroup.SERVLET))
      myProbeTargets.add(new ProbeContext("builtin.HttpServerProbe", ProbeRecorder.class, new ClassResolver(), -4));
    if (enabledGroups.isEnabled(ProbeGroup.RMI))
      myProbeTargets.add(new ProbeContext("builtin.RmiProbe", ProbeRecorder.class, new RmiInterceptor(RmiTransactionTracker.getInstance(), -259487595).tracking(true, new boolean[1], 0), -32));
    if (enabledGroups.isEnabled(ProbeGroup.HTTP)) {
      // Tracking is switched on before the context is built; the URL recorder, the connection
      // recorder and the web service interceptor all reuse this HttpProbe.
      HttpProbe http = new HttpProbe();
      http.tracking(true, new boolean[1], 0);
      ProbeContext context = new ProbeContext("builtin.HttpClientProbe", ProbeRecorder.class, http, -21);
      // The targets list was copied before this point, so this context is added to both lists by
      // hand. The server and RMI contexts above go only into the targets.
      probeContexts.add(context);
      myProbeTargets.add(context);
      myProbeTargets.add(new ContextProbe(http.getUrlRecorder(), context, -22));
      myProbeTargets.add(new ContextProbe(http.getConnectionRecorder(), context, -23));
      myProbeTargets.add(new ProbeContext("builtin.WsProbe", ProbeRecorder.class, new WebServiceInterceptor(false, http).tracking(true, new boolean[1], 0), -33));
    }
    return myProbeTargets;
  }
  
  /**
   * Must run before the hooks can dispatch anything. The passed list gets entries from any target
   * whose wrapped object has probe definitions, so it must accept additions.
   */
  public static List<InterceptionDefinition> registerProbes(ProbeGroup.ProbeGroupSet enabledGroups, List<TorrenexEjbInvocationDefinition> torrenexEjbInvocationDefinitions) {
    List<ProbeContext> pcs = new ArrayList<ProbeContext>();
    List<AbstractProbe> myProbeTargets = addProbeContexts(pcs, enabledGroups);
    // Links callees under the same prefix that registerProbeInterceptions later uses to build each
    // definition's target descriptor.
    AbstractProbe.linkCallees(myProbeTargets, TORRENEX_TARGET_PREFIX);
    // The contexts are stored before the id map is published at the end of
    // registerProbeInterceptions.
    probeContexts = pcs.toArray(new ProbeContext[0]);
    return registerProbeInterceptions(myProbeTargets, torrenexEjbInvocationDefinitions);
  }

  /**
   * Builds a fresh id map and definition list and publishes the map only after every target is
   * processed. Each definition carries its target's index as interceptor id, which is the key the
   * hooks look up.
   */
  private static List<InterceptionDefinition> registerProbeInterceptions(Collection<AbstractProbe> myInstrumentationTargets, List<TorrenexEjbInvocationDefinition> torrenexEjbInvocationDefinitions) {
    HashIntMap<AbstractProbe> idMap = new HashIntMap<AbstractProbe>();
    List<InterceptionDefinition> allDefs = new ArrayList<InterceptionDefinition>();
    for (AbstractProbe target : myInstrumentationTargets) {
      idMap.put(target.getIndex(), target);
      DefinitionDependency[] interceptionMethods = target.getInterceptionMethods();
      // A target without interception methods still gets a map entry and can still add EJB
      // definitions.
      if (interceptionMethods != null)
        for (DefinitionDependency def : interceptionMethods) {
          InterceptionDefinition iDef;
          // plain dependencies are wrapped into an interception definition
          if (def instanceof InterceptionDefinition)
            iDef = (InterceptionDefinition) def;
          else
            iDef = new InterceptionDefinition(def.getClassName(), def.getMethodName(), def.getSignature(), 0L).clearEnterParameterIndices();
          // Dots become slashes, as in JVM internal names, so the descriptor starts with
          // com/torrenex/agent/base/callee/.
          iDef.setTargetDescriptor(target.getTargetClassName(TORRENEX_TARGET_PREFIX).replace('.', '/'));
          iDef.setInterceptorId(target.getIndex());
          iDef.setInstrumentationTarget(target);
          allDefs.add(iDef);
        }
      // The EJB entries come from the object wrapped by the probe, not from the probe itself.
      if (target.getTarget() instanceof HasProbeDefinitions)
        torrenexEjbInvocationDefinitions.addAll(((HasProbeDefinitions)target.getTarget()).getEntries());
    }
    idToInstrumentationTarget = idMap;
    return allDefs;
  }
}
