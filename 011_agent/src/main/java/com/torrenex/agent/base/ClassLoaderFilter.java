package com.torrenex.agent.base;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.events.buffer.ProbeLogger;

public class ClassLoaderFilter
{
	public static final String INTERNAL_PACKAGE_PREFIX = "com.torrenex.agent.base.__JProfiler_";

	/**
	 * A null name, a non-ClassLoader argument or any thrown error gives false. Otherwise only the
	 * name decides.
	 */
	public static boolean isAgentClassLoader(Object classLoader, String className)
	{
		try
		{
			if (className == null)
			{
				return false;
			}
			if (!(classLoader instanceof ClassLoader))
			{
				return false;
			}

			return isAgentClass(className);
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	private static boolean isAgentClass(String className)
	{
		if (className.startsWith("com.torrenex."))
		{
			if (className.startsWith(INTERNAL_PACKAGE_PREFIX))
			{
				return false;
			}

			return (className.startsWith("com.torrenex.agent") || className.startsWith("com.torrenex.agent.base.api.agent") ||
					className.startsWith("com.torrenex.agent.base.api.probe.injected"));
		}
		return false;
	}

	public static Class loadCalleeClass(Object classLoader, String calleeClassName) throws ClassNotFoundException
	{
		// Only names in the callee context package first ask the given loader for an already
		// loaded class. Otherwise, or after any logged error, the agent's own loader is asked
		// without initializing the class: the bootstrap loader when the native library put the
		// agent on the boot class path, the system loader for a -javaagent start.
		if (calleeClassName.startsWith(AgentConstants.CALLEE_PACKAGE + "context"))
		{
			try
			{
				Class clazz = ProbeRegistry.AgentNatives.findLoadedClass((ClassLoader) classLoader, calleeClassName);
				if (clazz != null)
				{
					return clazz;
				}


				return Class.forName(calleeClassName, false, ClassLoaderFilter.class.getClassLoader());
			}
			catch (Throwable e)
			{
				ProbeLogger.logThrowable(e);
			}
		}

		return Class.forName(calleeClassName, false, ClassLoaderFilter.class.getClassLoader());
	}
}
