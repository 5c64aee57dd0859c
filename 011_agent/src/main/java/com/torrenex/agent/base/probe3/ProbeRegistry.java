/*
 * Finds custom probes named in two system properties, builds a CustomProbe for each, wraps it in a
 * ProbeContext, and keeps the probes so split recording can be switched on all of them. Probes
 * found on the probe class path are loaded by a ProbeClassLoader that loads classes under each
 * probe's name prefix itself. Names still left in the comma-separated probe list are then loaded
 * through the system class loader, and their class files are parsed. Errors are printed to
 * standard error, and contexts built before a failure are still returned.
 */
package com.torrenex.agent.base.probe3;

import com.torrenex.agent.base.InterceptionRegistry;
import com.torrenex.agent.base.probe2.custom.builder.ProbeBuilder;
import com.torrenex.agent.base.probe2.custom.classpath.ProbeClassFile;
import com.torrenex.agent.base.probe2.custom.classpath.ProbeClassPath;
import com.torrenex.agent.base.probe2.custom.classpath.api.PrefixRegistrar;
import com.torrenex.agent.base.probe2.custom.config.ProbeConfig;
import com.torrenex.agent.base.probe2.custom.config.ProbeConfigException;
import com.torrenex.agent.base.probe2.custom.loader.ProbeLoader;
import com.torrenex.agent.base.events.buffer.EventRecorder;
import com.torrenex.agent.base.events.buffer.ProbeContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class ProbeRegistry
{
	private static final String PROBE_CLASS_PATH_PROPERTY = "jprofiler.probeClassPath";
	private static final String CUSTOM_PROBES_PROPERTY = "jprofiler.customProbes";

	/**
	 * Only read and advanced inside the synchronized nextProbeId.
	 */
	private static int nextProbeId = 1000;

	/**
	 * Stays null until loadProbes builds at least one probe, so until then setSplitRecording does
	 * nothing.
	 */
	private static CustomProbe[] customProbes;

	public final static class ProbeClassLoader extends URLClassLoader implements PrefixRegistrar
	{
		private List<String> probePrefixes = new ArrayList<String>();

		public ProbeClassLoader(URL[] urls)
		{
			super(urls, ClassLoader.getSystemClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
		{
			// Classes under a probe prefix are loaded child-first: an already loaded class is
			// reused, then this loader's URLs are searched, and only a miss goes to the parent.
			// All other names use normal parent-first loading.
			if (matchesProbePrefix(name))
			{
				Class<?> cls = findLoadedClass(name);
				if (cls == null)
				{
					try
					{
						cls = findClass(name);
					}
					catch (ClassNotFoundException e)
					{
						// not found here, delegate to the parent
						return super.loadClass(name, resolve);
					}
				}
				if (resolve)
				{
					resolveClass(cls);
				}
				return cls;
			}
			else
			{
				return super.loadClass(name, resolve);
			}
		}

		/**
		 * See if any of the probe name prefixes matches the given class name.
		 */
		private boolean matchesProbePrefix(String name)
		{
			for (String probePrefix : probePrefixes)
			{
				// A plain prefix test: the prefix "a.B" matches "a.B$1" and also "a.BX".
				if (name.startsWith(probePrefix))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public void addProbePrefix(String probePrefix)
		{
			probePrefixes.add(probePrefix);
		}
	}

	public static List<ProbeContext> loadProbes()
	{
		List<ProbeContext> result = new ArrayList<ProbeContext>();
		String probeCP = System.getProperty(PROBE_CLASS_PATH_PROPERTY);
		Set<String> names = parseCustomProbeNames();
		try
		{
			ProbeClassPath classPathProbes;
			if (probeCP != null)
			{
				classPathProbes = new ProbeClassPath(probeCP, names);
				if (!classPathProbes.getProbes().isEmpty())
				{
					ProbeClassLoader ccl = new ProbeClassLoader(classPathProbes.getUrls());
					// The same loader is registered globally before any probe is built from it.
					InterceptionRegistry.setCustomProbeLoader(ccl);

					ProbeLoader loader = new ProbeLoader(ccl);

					for (ProbeClassFile pcf : classPathProbes.getProbes().values())
					{
						ProbeContext probe = createProbe(pcf, ccl, loader);
						result.add(probe);
						// Registered after the probe is built, so only later class loads through
						// this loader see the prefix.
						ccl.addProbePrefix(probe.getName());
						// Names are stored with slashes, and this removal stops the probe from
						// being loaded a second time through the system class loader below.
						names.remove(pcf.getName());
					}
				}
			}

			for (String name : names)
			{
				// Turned back into a dotted name for Class.forName.
				name = name.replace('/', '.');
				ClassLoader cl = ClassLoader.getSystemClassLoader();

				// Pass a new ProbeLoader for each probe 
				ProbeLoader loader = new ProbeLoader(cl);
				
				try
				{
					// initialize is false, so the class is loaded without running its static
					// initializers; only its class file is parsed.
					Class<?> cls = Class.forName(name, false, cl);
					InputStream in = getClassStream(cls);
					if (in == null)
					{
						System.err.println("JProfiler> Error: Could not get class file for " + name + ".");
						continue;
					}
					try
					{
						ProbeClassFile pcf = ProbeClassFile.parse(in, name);
						if (pcf == null)
							System.err.println("JProfiler> Error: " + name + " is no JProfiler probe.");
						else
							result.add(createProbe(pcf, cl, loader));
					}
					finally
					{
						// Closed in finally so the stream is released even when parsing throws.
						in.close();
					}
				}
				catch (ClassNotFoundException e)
				{
					System.err.println("JProfiler> Did not find " + name + " in system and probe class path.");
				}
			}
		}
		catch (ProbeConfigException e)
		{
			System.err.println("JProfiler> Error: could not register custom probes");
			System.err.println("JProfiler> " + e.getMessage());
		}
		catch (Throwable t)
		{
			System.err.println("JProfiler> Error: could not register custom probes");
			System.err.println("JProfiler> " + t);
			t.printStackTrace();
		}
		
		if (!result.isEmpty())
		{
			// Replaced only when at least one probe was built; each context's target is cast back
			// to the CustomProbe that createProbe gave it.
			CustomProbe probes[] = new CustomProbe[result.size()];
			for (int i = 0; i < result.size(); i++)
			{
				probes[i] = (CustomProbe) result.get(i).getTarget();
			}
			customProbes = probes;
		}

		return result;
	}

	public static void setSplitRecording(boolean splitRecording)
	{
		if (customProbes != null)
		{
			for (CustomProbe customProbe : customProbes)
				customProbe.setSplitRecording(splitRecording);
		}
	}

	private static Set<String> parseCustomProbeNames()
	{
		String propVal = System.getProperty(CUSTOM_PROBES_PROPERTY);
		if (propVal == null)
			return Collections.emptySet();
		Set<String> result = new HashSet<String>();
		StringTokenizer tok = new StringTokenizer(propVal, ",");
		while (tok.hasMoreTokens())
		{
			String token = tok.nextToken().trim();
			// Stored with '/' so that names.remove(pcf.getName()) in loadProbes can drop it.
			// Tokens are trimmed, so "a.B, c.D" drops the leading space.
			result.add(token.replace('.', '/'));
		}
		return result;
	}

	private static ProbeContext createProbe(ProbeClassFile pcf, ClassLoader ccl, ProbeLoader loader) throws ProbeConfigException, NoSuchMethodException,
			IOException, IllegalAccessException, NoSuchFieldException, InstantiationException 
	{
		// A builder is used when the config lists interception methods; otherwise a plain
		// CustomProbe is used.
		ProbeConfig probeCfg = new ProbeConfig(pcf.getName(), pcf, ccl);
		CustomProbe probe;
		if (probeCfg.getInterceptionMethods().length > 0)
		{
			// probes with interception methods are built by the ProbeBuilder
			ProbeBuilder builder = new ProbeBuilder(probeCfg, ProbeBuilder.defaultOptions(), ccl, loader);
			probe = builder.build();
		}
		else
		{
			// without interception methods a plain CustomProbe is used
			probe = new CustomProbe();
		}
		String eventName = pcf.getName().replace('/', '.');
		System.err.println("JProfiler> Registering probe " + eventName);
		// Must run before the context is created, because getPayloadId only returns the allocated
		// id after init.
		probe.init(probeCfg);
		ProbeContext ctx = new ProbeContext(eventName, EventRecorder.class, probe, probe.getPayloadId(), probeCfg.getFlags());
		ctx.getCollector().setAqFlag(true);
		ctx.getCollector().recordFromName(ctx.getName());
		return ctx;
	}

	public synchronized static int nextProbeId()
	{
		return nextProbeId++;
	}

	/**
	 * Open the class file of the requested class as a resource stream.
	 * 
	 * @param clazz a class to read the class file for
	 * @return a stream on the class file, or null if it cannot be found
	 */
	public static InputStream getClassStream(Class<?> clazz)
	{
		// Class.getResourceAsStream resolves a bare name relative to the class's package: "a.b.C"
		// looks up "C.class" in a/b, and a nested "a.b.C$D" looks up "C$D.class".
		String className = clazz.getName();
		int lastDot = className.lastIndexOf(".");
		if (lastDot > -1)
		{
			className = className.substring(lastDot + 1);
		}
		return clazz.getResourceAsStream(className + ".class");
	}
}
