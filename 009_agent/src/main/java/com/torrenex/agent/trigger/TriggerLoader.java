package com.torrenex.agent.trigger;

import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.base.SplitDispatch;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.util.ClassLoaderCache;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.Script;
import com.torrenex.agent.base.util.Streams;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeRegistry;
import com.torrenex.agent.probe3.ScriptedProbe;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.xml.ConfigNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Loads the trigger and probe configuration of a session.
 */
public class TriggerLoader {

    /** Whether to print debug output about the compiled scripts. */
    public final static boolean debugCompiledClasses = 
        Boolean.getBoolean("jprofiler.debugCompiledClasses");
    /*--------------------------------------------------------------------
      S T A T I C   C O N F I G U R A T I O N   &   S T A T E
      --------------------------------------------------------------------
    */
    
    /* Whether session has been initialized or not */
    private static boolean initialized = false;
    
    /* The loaded triggers */
    private static List<Trigger> triggers;
    
    /* Whether trigger activity is enabled or not */
    public static boolean enabled = true;
    
    /* Agent session information */
    private static ConfigNode session;
    
    /* Loader for compiled scripts */
    private static ClassLoaderCache compiledScriptLoader = 
        new ClassLoaderCache();
    
    /* Compiled script listing */
    private static Map<String, byte[]> compiledScripts = new HashMap<String,byte[]>();

    /*--------------------------------------------------------------------
      S T A T I C   L O A D E R
      --------------------------------------------------------------------
    */

    /** 
     * Loads the trigger configuration of the session with the given id.
     * 
     * @param sessionId Session ID number, corresponds to the id attribute in the session element.
     * @param configBytes Encoded name of the config file to read data from, may be null (use default config data)
     * @param defaultConfig String containing default configuration if configBytes is null or if reading from 
     *   the config file fails
     * @param probeCountIds ids passed on to the split method configuration
     * @param complexityCountIds ids passed on to the complexity method configuration
     * 
     * @return Session configuration instance, or null if the session could not be read.
     */
    public synchronized static ConfigNode load(
            int sessionId, 
            byte[] configBytes,
            String defaultConfig,
            int[] probeCountIds,
            int[] complexityCountIds) 
    {
        // On a repeated load, registries are cleared and a new script loader replaces the old one,
        // so classes defined by the previous loader are not reused.
        if (initialized) {
            /* If session is loaded multiple times clear previous info,
             * e.g. triggers and probe registries */
            ProbeRegistry.resetCustomProbes();
            TriggerRegistry.getInstance().reset();
            ThresholdRegistry.clearThresholds();
            compiledScriptLoader =
                new ClassLoaderCache();
        }
        // This is set before reading, so a later call still resets state even if this load fails.
        initialized = true; 
        triggers = new ArrayList<Trigger>();
        try {
            String configFile = configBytes == null ? null : JavaVersion.toPath(configBytes);
            session = loadSession(sessionId, configFile, probeCountIds, complexityCountIds, defaultConfig);
        }
        catch (Exception ex) {
            // On an exception session is cleared, so null is returned for this call.
            ex.printStackTrace();
            session = null;
        }
        return session;
    }

    /**
     * Adds compiled scripts.
     * @param newScripts scripts to be added
     */
    public synchronized static void addCompiledScripts(Map<String,byte[]> newScripts) {
        // Null or empty input leaves both the map and the loader cache untouched.
        if (newScripts == null || newScripts.isEmpty()) {
            return;
        }
        // Entries with an existing name replace the earlier bytes. The cache is cleared so the
        // next class load sees them.
        compiledScripts.putAll(newScripts);
        compiledScriptLoader.clear();
    }

    /**
     * Switches all triggers with given group ID to enabled or disabled.
     * 
     * @param enabled whether to enable or disable triggers of the given group
     * @param groupId associated group ID
     */
    public static void setGroupEnabled(boolean enabled, String groupId) {
        boolean found = false;
        // triggers is null until load has run, so load must be called before this.
        for (Trigger trigger : triggers) {
            if (trigger.getGroupId().equals(groupId)) {
                trigger.setEnabled(enabled);
                found = true;
            }
        }
        // An unknown group ID is an error rather than a no-op. Every trigger in a matching group
        // is switched.
        if (!found) {
            throw new IllegalArgumentException(
                    "No trigger with group ID " + groupId + " was found.");
        }
    }

    /* Loads session */
    private static ConfigNode loadSession(
            int sessionId,
            String configFile,
            int[] probeCountIds,
            int[] complexityCountIds,
            String defaultConfig) 
        throws IOException 
    {
        ConfigNode session;
        ConfigNode triggerNode;
        ConfigNode customProbesNode;
        ConfigNode splitMethodsNode;
        ConfigNode complexityMethodsNode;

        try {
            // readSession throws when no session has the id. That is caught below and ends with a
            // warning and a null result.
            session = readSession(sessionId, configFile, defaultConfig);
            // Unpack the compiled scripts before any probes are registered
            loadCompiledScripts(session);

            triggerNode = ConfigKeys.findRequiredElement(session, "triggers");

            // These three nodes may be absent and then are null. Only customProbesNode is checked
            // here; the other two are passed on as they are.
            customProbesNode = ConfigKeys.findElement(session, "customProbes", false);
            splitMethodsNode = ConfigKeys.findElement(session, "splitMethods", false);
            complexityMethodsNode = ConfigKeys.findElement(session, "complexityMethods", false);
        }
        catch (IOException ioEx) {
            System.err.println("JProfiler> Warning: " + ioEx.getMessage());
            System.err.println("JProfiler> Please open and save the config file with JProfiler's UI");
            // Returning here skips trigger creation, commit and probe activation.
            return null;
        }
        
        /* 1) Configure trigger logging */
        TriggerLog.configure(triggerNode);

        /* 2) Create triggers */
        createTriggers(triggerNode.getChildren());

        // Method triggers and probe listeners stay pending until the commit below. Every
        // registration must happen before it, or it is never dispatched.
        if (customProbesNode != null) {
            registerProbes(customProbesNode.getChildren());
        }
        
        /* 2b) Add method execution splitting */
        SplitDispatch.loadConfiguration(
                splitMethodsNode, 
                probeCountIds);
        
        /* 2c) Add method complexities */
        ComplexityRegistry.configure(
                complexityMethodsNode,
                complexityCountIds);
        
        /* 3) Commit registry */
        TriggerRegistry.getInstance().commit();
        
        /* 4) Activate probes */
        ProbeControl.getSession().triggersLoaded = true;
        
        return session;
    }

    /**
     * Unpacks the compiled scripts of the session.
     * 
     * @param session Session configuration.
     */
    private static void loadCompiledScripts(ConfigNode session) {
        if (session == null) {
            if (debugCompiledClasses) System.err.println("JProfiler> session element not found");
        }
        else {
            try {
                ConfigNode compiledScriptsNode = ConfigKeys.findElement(session, "compiledScripts", false);
                if (compiledScriptsNode != null) {
                    String contentText = compiledScriptsNode.getText();
                    if (contentText != null && contentText.length() > 0) {
                        // The text is decoded, then gunzipped, and the result is parsed in the
                        // format read by readCompiledScripts.
                        byte[] gzipped = Streams.decodeBase64(contentText);
                        if (gzipped != null) {
                            InputStream gzippedIn = new GZIPInputStream(new ByteArrayInputStream(gzipped));
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutput dataOut = new DataOutputStream(baos);
                            Streams.copy(gzippedIn, dataOut);
                            gzippedIn.close();
                            baos.close();
                            // An empty decompressed result leaves compiledScripts unchanged.
                            if (baos.size() > 0) {
                                // This replaces the whole map, so scripts added earlier through
                                // addCompiledScripts are dropped.
                                compiledScripts = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(baos.toByteArray())));
                            }
                            else {
                                if (debugCompiledClasses) System.err.println("JProfiler> decompressed compiledScripts element empty");
                            }
                        }
                        else {
                            if (debugCompiledClasses) System.err.println("JProfiler> compiledScripts element could not be decoded");
                        }
                    }
                    else {
                        if (debugCompiledClasses) System.err.println("JProfiler> compiledScripts element empty");
                    }
                }
                else {
                    if (debugCompiledClasses) System.err.println("JProfiler> No compiledScripts element");
                }
            }
            catch (Throwable t) {
                // Any failure, including a corrupt stream, is printed and loading continues;
                // compiledScripts may keep its earlier content.
                System.err.println("JProfiler> Cannot unpack compiled scripts.");
                t.printStackTrace();
            }
        }
        // The cache is cleared on every path, so later class lookups go against the current script
        // map.
        compiledScriptLoader.clear();
    }

    /* Read in specified probes */
    private static void registerProbes(Vector probesNode) throws IOException {
        for (int i=0; i<probesNode.size(); i++) {
            ConfigNode probeNode = (ConfigNode) probesNode.get(i);
            // A probe whose definition throws IOException is printed and skipped; later probes
            // still register.
            try {
                ScriptedProbe probe = new ScriptedProbe(probeNode);
                CalleeProbe probeHandle = ProbeRegistry.createCustomProbe(probe);
                // A null handle from register means no trigger is added for that probe.
                if(probeHandle != null) {
                    /* 3) Trigger + Instrumentation */
                    Trigger trigger = TriggerRegistry.getInstance().addTrigger(probe.getMethodKeys(), probe.isIgnoreRecursiveCalls(), probeHandle);
                    triggers.add(trigger);
                }
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
    }

    /* Read in specified triggers */
    private static void createTriggers(Vector triggerNodes) throws IOException {
        int length = triggerNodes.size();
        for (int i=0; i<length; i++) {
            ConfigNode triggerNode = (ConfigNode) triggerNodes.get(i);
            
            /* Determine trigger type from the event name */
            String eventName = triggerNode.getName();
            Trigger trigger;
            // Only methodInvocation triggers go into the registry's listener maps. Other event
            // names are passed to TriggerFactory, whose null result is reported below.
            if (eventName.equals("methodInvocation")) {
                trigger = TriggerRegistry.getInstance().loadMethodTriggers(triggerNode);
            }
            else if (eventName.equals("timer")) {
                trigger = new TimerTrigger(triggerNode);
            }
            else if (eventName.equals("oom")) {
                trigger = new OutOfMemoryTrigger(triggerNode);
            }
            else if (eventName.equals("jvmStart")) {
                trigger = new StartupTrigger(triggerNode);
            }
            else if (eventName.equals("jvmStop")) {
                trigger = new ShutdownTrigger(triggerNode);
            }
            else {
                trigger = ThresholdRegistry.createThreshold(triggerNode);
            }
            // An unknown event is reported and skipped, and the remaining triggers are still
            // created.
            if (trigger == null) {
                System.err.println("JProfiler> unknown trigger event " + eventName);
            }
            else {
                triggers.add(trigger);
            }
        }
    }


    /*--------------------------------------------------------------------
     * S H A R E D   L O G I C 
     * --------------------------------------------------------------------
     */

    /**
     * Reads the configuration and returns the session with the given id.
     *  
     * @param sessionId Id of the session to be returned.
     * @param configFile Config file to read config from - may be null.
     * @param defaultConfig String representation of default configuration.
     * @return Session.
     */
    private static ConfigNode readSession(int sessionId, String configFile, String defaultConfig) throws IOException {

        // Read general config. (If configFile is null or fails for any reason, use default config data from defaultConfig)
        ConfigNode base = new ConfigNode();
        // Any IOException while reading the file falls back to defaultConfig.
        if (configFile != null) {
            try {
                Reader in = new BufferedReader(new FileReader(configFile));
                try {
                    base.read(in);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
                base.parseString(defaultConfig);
            }
        }
        else {
            base.parseString(defaultConfig);
        }

        // Get the first session with the given id
        Vector sessions = ConfigKeys.findRequiredElement(base, "sessions").getChildren();
        for (int i=0; i<sessions.size(); i++) {
            ConfigNode session = (ConfigNode) sessions.get(i);
            // Ids are compared as strings, so "07" does not match 7. The first matching session
            // wins.
            if (session.getAttribute("id").equals(String.valueOf(sessionId))) {
                return session;
            }
        }
        throw new IOException("Could not find session with id " + sessionId);
    }

    /** 
     * @param count
     * @param unit
     * @return Converts count/unit string into milliseconds.
     */
    public static long toMillis(int count, String unit) {
        // Any unit other than "h" or "m" counts as seconds; toMillis(2, "h") is 7,200,000. The
        // cast to long before multiplying matters: 1000 h is 3.6e9 ms, beyond int range.
        if (unit.equals("h")) {
            return ((long) count) * 60 * 60 * 1000;
        }
        else if (unit.equals("m")) {
            return ((long)count) * 60 * 1000;
        }
        else {
            return ((long)count) * 1000;
        }
    }

    /**
     * Runs all trigger actions in order.
     *
     * @param actions List of actions.
     * @param current whether actions that support it run in the current thread
     */
    public static void runAll(List<com.torrenex.agent.actions.Trigger> actions, boolean current) {
        // Any Throwable from an action is swallowed and stops the actions after it.
        try {
            int size = actions.size();
            for (int i=0; i<size; i++) {
                com.torrenex.agent.actions.Trigger action = actions.get(i);
                // current only affects actions that implement CurrentThreadAction; all others use
                // run().
                if (current && action instanceof Callback) {
                    ((Callback) action).executeDeferred();
                }
                else {
                    action.execute();
                }
            }
        }
        catch (Throwable t) {
            // * CATCH ALL *
        }
    }

    /**
     * Runs all trigger actions in order.
     *
     * @param actions List of actions.
     */
    public static void runAll(List<com.torrenex.agent.actions.Trigger> actions) {
        runAll(actions, false);
    }

    //---------------- compiled scripts -------------------    
    
    /**
     * 
     * @param baseClassName The simple name of the class to be instantiated from 
     * 		the compiled scripts package.
     * @param loader Class loader passed on to the compiled script loader.

     * @return An instance of the given class which was compiled from scripts.
     * @throws IllegalAccessException As per reflection.
     * @throws InstantiationException As per reflection.
     * @throws ClassNotFoundException As per reflection.
     */
    public synchronized static Script newBaseInstance(String baseClassName, ClassLoader loader)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
        // The fixed package prefix must match the keys built in readCompiledScripts.
        Class scriptBase = compiledScriptLoader.loadClass(
                "com.torrenex.agent.base" + "." + baseClassName, 
                compiledScripts,
                loader);
        // Class.newInstance passes on any exception the constructor throws, including checked
        // ones.
        return (Script) scriptBase.newInstance();
    }

    /**
     * Reads the class name and class file content for each compiled script into a map.
     * 
     * @param in Input stream to read data from.
     * @return Map from fully qualified class names to compiled class content.
     */
    private static Map<String, byte[]> readCompiledScripts(DataInputStream in) throws IOException {
        Map<String, byte[]> m = new HashMap<String, byte[]>();
        // Read the number of scripts, their names and lengths
        int scriptCnt = in.readInt();
        if (debugCompiledClasses) System.err.println("JProfiler> found " + scriptCnt + " compiled scripts");
        String[] name = new String[scriptCnt];
        int[] scriptLength = new int[scriptCnt];
        for (int i=0; i<scriptCnt; i++) {
            // The suffix is stripped so map keys are class names, for example "Foo.class" becomes
            // "Foo".
            name[i] = stripClassSuffix(in.readUTF());
            scriptLength[i] = in.readInt();
        }
        
        // Read actual compiled scripts seperately and put them into the map
        for (int i=0; i<scriptCnt; i++) {
            if (debugCompiledClasses) System.err.println("JProfiler> reading script " + name[i] + " with length " + scriptLength[i]);
            // A negative count or length throws NegativeArraySizeException, and a truncated stream
            // makes readFully throw EOFException.
            byte[] content = new byte[scriptLength[i]];
            in.readFully(content);
            m.put("com.torrenex.agent.base" + "." + name[i], content);
        }
        
        return m;
    }

    /**
     * If the file has a ".class" suffix, that suffix is removed.
     * 
     * @param fileName File name, possibly with suffix.
     * @return File name without suffix.
     */
    public static String stripClassSuffix(String fileName) {
        if (fileName.endsWith(".class")) {
            return fileName.substring(0, fileName.length() - ".class".length());
        }
        return fileName;
    }

    /**
     * Writes the number of files, their names and lengths and finally the byes for each file.
     * 
     * @param out Output stream to write data to.
     * @param cnt Number of files to be written.
     * @param files Files to write to the output stream.
     */
    private static void writeFileEntries(DataOutput out, int cnt, File[] files) throws IOException {
        // cnt must equal the number of regular files in files, because the reader allocates
        // exactly that many name and length entries before reading any bytes.
        out.writeInt(cnt);
        for (File f : files) {
            if (f.isFile()) {
                out.writeUTF(f.getName());
                out.writeInt((int) f.length());
            }
        }
        for (File f : files) {
            if (f.isFile()) {
                // File bytes follow in the same order as the name and length entries above, with
                // no separators, so each length must match the bytes copied.
                FileInputStream in = new FileInputStream(f);
                Streams.copy(in, out);
                in.close();
            }
        }
    }

    /**
     * Writes the given files to the output stream.
     * 
     * @param out Output stream to write data to.
     * @param files Files to be written.
     * @return whether any file was written.
     */
    public static boolean writeFiles(DataOutput out, File[] files) throws IOException {
        int cnt = 0;
        // If files is null or contains no regular file, nothing is written, not even a count, and
        // false is returned.
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    cnt++;
                }
            }
            if (cnt > 0) {
                writeFileEntries(out, cnt, files);
            }
        }
        return cnt > 0;
    }
    
    public static class CompiledScript {
        @SuppressWarnings("unused")
        public CompiledScript(String n, byte[] b) {
            name = n;
            bytes = b;
        }
        
        @SuppressWarnings("unused")
        private String name; 
        @SuppressWarnings("unused")
        private byte[] bytes; 
    }
}
