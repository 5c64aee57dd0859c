/*
 * Runs user scripts around intercepted method calls, set up from a configuration node. The
 * constructor maps each method identifier listed under a methodGroup element to the names of its
 * enter, exit and exception scripts. At call time, beforeCall, onReturn and onThrow fill a reused
 * per-thread key. findBinding then compiles that method's scripts against the caller's class
 * loader on first use and caches them per loader. getConfig runs a metadata script over a
 * MetricBuilder, and handle runs a telemetry script that is loaded once.
 */
package com.torrenex.agent.probe3;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe2.ProbeContext;
import com.torrenex.agent.probe2.Recorder;
import com.torrenex.agent.probe2.StackHandler;
import com.torrenex.agent.trigger.MethodIdentifier;
import com.torrenex.agent.trigger.TraceLog;
import com.torrenex.agent.trigger.TriggerManager;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.util.ConfigKeys;
import com.torrenex.agent.util.Script;
import com.torrenex.agent.core.util.collections.SynchronizedMap;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ScriptedProbe extends AbstractInterceptor implements StackHandler {

   /**
    * Compiled handlers of one method group. A field is null when its script name was empty or
    * loading failed, and the callers then skip that event.
    */
   static class CompiledScripts {
      Script enterHandler;

      Script exitHandler;

      Script exceptionHandler;

      private CompiledScripts(Script enterHandler, Script exitHandler, Script exceptionHandler) {
         this.enterHandler = enterHandler;
         this.exitHandler = exitHandler;
         this.exceptionHandler = exceptionHandler;
      }
   }

   /**
    * Script class names of one method group, shared by every method listed in it.
    */
   static class ScriptSpec {
      String enterScript;

      String exitScript;

      String exceptionScript;

      private ScriptSpec(String enterScript, String exitScript, String exceptionScript) {
         this.enterScript = enterScript;
         this.exitScript = exitScript;
         this.exceptionScript = exceptionScript;
      }
   }

   /**
    * Compiled scripts per class loader; the per-loader maps are held through weak references.
    */
   private Map<ClassLoader, Reference<Map<MethodIdentifier, CompiledScripts>>> probesByLoader = Collections
         .synchronizedMap(new SynchronizedMap<ClassLoader, Reference<Map<MethodIdentifier, CompiledScripts>>>());

   /**
    * Class names for the metadata and telemetry scripts. When one is not configured it is null,
    * and getConfig or handle then does nothing.
    */
   private String metaDataScript;

   private String telemetryScript;

   Script telemetryHandler;

   /**
    * Set after the first load attempt even if that attempt failed, so a failed telemetry script is
    * not tried again.
    */
   private boolean telemetryLoaded = false;

   /**
    * Keys are method identifiers from the configuration. An identifier listed twice keeps the spec
    * of the last group.
    */
   private Map<MethodIdentifier, ScriptSpec> methodGroups = new HashMap<MethodIdentifier, ScriptSpec>();

   private boolean ignoreRecursiveCalls;

   private String probeName;

   private String description;

   /**
    * Reusable per-thread method identifier instance, used as lookup key
    */
   private ThreadLocal<MethodIdentifier> currentKey = new ThreadLocal<MethodIdentifier>() {
      protected MethodIdentifier newIdentifier() {
         return new MethodIdentifier();
      }

      @Override
      protected MethodIdentifier initialValue() {
         return newIdentifier();
      }
   };

   /**
    * Missing attributes fall back to defaults: recursion not ignored, name Unknown, and a
    * placeholder description. Child nodes other than methodGroup, compared without case, are
    * skipped.
    */
   public ScriptedProbe(ConfigNode config) throws IOException {
      ignoreRecursiveCalls = config.getBooleanAttribute("ignoreRecursiveCalls", false);
      metaDataScript = ConfigKeys.getCompiledClassName(config, "metaDataScript");
      telemetryScript = ConfigKeys.getCompiledClassName(config, "telemetryDataScript");
      probeName = config.getAttribute("name", "Unknown");
      description = config.getAttribute("description", "[No description set]");
      Vector methodGroups = config.getChildren();
      for (int i = 0; i < methodGroups.size(); i++) {
         ConfigNode groupNode = (ConfigNode) methodGroups.get(i);
         if (groupNode.getName().equalsIgnoreCase("methodGroup")) {
            // One spec per group, shared by all methods below its methods element.
            ScriptSpec scripts = new ScriptSpec(ConfigKeys.getCompiledClassName(groupNode, "enterScript"), ConfigKeys
                  .getCompiledClassName(groupNode, "exitScript"), ConfigKeys.getCompiledClassName(groupNode,
                  "exceptionScript"));
            Vector methodsNodes = ConfigKeys.findRequiredElement(groupNode, "methods").getChildren();
            for (int j = 0; j < methodsNodes.size(); j++) {
               MethodIdentifier methodIdentifier = new MethodIdentifier((ConfigNode) methodsNodes.get(j));
               this.methodGroups.put(methodIdentifier, scripts);
            }
         }
      }
   }

   @Override
   public void beforeCall(ProbeContext context, Object instance, Class callerClass, String calleeClassName,
                          String calleeMethodName, String calleeMethodParams, Object[] args) {
      try {
         if (!context.isActive()) {
            return;
         }
         // The per-thread key is filled in place, so no key object is created per call; for that
         // reason it must not be stored as is.
         MethodIdentifier currentKey = this.currentKey.get();
         currentKey.set(calleeClassName, calleeMethodName, calleeMethodParams);
         CompiledScripts scripts = findBinding(callerClass, currentKey);
         if (scripts != null) {
            if (scripts.enterHandler != null) {
               // Frame layout is context, target instance, then the call's arguments. With two
               // arguments the frame has four slots; with null args it has just two.
               Object[] frameArgs = new Object[2 + (args != null ? args.length : 0)];
               frameArgs[0] = context;
               frameArgs[1] = instance;
               if (args != null) {
                  System.arraycopy(args, 0, frameArgs, 2, args.length);
               }
               scripts.enterHandler.execute(frameArgs);
            }
         }
      } catch (Throwable e) {
         // Any failure, including one from the script, is printed to the trace log and not
         // rethrown.
         e.printStackTrace(TraceLog.out);
      }
   }

   @Override
   public void onReturn(ProbeContext context, Class callerClass, String calleeClassName, String calleeMethodName,
                        String calleeMethodParams, Object returnValue) {
      try {
         if (!context.isActive()) {
            return;
         }
         MethodIdentifier currentKey = this.currentKey.get();
         currentKey.set(calleeClassName, calleeMethodName, calleeMethodParams);
         CompiledScripts scripts = findBinding(callerClass, currentKey);
         if (scripts != null) {
            if (scripts.exitHandler != null) {
               // Exit frame: the context and the return value.
               Object[] frameArgs = new Object[2];
               frameArgs[0] = context;
               frameArgs[1] = returnValue;
               scripts.exitHandler.execute(frameArgs);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace(TraceLog.out);
      }
   }

   @Override
   public void onThrow(ProbeContext context, Class callerClass, String calleeClassName, String calleeMethodName,
                       String calleeMethodParams, Throwable t) {
      try {
         if (!context.isActive()) {
            return;
         }
         MethodIdentifier currentKey = this.currentKey.get();
         currentKey.set(calleeClassName, calleeMethodName, calleeMethodParams);
         CompiledScripts scripts = findBinding(callerClass, currentKey);
         if (scripts != null) {
            if (scripts.exceptionHandler != null) {
               // Exception frame: the context and the thrown Throwable.
               Object[] frameArgs = new Object[2];
               frameArgs[0] = context;
               frameArgs[1] = t;
               scripts.exceptionHandler.execute(frameArgs);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace(TraceLog.out);
      }
   }

   @Override
   public MetricBuilder getConfig() {
      try {
         if (metaDataScript == null) {
            return null;
         }

         // Loaded from the system class loader on every call, not cached.
         Script script = loadScript(metaDataScript, ClassLoader.getSystemClassLoader());
         if (script == null) {
            return null;
         }

         MetricBuilder builder = MetricBuilder.create(probeName);
         // The default description is non-blank, so only a configured blank one is dropped.
         if (description.trim().length() > 0) {
            builder.setDescription(description);
         }

         // The script gets the builder as its only frame slot and configures it. The builder is
         // returned even if the script adds nothing.
         Object[] frameArgs = new Object[1];
         frameArgs[0] = builder;
         script.execute(frameArgs);
         return builder;
      } catch (Throwable e) {
         e.printStackTrace(TraceLog.out);
         return null;
      }
   }

   @Override
   public void handle(Recorder recorder, int[] activeSeries) {
      try {
         if (telemetryScript == null) {
            return;
         }
         if (!telemetryLoaded) {
            telemetryHandler = loadScript(telemetryScript, ClassLoader.getSystemClassLoader());
            telemetryLoaded = true;
         }
         if (telemetryHandler != null) {
            // Frame: the recorder and the ids of the active series.
            Object[] frameArgs = new Object[2];
            frameArgs[0] = recorder;
            frameArgs[1] = activeSeries;
            telemetryHandler.execute(frameArgs);
         }
      } catch (Throwable e) {
         e.printStackTrace(TraceLog.out);
      }
   }

   @Override
   public InterceptionMethod[] openScope() {
      return null;
   }

   /**
    * Looks up referenced scripts, compiles them on-the-fly and stores them in a mapping on per-method keys.
    * <p/>
    * The mapping is in turn bound to a class loader, so there is one instance per class loader.
    */
   private CompiledScripts findBinding(Class callerClass, MethodIdentifier currentKey) {
      // A null caller class, or a class without a loader such as a bootstrap class, falls back to
      // the system class loader.
      ClassLoader callerLoader = null;
      if (callerClass != null) {
         callerLoader = callerClass.getClassLoader();
      }
      if (callerLoader == null) {
         callerLoader = ClassLoader.getSystemClassLoader();
      }
      Map<MethodIdentifier, CompiledScripts> probes = null;
      // The per-loader map is reachable only through a weak reference, so garbage collection may
      // clear it. A cleared or absent map is replaced by a new one, and the scripts are compiled
      // again.
      Reference<Map<MethodIdentifier, CompiledScripts>> ref = this.probesByLoader.get(callerLoader);
      if (ref != null) {
         probes = ref.get();
      }
      if (probes == null) {
         probes = Collections.synchronizedMap(new HashMap<MethodIdentifier, CompiledScripts>());
         this.probesByLoader.put(callerLoader, new WeakReference<Map<MethodIdentifier, CompiledScripts>>(probes));
      }
      // A method without a configured spec yields null and nothing is cached, so the spec lookup
      // repeats on every call for that method.
      CompiledScripts scripts = probes.get(currentKey);
      if (scripts == null) {
         ScriptSpec spec = this.methodGroups.get(currentKey);
         if (spec != null) {
            // Each of the three scripts is loaded with the caller's loader.
            scripts = new CompiledScripts(loadScript(spec.enterScript, callerLoader), loadScript(spec.exitScript,
                  callerLoader), loadScript(spec.exceptionScript, callerLoader));
            // Stored under a copy, since the per-thread lookup key is reused.
            probes.put(new MethodIdentifier(currentKey), scripts);
         }
      }
      return scripts;
   }

   /**
    * A null or empty name gives null. A load failure is logged with the class name and also gives
    * null, so one broken script leaves the other handlers working.
    */
   private Script loadScript(String referencedClass, ClassLoader callerLoader) {
      if (referencedClass == null || referencedClass.length() == 0) {
         return null;
      }
      try {
         return TriggerManager.newScript(referencedClass, callerLoader);
      } catch (Throwable e) {
         TraceLog.out.println("Could not load script " + referencedClass);
         e.printStackTrace(TraceLog.out);
         return null;
      }
   }

   /**
    * Returns the map's live key set, not a copy.
    */
   public Collection<MethodIdentifier> getMethodKeys() {
      return this.methodGroups.keySet();
   }

   public boolean isIgnoreRecursiveCalls() {
      return ignoreRecursiveCalls;
   }
}
