/*
 * Loads the trigger configuration for the current profiling session and keeps the resulting
 * triggers. start clears the probe, interceptor and threshold registries and the class cache, then
 * reloads; getConfig returns the cached config or loads it once. Loading repeats a call into
 * AgentControl until it returns nonzero, uses that value as the session id, parses the config file
 * or the fallback settings text, picks the matching session, points TraceLog at its log target and
 * registers its triggers and custom probes. runTriggers executes action lists, and newScript
 * instantiates script classes through the shared cache.
 */
package com.torrenex.agent.trigger;

import com.torrenex.agent.core.AgentControl;
import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.probe3.ProbeRegistry;
import com.torrenex.agent.probe3.ScriptedProbe;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.actions.Callback;
import com.torrenex.agent.actions.Trigger;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.util.ClassCache;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.Script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TriggerManager {
    /**
     * Set when a load begins and cleared only by start, so getConfig loads at most once between
     * restarts.
     */
    private static boolean loaded;
    /**
     * Holds com.torrenex.agent.trigger.Trigger objects, not the imported action Trigger; replaced
     * by a new list at the start of each load.
     */
    private static List triggers;
    public static boolean enabled;
    private static ConfigNode config;
    /**
     * Replaced by start; newScript, locked on the same class, reads it.
     */
    private static ClassCache classCache;
    
    static {
        enabled = true;
        classCache = new ClassCache();
    }
    
    /**
     * Clearing loaded forces loadConfig to reload. Because this method holds the class lock
     * throughout, on this path the polling in loadConfig also runs under that lock.
     */
    public static synchronized ConfigNode start() {
        loaded = false;
        ProbeRegistry.resetCustomProbes();
        InterceptorRegistry.getInstance().clearInterceptors();
        ThresholdRegistry.clearThresholds();
        classCache = new ClassCache();
        return loadConfig();
    }
    
    public static ConfigNode getConfig() {
        return loadConfig();
    }
    
    /**
     * loaded is set before parsing, so a failed load is not retried until start() clears it. If
     * loading throws, config keeps its previous value. The wait for the session is not done under the
     * lock, so that intercepted calls on other threads get the current config instead of waiting too.
     */
    private static ConfigNode loadConfig() {
        synchronized(TriggerManager.class) {
            if(loaded)
                return config;
            loaded = true;
            triggers = new ArrayList();
        }
        Object[] sessionData = new Object[2];
        int statId = 0;
        // 等待会话配置就绪
        for(statId = 0; statId == 0;) {
            statId = AgentControl.a(sessionData);
            if(statId == 0) {
                try {
                    Thread.sleep(50L);
                } catch(InterruptedException interruptedexception) {
                }
            }
        }
        
        synchronized(TriggerManager.class) {
            AgentControl.getDataDirectory();
            
            // An IOException while locating the session or its triggers element is caught inside
            // loadSession, which returns null, so config becomes null.
            try {
                // sessionData[0] holds the config path as bytes, decoded with the platform default
                // charset; sessionData[1] holds the settings text used as fallback.
                config = loadSession(statId, sessionData[0] != null ? new String((byte[])sessionData[0]) : null, (String)sessionData[1]);
            } catch(Exception exception) {
                exception.printStackTrace();
            }
            return config;
        }
    }
    
    /**
     * 启用或停用触发器
     */
    public static void setTriggerEnabled(boolean enabled, String groupId) {
        // Toggles every loaded trigger with exactly this group ID; a null groupId, no match, or no
        // load yet (triggers null) throws IllegalArgumentException.
        boolean found = false;
        for(Iterator iterator = triggers == null ? new ArrayList().iterator() : triggers.iterator(); iterator.hasNext();) {
            com.torrenex.agent.trigger.Trigger trigger = (com.torrenex.agent.trigger.Trigger)iterator.next();
            if(groupId != null && groupId.equals(trigger.getGroupId())) {
                trigger.setEnabled(enabled);
                found = true;
            }
        }
        
        if(!found)
            throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
    }
    
    /**
     * Order matters: the log target is set, then triggers, then optional custom probes are added,
     * and only then is commitPending called and the session marked as having triggers loaded.
     */
    private static ConfigNode loadSession(int statId, String configPath, String settings) throws IOException {
        ConfigNode session;
        ConfigNode triggersNode;
        ConfigNode probesNode;
        try {
            session = findSession(statId, configPath, settings);
            triggersNode = ConfigKeys.findRequiredElement(session, "triggers");
            
            probesNode = ConfigKeys.findElement(session, "customProbes", false);
        } catch(IOException ioexception) {
            System.err.println("JProfiler> Warning: " + ioexception.getMessage());
            System.err.println("JProfiler> Please open and save the config file with JProfiler's UI");
            return null;
            
        }
        
        // Done first so the log target is in place before any trigger is registered.
        TraceLog.init(triggersNode);
        
        addTriggers(triggersNode.getChildren());
        if(probesNode != null)
            addProbes(probesNode.getChildren());
        // Runs once, after both the trigger and probe loops.
        InterceptorRegistry.getInstance().commitPending();
        // Reached only when no step above threw.
        ProbeControl.getSession().triggersLoaded = true;
        return session;
    }
    
    /**
     * A node failing with IOException is printed and skipped while the rest still load; a null
     * probe from the registry records no trigger.
     */
    private static void addProbes(Vector vector) throws IOException {
        for(int i = 0; i < vector.size(); i++) {
            ConfigNode node = (ConfigNode)vector.get(i);
            try {
                ScriptedProbe scriptedProbe = new ScriptedProbe(node);
                CalleeProbe probe = ProbeRegistry.createCustomProbe(scriptedProbe);
                if(probe != null) {
                    com.torrenex.agent.trigger.Trigger probeTrigger = InterceptorRegistry.getInstance().addTrigger(scriptedProbe.getMethodKeys(),
                                    scriptedProbe.isIgnoreRecursiveCalls(), probe);
                    triggers.add(probeTrigger);
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    
    }
    
    /**
     * Dispatches on the element name; the timer, oom, jvmStart and jvmStop classes are types of
     * this package, not the action classes of the same name. Every other name goes to
     * ThresholdRegistry, and a null result is reported as unknown and skipped.
     */
    private static void addTriggers(Vector vector) throws IOException {
        for(int i = 0; i < vector.size(); i++) {
            ConfigNode node = (ConfigNode)vector.get(i);
            String s = node.getName();
            com.torrenex.agent.trigger.Trigger trigger = null;
            if(s.equals("methodInvocation")) {
                trigger = InterceptorRegistry.getInstance().createTrigger(node);
            } else if(s.equals("timer")) {
                trigger = new TimerTrigger(node);
            } else if(s.equals("oom")) {
                trigger = new OutOfMemoryTrigger(node);
            } else if(s.equals("jvmStart")) {
                trigger = new StartupTrigger(node);
            } else if(s.equals("jvmStop")) {
                trigger = new ShutdownTrigger(node);
            } else
                trigger = ThresholdRegistry.createThreshold(node);
            if(trigger == null)
                System.err.println("JProfiler> unknown trigger event " + s);
            else
                triggers.add(trigger);
        }
    
    }
    
    /**
     * 根据statId查询配置
     */
    private static ConfigNode findSession(int statId, String configPath, String settings) throws IOException {
        // The file at configPath is tried first; if reading it throws IOException, the trace is
        // printed and settings is parsed instead. With no path, settings is parsed directly.
        ConfigNode config = new ConfigNode();
        if(configPath != null) {
            try {
                Reader reader = new BufferedReader(new FileReader(configPath));
                try {
                    config.read(reader);
                } finally {
                    reader.close();
                }
            } catch(IOException ioe) {
                ioe.printStackTrace();
                config.parseString(settings);
            }
        } else
            config.parseString(settings);
        Vector vector = ConfigKeys.findRequiredElement(config, "sessions").getChildren();
        for(int i = 0; i < vector.size(); i++) {
            ConfigNode session = (ConfigNode)vector.get(i);
            // Ids compare as strings and the first match wins: statId 7 matches id="7" but not
            // "07".
            if(session.getRequiredAttribute("id").equals(String.valueOf(statId)))
                return session;
        }
        
        // loadSession catches this, prints a warning and returns null.
        throw new IOException("Could not find session with id " + statId);
    }
    
    /**
     * Any unit other than h or m counts as seconds. Widening to long before multiplying avoids int
     * overflow: 1000 h gives 3,600,000,000 ms.
     */
    public static long toMillis(int i, String configUnit) {
        if(configUnit.equals("h"))
            return (long)i * 60L * 60L * 1000L;
        return configUnit.equals("m") ? (long)i * 60L * 1000L : (long)i * 1000L;
    }
    
    /**
     * Runs the list in order; with asyncIfSupported, triggers that implement Callback get
     * executeDeferred instead of execute. A throwable from any trigger ends the loop and is
     * discarded, so later entries do not run.
     */
    public static void runTriggers(List<Trigger> list, boolean asyncIfSupported) {
        try {
            for(int i = 0; i < list.size(); i++) {
                Trigger trigger = list.get(i);
                if(asyncIfSupported && (trigger instanceof Callback))
                    ((Callback)trigger).executeDeferred();
                else
                    trigger.execute();
            }
        } catch(Throwable throwable) {
        }
    }
    
    public static void runTriggers(List<Trigger> trigger) {
        runTriggers(trigger, false);
    }
    
    /**
     * Locked on the class like start, so it never reads classCache while start replaces it; the
     * class is instantiated through its no-arg constructor and failures propagate to the caller.
     */
    public static synchronized Script newScript(String script, ClassLoader classLoader) throws ClassNotFoundException,
                    IllegalAccessException, InstantiationException {
        return (Script)classCache.loadClass(script, classLoader).newInstance();
    }
}
