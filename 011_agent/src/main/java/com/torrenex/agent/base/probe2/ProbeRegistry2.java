/*
 * Builds the agent's probes, hands the probe contexts to the probe registry and installs the
 * interceptions of all probes. publishProbes runs createProbes, which builds the built-in contexts
 * with their settings, the context probes tied to them and the probes loaded by the probe3
 * registry; it then registers only the contexts and passes the full list to installProbes.
 * installProbes puts each probe into probesById by its index and passes its not-yet-enabled
 * interception definitions to the interception registry. Static counters hand out probe IDs from
 * 1000, meta IDs and script names.
 */
package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.InterceptionRegistry;
import com.torrenex.agent.base.fileio.AverageSizeInterceptor;
import com.torrenex.agent.base.fileio.ClassLoaderProbe;
import com.torrenex.agent.base.fileio.ExceptionProbe;
import com.torrenex.agent.base.fileio.FileIoInterceptor;
import com.torrenex.agent.base.probe.impl.JmsInterceptor;
import com.torrenex.agent.jdbcpool.ConnectionPoolProbe;
import com.torrenex.agent.base.probe2.builtin.JndiInterceptor;
import com.torrenex.agent.base.probe2.builtin.ProcessInterceptor;
import com.torrenex.agent.base.probe2.builtin.SocketInterceptor;
import com.torrenex.agent.base.ai.message.AiModelInterceptor;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.kafka.KafkaProbe;
import com.torrenex.agent.base.kafka.KafkaProbe2;
import com.torrenex.agent.base.mongo.MongoAsyncTracer;
import com.torrenex.agent.base.probe2.builtin.persistence.HibernateFlushInterceptor;
import com.torrenex.agent.base.hibernate.HibernateInterceptor;
import com.torrenex.agent.base.hibernate.HibernateQueryInterceptor;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.hibernate.PersistenceSupport;
import com.torrenex.agent.base.hibernate.PersistenceSupport2;
import com.torrenex.agent.base.grpc.GrpcInterceptor;
import com.torrenex.agent.base.probe2.builtin.rpc.RmiInterceptor;
import com.torrenex.agent.base.probe2.context.web.ClassResolver;
import com.torrenex.agent.base.h.a.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.interception2.InterceptorConfigurator;
import com.torrenex.agent.base.events.buffer.AbstractProbe;
import com.torrenex.agent.base.events.buffer.ContextProbe;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeCallback;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe2.embedded.EmbeddedInterceptor;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.probe2.tracking.AsyncInterceptor;
import com.torrenex.agent.base.interception.ControllerInterceptions;
import com.torrenex.agent.base.executor.ExecutorTracking;
import com.torrenex.agent.base.interception.ServerTracking;
import com.torrenex.agent.base.probe2.tracking.ThreadLocalInterceptor;
import com.torrenex.agent.base.interception.ThreadStartInterceptor;
import com.torrenex.agent.base.interception.VirtualThreadInterceptor;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;
import com.torrenex.agent.base.ai.message.HotspotAiConfig;
import com.torrenex.agent.base.apache5.intercept.HttpClientConfig;
import com.torrenex.agent.base.executor.ExecutorConfig;
import com.torrenex.agent.base.fileio.FileFilterConfig;
import com.torrenex.agent.base.grpc.GrpcConfiguration;
import com.torrenex.agent.base.kafka.KafkaProbeConfig;
import com.torrenex.agent.base.kafka.KafkaProbeConfig2;
import com.torrenex.agent.base.mongo.MongoPrimitiveConfig;
import com.torrenex.agent.base.probe.impl.JmsConfiguration;
import com.torrenex.agent.base.probe2.builtin.JdbcTrackingConfig;
import com.torrenex.agent.base.setup.ConfigSupport;
import com.torrenex.agent.jdbcpool.FilterState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registry of all {@link AbstractProbe AbstractProbes}.
 */
public class ProbeRegistry2 
{
	/**
	 * Allocated probe IDs start here, above the negative IDs of the built-in probes; resetProbes
	 * walks from here up to nextProbeId - 1 to release their bits.
	 */
	private static final int FIRST_PROBE_ID = 1000;


	private static final int DEFAULT_STEP = 1;
	
	
	/**
	 * Next probe ID handed out by {@link #allocateProbeId()}.
	 */
	public  static int nextProbeId = FIRST_PROBE_ID;
	
	/**
	 * Numbers the names from nextScriptName; resetProbes sets it back to 1.
	 */
	private static int nextScriptId = 1;


	/**
	 * Next meta ID, assigned to hotspot {@link AbstractProbe2} probes.
	 */
	private static int nextMetaId = 1;

	
	/**
	 * Probes by probe ID.
	 */
	public static IntMap<AbstractProbe> probesById = new HashIntMap<AbstractProbe>();




	/**
	 * Creates the probes, registers them and installs their interceptions.
	 */
	public static void publishProbes(boolean fullQuery)
	{
		// Only the contexts collected here go to the probe registry; the returned list also holds
		// the context probes and is the one that gets installed.
		List<ProbeContext>       probesToRegister = new ArrayList<ProbeContext>();
		List<AbstractProbe> probes = createProbes(probesToRegister, fullQuery);
		ProbeRegistry.getProbes().register(probesToRegister);
		installProbes(probes);
	}
	
	/**
	 * Creates the built-in probes and the probes from {@link com.torrenex.agent.base.probe3.ProbeRegistry#loadProbes()}.
	 * 
	 * @param probesToRegister receives the probes that need to be registered
	 * @return all probes, including the context probes
	 */
	public static List<AbstractProbe> createProbes(List<ProbeContext> probesToRegister, boolean fullQuery)
	{
		// A single state object is shared by the JDBC probe, the persistence context and the five
		// persistence context probes below.
		InterceptionState state = new InterceptionState(true);
		
		// These creators are held in variables because each is used both as its own probe or
		// context probe and as an argument to ExecutorTracking.create further down; the
		// web-service creator also receives the HTTP client creator.
		RmiInterceptor rmiEventCreator = new RmiInterceptor();
		GrpcInterceptor grpcEventCreator = new GrpcInterceptor();
		HttpClientProbe httpClientEventCreator = new HttpClientProbe();
		WebServiceInterceptor wsEventCreator = new WebServiceInterceptor(true, httpClientEventCreator);
		ClassResolver resourceResolver = new ClassResolver();
		ServerTracking inboundTracker = new ServerTracking();
		ThreadStartInterceptor threadCallHandler = new ThreadStartInterceptor();
		VirtualThreadInterceptor virtualThreadStuff = new VirtualThreadInterceptor();
		
		// These three contexts are held in variables so that the context probes added later can be
		// built with them.
		ProbeContext persistenceContext = new ProbeContext("builtin.PersistenceProbe", EventRecorder.class, state, -14); 
		// -4 has no fixed bit in ProbeFlags.defaultBitFor, unlike -14 (0x100) and -21 (0x8000).
		ProbeContext httpServerContext = new ProbeContext("builtin.HttpServerProbe", EventRecorder.class, resourceResolver, -4); 
		ProbeContext httpClientContext = new ProbeContext("builtin.HttpClientProbe", EventRecorder.class, httpClientEventCreator, -21); 
		
		probesToRegister.add(persistenceContext);
		// The negative numbers match the built-in IDs in ProbeFlags, e.g. -1 maps to bit 0x1
		// there.
		probesToRegister.add(withSettings(new ProbeContext("builtin.JdbcProbe", EventRecorder.class, new ConnectionPoolProbe(state), -1), new JdbcTrackingConfig()));
		probesToRegister.add(withSettings(new ProbeContext("builtin.JmsProbe", EventRecorder.class, new JmsInterceptor(), -2), new JmsConfiguration()));
		probesToRegister.add(new ProbeContext("builtin.JndiProbe", EventRecorder.class, new JndiInterceptor(), -3));

		probesToRegister.add(withSettings(new ProbeContext("builtin.KafkaProducerProbe", EventRecorder.class, new KafkaProbe2(), -48), new KafkaProbeConfig2()));
		// -49 is not in the built-in list of ProbeFlags, so defaultBitFor gives it no fixed bit.
		probesToRegister.add(withSettings(new ProbeContext("builtin.KafkaConsumerProbe", EventRecorder.class, new KafkaProbe(), -49), new KafkaProbeConfig()));
		probesToRegister.add(withSettings(new ProbeContext("builtin.AiProbe", EventRecorder.class, new AiModelInterceptor(), -50), new HotspotAiConfig()));
		probesToRegister.add(withSettings(httpClientContext, new HttpClientConfig()));
		probesToRegister.add(httpServerContext);
		probesToRegister.add(new ProbeContext("builtin.RmiProbe", EventRecorder.class, rmiEventCreator, -32));
		probesToRegister.add(withSettings(new ProbeContext("builtin.GrpcProbe", EventRecorder.class, grpcEventCreator, -47), new GrpcConfiguration()));

		probesToRegister.add(new ProbeContext("builtin.WsProbe", EventRecorder.class, wsEventCreator, -33));


		probesToRegister.add(withSettings(new ProbeContext("builtin.FileProbe", EventRecorder.class, new FileIoInterceptor(), -10), new FileFilterConfig()));
		probesToRegister.add(new ProbeContext("builtin.SocketProbe", EventRecorder.class, new SocketInterceptor(), -11));
		probesToRegister.add(new ProbeContext("builtin.ProcessProbe", EventRecorder.class, new ProcessInterceptor(), -12));
		probesToRegister.add(new ProbeContext("builtin.ClassLoaderProbe", EventRecorder.class, ClassLoaderProbe.getInstance(), -5));
		probesToRegister.add(withSettings(new ProbeContext("builtin.ExceptionProbe", EventRecorder.class, new ExceptionProbe(), -19), new FilterState()));

		probesToRegister.add(withSettings(new ProbeContext("builtin.MongoDbProbe", EventRecorder.class, new MongoAsyncTracer(), -35), new MongoPrimitiveConfig()));
		probesToRegister.add(new ProbeContext("builtin.CassandraProbe", EventRecorder.class, new AverageSizeInterceptor(), -36));
		
		// The tracking interceptor combines the creators built above; its tracking state becomes
		// the -44 context probe below.
		ExecutorTracking filterRegistry = ExecutorTracking.create(
				rmiEventCreator, grpcEventCreator, wsEventCreator, httpClientEventCreator, resourceResolver, inboundTracker, 
				threadCallHandler, virtualThreadStuff);
		probesToRegister.add(withSettings(new ProbeContext("builtin.TrackingInterceptor", EventRecorder.class, filterRegistry, -9, true), new ExecutorConfig()));
		probesToRegister.add(new ProbeContext("builtin.EmbeddedProbe", EventRecorder.class, new EmbeddedInterceptor(), -40, true));
		
		// Context probes are added only to this copy, so they are installed but not registered as
		// contexts.
		List<AbstractProbe> probes = new ArrayList<AbstractProbe>(probesToRegister); 
		probes.add(new ContextProbe(filterRegistry.getTrackingState(), -44));
		probes.add(new ContextProbe(inboundTracker, -34));
		probes.add(new ContextProbe(new AsyncInterceptor(), -38));
		probes.add(new ContextProbe(threadCallHandler, -6));
		probes.add(new ContextProbe(virtualThreadStuff, -45));
		probes.add(new ContextProbe(TriggerManager.settings, -7));
		probes.add(new ContextProbe(new ThreadLocalInterceptor(), -39));
		probes.add(new ContextProbe(new ControllerInterceptions(), -42));
		probes.add(new ContextProbe(InterceptorConfigurator.REGISTRY, -43));
		// These take one of the held contexts as a second argument: the HTTP server context for
		// the resolver interceptor and the HTTP client context for the three recorders.
		probes.add(new ContextProbe(resourceResolver.getResolverInterceptor(), httpServerContext, -20));
		probes.add(new ContextProbe(httpClientEventCreator.getUrlRecorder(), httpClientContext, -22));
		probes.add(new ContextProbe(httpClientEventCreator.getConnectionRecorder(), httpClientContext, -23));
		probes.add(new ContextProbe(httpClientEventCreator.getFallbackRecorder(), httpClientContext, -24));

		// Boolean.getBoolean is true only when the named system property exists and equals "true",
		// ignoring case; otherwise every persistence context probe below gets false.
		boolean persistenceQueryMode = Boolean.getBoolean("jprofiler.persistenceQueryMode");
		
		probes.add(new ContextProbe(new HibernateInterceptor(state, persistenceQueryMode), persistenceContext, -14));
		probes.add(new ContextProbe(new HibernateQueryInterceptor(state, persistenceQueryMode), persistenceContext, -15));
		probes.add(new ContextProbe(new PersistenceSupport(state, persistenceQueryMode), persistenceContext, -16));
		probes.add(new ContextProbe(new PersistenceSupport2(state, persistenceQueryMode), persistenceContext, -17));
		probes.add(new ContextProbe(new HibernateFlushInterceptor(state, persistenceQueryMode), persistenceContext, -18));

		// Linking runs before the probe3 probes are appended, so only the probes built above are
		// linked with this callee prefix.
		AbstractProbe.linkCallees(probes, "com.torrenex.agent.base.callee.");
		
		// Loaded probes go into both lists, so they are registered and installed like the built-in
		// contexts.
		for (ProbeContext probe : com.torrenex.agent.base.probe3.ProbeRegistry.loadProbes())
		{
			probesToRegister.add(probe);
			probes.add(probe);
		}
		return probes;
	}

	/**
	 * Registers the probe's settings under the probe's name, by which ProbeRegistry.configure looks
	 * them up for the probe's element of a session, and returns the probe.
	 */
	private static ProbeContext withSettings(ProbeContext probe, ClassNames settings)
	{
		ConfigSupport.registerSettings(probe.getName(), settings);
		return probe;
	}

	
	/**
	 * Resets the probe state, releases the bits of the allocated probe IDs and restarts
	 * the probe and script numbering.
	 */
	public static void resetProbes()
	{
		InterceptorConfigurator.REGISTRY.reset();
		ProbeRegistry.resetAll();
		// Frees the bit of every ID handed out since the last reset; e.g. after IDs 1000 and 1001,
		// nextProbeId is 1002 and both bits are released, while the negative built-in IDs keep
		// theirs.
		for (int i = FIRST_PROBE_ID; i < nextProbeId; i++)
		{
			ProbeFlags.releaseBit(i);
		}
		nextProbeId = FIRST_PROBE_ID;
		nextScriptId = 1;
	}
	
	/**
	 * Registers a probe for an instrumented class, if the probe has meta data.
	 * @param probe the probe
	 * @param name the probe name
	 */
	public static void registerInstrumentedClass(AbstractProbe2 probe, String name)
	{
		ProbeDescriptor meta = probe.getMetaData();
		// Without metadata the probe is ignored and nothing is registered.
		if (meta != null)
		{
			// Hotspot probes get sequential meta IDs starting at 1; all others share
			// Integer.MAX_VALUE.
			int metaId = meta.isHotspot() ? allocateMetaId() : Integer.MAX_VALUE;
			ProbeContext p = new ProbeContext(name, EventRecorder.class, probe, metaId);
			p.getCollector().setAqFlag(true);
			ProbeRegistry.getProbes().addProbe(p);
			p.getCollector().recordFromName(p.getName());
			ProbeRegistry.refreshSamplerProbes();
		}
	}
	
	public static int allocateMetaId()
	{
		// Post-increment: the first call returns 1 and leaves 2.
		return nextMetaId++;
	}
	
	public static int allocateProbeId()
	{
		// The first call returns 1000; resetProbes later walks these IDs to release their flag
		// bits.
		return nextProbeId++;
	}
	
	public static String nextScriptName()
	{
		// Gives "script.1", then "script.2", and so on until resetProbes restarts the count at 1.
		return "script." + nextScriptId++;
	}

	public static ProbeCallback getProbe(int probeId) 
	{
		// Looks up the map that installProbes last swapped in.
		return probesById.get(probeId);
	}

	public static void installProbes(Collection<AbstractProbe> probes) 
	{
    	// The current map is copied rather than changed in place, so earlier probes stay and the
    	// field switches to the new map in one assignment at the end; the cast requires probesById
    	// to hold a HashIntMap.
    	HashIntMap<AbstractProbe> newProbesById = new HashIntMap<AbstractProbe>((HashIntMap<AbstractProbe>) probesById);
		List<InterceptionDefinition> defList = new ArrayList<InterceptionDefinition>();
		for (AbstractProbe p : probes) 
		{
			// A later probe with the same index replaces an earlier one.
			newProbesById.put(p.getIndex(), p);
			InterceptionDefinition[] defs = p.getInterceptionMethods();
			if (defs != null) {
				for (InterceptionDefinition d : defs) {
		    		// Only definitions that are not yet enabled are filled in and collected;
		    		// missing parts get defaults: the class name that getTargetClassName gives for
		    		// the callee prefix with dots turned into slashes (a.b.C becomes a/b/C), the
		    		// probe's index as interceptor ID, and "*" as signature.
		    		if (!d.isEnabled()) {
		    			if (d.getTargetDescriptor() == null) {
		    				d.setTargetDescriptor(p.getTargetClassName("com.torrenex.agent.base.callee.").replace('.', '/'));
		    			}
		    			d.setInterceptorId(p.getIndex());
		    			if (d.getSignature() == null) {
		    				d.setSignature("*");
		    			}
		    			defList.add(d);
		    		}
		    	}				
			}
		}
    	probesById = newProbesById;
    	// All definitions of this batch are registered in one call, after the new map is in place.
    	InterceptionRegistry.registerInterceptions(defList.toArray(new InterceptionDefinition[0]));
	}
}
