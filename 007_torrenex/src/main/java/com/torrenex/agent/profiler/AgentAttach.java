/*
 * Loads native agent libraries into the running JVM by attaching to the JVM's own process through
 * the HotSpot attach classes, which are loaded reflectively from jars under the agent home.
 * loadAgent and attachAndLoad both end in invokeAgentMethod. On its first call it picks the class
 * loader, adds the jars, reads this process's pid and attaches, and later calls reuse the shared
 * attachVmClass and attachVm. Around both the attach and the library load, java.library.path is
 * prefixed with a directory and then put back, with the JDK's cached path cleared each time so the
 * change takes effect. invokeAgentMethod holds the class lock, so setup and every reflective call
 * are serialized.
 */
package com.torrenex.agent.profiler;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.support.ErrorReporter;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.util.IoUtil;
import com.torrenex.agent.util.JarLoader;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.regex.Pattern;

public class AgentAttach {

	/**
	 * -1 means setup has not run yet. 0 means setup failed or no pid was found, and every later
	 * invokeAgentMethod call then fails at once. A positive value is this JVM's pid, used as the
	 * attach target.
	 */
	private static int attachState = -1;

	private static final String LIBRARY_PATH_KEY = "java.library.path";

	private static final String AGENT_NAME = "torrenex";

	private static Class<?> attachVmClass;
	private static Object attachVm;

	/**
	 * ClassLoader used to load the attach tools.
	 */
	private static ClassLoader classLoader;

	/**
	 * Only takes effect if set before the first invokeAgentMethod call, because setup runs once
	 * and adds the jars to whichever loader it chose then.
	 */
	public static void setClassLoader(final ClassLoader classLoader) {
		AgentAttach.classLoader = classLoader;
	}

	public static boolean loadAgent(final String options, final boolean currentProcess) {
		final String agentPath = NativeLibraries.getLibraryFilePath(AGENT_NAME, true);
		final File agentLibDir = getAgentFile();
		return attachAndLoad(agentPath, agentLibDir, options, currentProcess);
	}

	/**
	 * Returns true only when the loadAgentPath call succeeded; any throwable is printed and turned
	 * into false. The library path is restored on both paths. When addLibraryPath changed nothing
	 * it returned null, and the restore then does nothing.
	 */
	public static boolean attachAndLoad(final String path, final File libraryDir, final String options,
	    final boolean currentProcess) {
		String oldLibPath = null;
		if (libraryDir != null) {
			oldLibPath = addLibraryPath(libraryDir);
		}
		try {
			// For the current process the library is loaded here first, before the attached VM is
			// asked to load the same path.
			if (currentProcess) {
				System.load(path);
			}
			invokeAgentMethod("loadAgentPath", new Class[] { String.class, String.class },
			    new Object[] { path, options }, null);
		} catch (final Throwable e) {
			e.printStackTrace();
			if (libraryDir != null) {
				resetLibraryPath(oldLibPath);
			}
			return false;
		}
		if (libraryDir != null) {
			resetLibraryPath(oldLibPath);
		}
		return true;
	}

	public static File getAgentFile() {
		return new File(NativeLibraries.getAgentHome() + File.separator + NativeLibraries.getPlatformName(true));
	}

	public synchronized static void invokeAgentMethod(final String methodName, final Class<?>[] paramTypes,
	    final Object[] params, final AttachCallback callback) throws Exception {
		if (attachState == 0) {
			// there was an error before
			throw new AttachException("pid not found");
		}
		if (attachState == -1) {
			// first call
			// init
			try {
				final File toolsDir = new File(NativeLibraries.getAgentHome(), "attach");
				ClassLoader cl = classLoader;
				if (cl == null) {
					cl = Thread.currentThread().getContextClassLoader();
				}
				final String target = NativeLibraries.getPlatformName(false);
				// The provider jar's name carries the platform name passed through
				// IoUtil.sanitize, and it is added only if present; attachTools.jar is added
				// without an existence check.
				final File providerJar = new File(toolsDir, "attachProvider" + IoUtil.sanitize(target) + ".jar");
				if (providerJar.exists()) {
					JarLoader.addJar(providerJar, cl);
				}
				final File tools = new File(toolsDir, "attachTools.jar");
				JarLoader.addJar(tools, cl);
				attachVmClass = Class.forName("sun.tools.attach.HotSpotVirtualMachine", true, cl);
				// readPid returns 0 when the pid cannot be read. That leaves attachVm null, so
				// this call ends in "vm not found" and later calls in "pid not found".
				attachState = readPid();
				if (attachState > 0) {
					attachVm();
				}
			} catch (final Throwable e) {
				attachState = 0;
				// Only the innermost cause is reported and wrapped, so reflective wrappers such as
				// InvocationTargetException do not hide the underlying error.
				Throwable th = e;
				while (th.getCause() != null) {
					th = th.getCause();
				}
				ErrorReporter.report("attach init error", th, false);
				throw new AttachException(th);
			}
		}
		Object output;
		if (attachVm != null) {
			try {
				// One retry is made: a failed call detaches (ignoring errors), attaches afresh and
				// repeats the call. A second failure, or a failed re-attach, is reported and
				// wrapped in AttachException.
				try {
					output = attachVmClass.getMethod(methodName, paramTypes).invoke(attachVm, params);
				} catch (final Throwable t) {
					// the virtual machine may have been detached
					try {
						attachVmClass.getMethod("detach").invoke(attachVm);
					} catch (final Throwable t2) {
						//ignore
					}
					// open a new virtual machine
					attachVm();
					output = attachVmClass.getMethod(methodName, paramTypes).invoke(attachVm, params);
				}
			} catch (final Throwable e) {
				ErrorReporter.report("invoke " + methodName + " error", e, false);
				throw new AttachException(e);
			}
			// The callback sees only non-null results, so operations returning nothing never reach
			// it.
			if (output != null && callback != null) {
				callback.handle(output);
			}
		} else {
			throw new AttachException("vm not found");
		}
	}

	public interface AttachCallback {
		void handle(Object output) throws Exception;
	}

	/**
	 * The runtime name has the form pid@host, e.g. "4711@box" gives 4711. A name with no '@' or
	 * nothing before it yields 0, as does a non-numeric prefix through the caught exception.
	 */
	private static int readPid() {
		try {
			final RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
			final String name = rt.getName();
			final int p = name.indexOf('@');
			if (p <= 0) {
				return 0;
			}
			return Integer.parseInt(name.substring(0, p));
		} catch (final Throwable e) {
			AgentLog.error(e);
			return 0;
		}
	}

	/**
	 * Attaches to attachState written as a decimal string, e.g. "4711". The agent directory is on
	 * the library path only for the attach call, and the path is restored in finally even when
	 * attach throws.
	 */
	private static void attachVm() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		final String oldPath = addLibraryPath(getAgentFile());
		if (NativeLibraries.isWindows()) {
			// load the runtime library from the agent directory before attaching
			try {
				System.load(new File(getAgentFile(), "msvcr71.dll").getAbsolutePath());
			} catch (final Throwable t) {
				// ignore and hope for the best
				AgentLog.error(t);
			}
		}
		try {
			attachVm = attachVmClass.getMethod("attach", String.class).invoke(null, String.valueOf(attachState));
		} finally {
			resetLibraryPath(oldPath);
		}
	}

	/**
	 * Prepends the directory and returns the previous value for resetLibraryPath to restore, or
	 * null when nothing was changed. Example with ':' as separator: "/usr/lib" plus /opt/agent
	 * becomes "/opt/agent:/usr/lib", and "/usr/lib" is returned. An unset or blank property is
	 * replaced by the directory alone, and the old null or blank value is returned.
	 */
	public static String addLibraryPath(final File path) {
		if (path == null) {
			return null;
		}
		final String old = System.getProperty(LIBRARY_PATH_KEY);
		String sysHeader;
		String newPath;
		sysHeader = path.getPath();
		if (old != null && old.trim().length() != 0) {
			// Entry match, so a directory listed as an entry of the current value counts as
			// present.
			if (Arrays.asList(old.split(Pattern.quote(File.pathSeparator))).contains(sysHeader)) {
				// nothing to do
				return null;
			}
			newPath = sysHeader + File.pathSeparator + old;
		} else {
			newPath = sysHeader;
		}
		resetLibraryPath(newPath);
		return old;
	}

	private static boolean resetLibraryPath(final String newPath) {
		if (newPath == null) {
			return true;
		}
		System.setProperty(LIBRARY_PATH_KEY, newPath);
		// reset
		try {
			// ClassLoader caches the parsed library path, so setting the property alone would not
			// change where native libraries are looked up. Nulling the static sys_paths field
			// makes the next load rebuild the path from the property. A failure here returns false
			// with the property already changed.
			final Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
			return true;
		} catch (final Exception ex) {
			return false;
		}
	}

	public static class AttachException extends Exception {

		public AttachException(final Throwable cause) {
			super(cause);
		}

		public AttachException(final String message) {
			super(message);
		}
	}

}
