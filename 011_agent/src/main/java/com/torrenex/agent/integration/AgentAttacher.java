/*
 * Loads a native agent library into the running JVM, preferring a JVMTI bridge command and falling
 * back to an attach provider connected to this process. loadAgent may prepend a directory to
 * java.library.path for the duration of the load, using reflection to make the class loader pick
 * it up, and restores the previous value afterwards. invokeOnVm reads the process id and creates
 * one shared provider on first use, retries a failing invocation once after reattaching, and is
 * synchronized so calls run one at a time.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.attach.AbstractAttachProvider;
import com.torrenex.agent.attach.AttachFactory;
import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.reflect.Reflect;
import com.torrenex.agent.dump.ValidationException;
import com.torrenex.agent.support.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AgentAttacher {
    
    private static final String libraryName = "torrenex";
    /**
     * Process id state: -1 means not yet read, 0 means reading or attaching failed and every later
     * invokeOnVm call fails at once, and a positive value is the id the provider is attached to.
     */
    private static int pid = -1;
    /**
     * Shared attach provider, created by attachVm and replaced on reattach; used only inside the
     * synchronized invokeOnVm.
     */
    private static AbstractAttachProvider vm;
    private static final String LIBRARY_PATH_PROPERTY = "java.library.path";
    private static final String jvmtiLoadName = "jvmtiAgentLoad";
    /**
     * Fixed at class initialization; when false, loadAgent goes straight to the attach provider.
     */
    private static final boolean jvmtiAvailable;
    
    static {
        jvmtiAvailable = JvmtiBridge.isAvailable(new String[] {jvmtiLoadName});
    
        // The callback loads the attach library at most once; the flag and the synchronized run
        // keep repeated or concurrent calls from loading it again.
        AttachFactory.setLibDirs(null, null, new AttachFactory.Callback() {
            private boolean loaded;
            
            @Override
            public synchronized void run() {
                if (!loaded) {
                    loaded = true;
                    System.load(NativeLibraries.getLibraryFilePath("perfinoattach", false));
                }
            }
        });
    }
    
    public static boolean attach(String argsString) {
        return loadAgent(NativeLibraries.getLibraryFilePath(libraryName, false), agentLibraryFile(), argsString);
    }
    
    /**
     * Returns true when the library loaded and the agent load step threw nothing; any throwable is
     * logged and becomes false. The library is first loaded into this process with System.load, so
     * a bad path fails before any agent load is tried.
     */
    public static boolean loadAgent(String libraryPath, File libraryDir, String argsString) {
        String newLibPath = null;
        // When the version check says to skip it or no directory is given, the path is neither
        // extended nor restored.
        boolean useNewPath = !JavaVersion.skipLibraryPath() && libraryDir != null;
        if (useNewPath) {
            newLibPath = extendLibraryPath(libraryDir);
        }
        try {
            System.load(libraryPath);
            if (!jvmtiAvailable) {
                loadAgentFallback(libraryPath, argsString);
            } else {
                try {
                    // Non-empty arguments are wrapped in double quotes for the diagnostic command;
                    // a fallback after a JVMTI failure gets them as they are. Null and empty
                    // arguments pass through unchanged.
                    String quotedArgs = argsString;
                    if (argsString != null && !argsString.isEmpty()) {
                        quotedArgs = '"' + argsString + '"';
                    }
                    JvmtiBridge.execute(jvmtiLoadName, new String[] {libraryPath, quotedArgs});
                } catch (Throwable t) {
                    AgentLog.error(t);
                    loadAgentFallback(libraryPath, argsString);
                }
            }
        } catch (Throwable t) {
            AgentLog.error(t);
            if (useNewPath) {
                resetLibraryPaths(newLibPath);
            }
            return false;
        }
        // Reached only on success; the early false return restores the previous path itself.
        // When extendLibraryPath returned null, resetting does nothing.
        if (useNewPath) {
            resetLibraryPaths(newLibPath);
        }
        return true;
    }

    /**
     * Runs loadAgentPath through invokeOnVm without a return handler, so an attach failure arrives
     * as AttachException and propagates to loadAgent.
     */
    private static void loadAgentFallback(String libraryPath, String argsString) throws Exception {
        invokeOnVm(new Invocation() {
            @Override
            public Object invoke(AbstractAttachProvider vm) throws Exception {
                vm.loadAgentPath(libraryPath, argsString);
                return null;
            }
        }, null);
    }
    
    /**
     * Joins the agent home and the platform name from getPlatformName(false) with the file
     * separator.
     */
    public static File agentLibraryFile() {
        return new File(NativeLibraries.getAgentHome() + File.separator + NativeLibraries.getPlatformName(false));
    }
    
    /**
     * Runs the invocation against the shared provider and passes a non-null result to the handler,
     * which may itself be null. If readPid yields 0 without throwing, the provider stays null, so
     * this call fails with "vm not found" and later calls fail with "pid not found".
     */
    public static synchronized void invokeOnVm(Invocation invocation, ReturnHandler returnHandler) throws Exception {
        if (pid == 0) {
            throw new AttachException("pid not found");
        }
        if (pid == -1) {
            try {
                pid = readPid();
                if (pid > 0) {
                    attachVm();
                }
            } catch (Throwable t) {
                // Setting 0 makes the failure permanent: later calls throw without retrying
                // initialization.
                pid = 0;
                Throwable cause = t;
                // Walks to the root cause, and the set ends the walk if a chain loops. Example: A
                // caused by B caused by C reports and wraps C.
                Set<Throwable> encounteredCauses = new HashSet<Throwable>();
                while (cause.getCause() != null && encounteredCauses.add(cause)) {
                    cause = cause.getCause();
                }
                ErrorReporter.report("attach init error", cause, false);
                throw new AttachException(cause);
            }
        }
        if (vm != null) {
            Object o;
            try {
                try {
                    o = invocation.invoke(vm);
                } catch (Throwable t) {
                    // reattach once and retry
                    try {
                        // Errors from closing the old connection are ignored; a failure of
                        // attachVm or of the second invoke goes to the outer catch.
                        vm.close();
                    } catch (Throwable ignored) {}
                    attachVm();
                    o = invocation.invoke(vm);
                }
            } catch (Throwable t) {
                ErrorReporter.report("invoke " + invocation.getClass().getName() + " error", t, false);
                throw new AttachException(t);
            }
            // Null results, such as the one from loadAgentPath, skip the handler.
            if (o != null && returnHandler != null) {
                returnHandler.handleReturn(o);
            }
        } else {
            throw new AttachException("vm not found");
        }
    }

    public interface Invocation {
        Object invoke(AbstractAttachProvider vm) throws Exception;  
    }

    public interface ReturnHandler {
        void handleReturn(Object o) throws Exception;
    }

    @SuppressWarnings("serial")
    public static class AttachException extends Exception {
        public AttachException(Throwable cause) {
            super(cause);
        }

        public AttachException(String message) {
            super(message);
        }
    }

    /**
     * Takes the digits before '@' in the runtime name, e.g. "12345@host" gives 12345; a missing
     * '@', one at index 0, or a non-numeric prefix yields 0.
     */
    private static int readPid() {
        try {
            String pidStr = ManagementFactory.getRuntimeMXBean().getName();
            int at = pidStr.indexOf('@');
            if (at <= 0) {
                return 0;
            }
            return Integer.parseInt(pidStr.substring(0, at));
        } catch (Throwable t) {
            AgentLog.error(t);
        }
        return 0;
    }

    /**
     * Assigns only after createProvider returns, so a throwing call leaves the previous value in
     * the field.
     */
    private static void attachVm() throws IOException, ValidationException {
        vm = AttachFactory.createProvider(pid, null);
    }

    /**
     * Only on major versions up to 11: prepends the directory and returns the previous value for
     * restoring. Example: old "/usr/lib" and dir "/opt/agent/lib" give "/opt/agent/lib" +
     * pathSeparator + "/usr/lib". Returns null and changes nothing when the old path already
     * contains the directory as a plain substring.
     */
    public static String extendLibraryPath(File extendPath) {
        if (extendPath != null && JavaVersion.majorVersion <= 11) {
            String oldLibraryPath = System.getProperty(LIBRARY_PATH_PROPERTY);
            String newLibraryPath = extendPath.getPath();
            // A null or blank old path is replaced by the directory alone rather than joined.
            if (oldLibraryPath != null && !oldLibraryPath.trim().isEmpty()) {
                if (oldLibraryPath.contains(newLibraryPath)) {
                    return null;
                }
                newLibraryPath += File.pathSeparator + oldLibraryPath;
            }
            resetLibraryPaths(newLibraryPath);
            return oldLibraryPath;
        }
        return null;
    }

    // sets the property and makes the class loader read it again
    private static void resetLibraryPaths(String newLibraryPaths) {
        // Does nothing for null, which lets callers skip restoring when nothing was changed.
        if (newLibraryPaths != null && JavaVersion.majorVersion <= 11) {
            System.setProperty(LIBRARY_PATH_PROPERTY, newLibraryPaths);
            try {
                try {
                    // First tries the private initLibraryPaths; if that fails, clears the cached
                    // sys_paths field instead. Errors from both attempts are only logged, so the
                    // property may change while the loader keeps its old paths.
                    Method m = ClassLoader.class.getDeclaredMethod("initLibraryPaths");
                    m.setAccessible(true);
                    m.invoke(null);
                } catch (Exception e) {
                    Field sys_paths = ClassLoader.class.getDeclaredField("sys_paths");
                    Reflect.setAccessible(sys_paths, true);
                    sys_paths.set(null, null);
                }
            } catch (Exception ex) {
                AgentLog.error(ex);
            }
        }
    }

}
