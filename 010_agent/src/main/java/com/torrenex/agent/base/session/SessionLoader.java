/*
 * Loads a session from a config file or string, finds the session element by its numeric id, and
 * decodes that element's base64, gzip-compressed compiled scripts into a map from qualified class
 * name to class bytes. It then configures triggers, script probes, split methods and complexity
 * methods. loadSession is the entry point. On a second call it resets triggers and the interceptor
 * registry and passes the load on as a redefinition. Scripts are created by instantiate through
 * classCache, which is cleared when the script map is replaced or bulk-extended. writeFiles and
 * extractFiles use the same count, names-and-lengths, then bytes layout that readCompiledScripts
 * parses.
 */
package com.torrenex.agent.base.session;

import com.torrenex.agent.base.SplitDispatch;
import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.config.ConfigLookup;
import com.torrenex.agent.base.interception2.InterceptorConfigurator;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.util.Script;
import com.torrenex.agent.base.util.Streams;
import com.torrenex.agent.base.util.ClassLoaderCache;
import com.torrenex.agent.base.util.log.Log;
import com.torrenex.agent.xml.ConfigNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Static class for loading a session and creating instances of probe scripts.
 */
public class SessionLoader {
    /**
     * Read once at class initialisation; Boolean.getBoolean is true only when the property equals
     * "true", ignoring case. It turns on stderr diagnostics while scripts are unpacked.
     */
    public static final boolean debugCompiledClasses = Boolean.getBoolean("jprofiler.debugCompiledClasses");
    /**
     * When set, transformClass publishes the running transformation count as a system property.
     */
    private static final boolean debugTransformations = Boolean.getBoolean("jprofiler.debugTransformations");
    private static final String PACKAGE_PREFIX = "com.torrenex.agent.base.";
    /**
     * Replaced with a new cache by a repeated loadSession and cleared after the script map
     * changes, so stale classes are not reused.
     */
    public static ClassLoaderCache classCache = new ClassLoaderCache();
    /**
     * Keys are qualified names: PACKAGE_PREFIX plus the class name without ".class".
     */
    public static Map<String, byte[]> compiledScripts = new HashMap<>();
    /**
     * Set by the first loadSession and never cleared here; resetCaches and later loadSession calls
     * check it.
     */
    public static boolean loaded = false;
    /**
     * Set once a session's triggers, script probes, split and complexity methods are configured.
     */
    public static boolean configured = false;
    private static ConfigNode session; // last session element
    /**
     * Counts only transformations whose transformer returned non-null bytes.
     */
    private static int transformationCount;

    /**
     * A missing sessions element or session id, or an IOException from the child lookups, prints a
     * warning and returns null before anything is configured, leaving configured unchanged. On
     * success, triggers are loaded first, then script probes only if that child exists; split and
     * complexity configuration may receive null nodes.
     */
    public static ConfigNode loadSessionConfig(int sessionId, String sessionPath, int[] splitMethodIds, int[] complexityMethodIds, String config, boolean isRedefinition) throws IOException {
        ConfigNode element;
        ConfigNode triggers;
        ConfigNode scriptProbes;
        ConfigNode splitMethods;
        ConfigNode complexityMethods;
        try {
            element = findSession(sessionId, sessionPath, config);
            unpackCompiledScripts(element);
            triggers = ConfigLookup.findChild(element, "triggers");
            scriptProbes = ConfigLookup.findChild(element, "scriptProbes");
            splitMethods = ConfigLookup.findChild(element, "splitMethods");
            complexityMethods = ConfigLookup.findChild(element, "complexityMethods");
        } catch (IOException e) {
            System.err.println("JProfiler> Warning: " + e.getMessage());
            System.err.println("JProfiler> Please open and save the config file with JProfiler's UI");
            return null;
        }

        TriggerManager.load(triggers, isRedefinition);
        if (scriptProbes != null) {
            InterceptorConfigurator.configure(scriptProbes.getChildren());
        }
        SplitDispatch.loadConfiguration(splitMethods, splitMethodIds);
        ComplexityRegistry.configure(complexityMethods, complexityMethodIds);

        configured = true;
        return element;
    }

    /**
     * Decoding runs base64, then gunzip, then readCompiledScripts. Each empty or undecodable stage
     * only logs (under the debug flag) and keeps the previous map. classCache is cleared in every
     * case, even when element is null.
     */
    private static void unpackCompiledScripts(ConfigNode element) {
        if (element == null) {
            if (debugCompiledClasses) {
                System.err.println("JProfiler> session element not found");
            }
        } else {
            try {
                ConfigNode compiledScriptsElement = ConfigLookup.findChild(element, "compiledScripts");
                if (compiledScriptsElement == null) {
                    if (debugCompiledClasses) {
                        System.err.println("JProfiler> No compiledScripts element");
                    }
                } else {
                    String compiledScripts = compiledScriptsElement.getText();
                        if (compiledScripts == null || compiledScripts.length() <= 0) {
                            if (debugCompiledClasses) {
                                System.err.println("JProfiler> compiledScripts element empty");
                            }
                        } else {
                            byte[] bytes = Streams.decodeBase64(compiledScripts);
                            if (bytes == null) {
                                if (debugCompiledClasses) {
                                    System.err.println("JProfiler> compiledScripts element could not be decoded");
                                }
                            } else {
                                InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                Streams.copy(in, new DataOutputStream(out));
                                in.close();
                                out.close();
                                if (out.size() > 0) {
                                    // Replaces the whole map, so classes added earlier through
                                    // addCompiledClass or transformClass are dropped.
                                    SessionLoader.compiledScripts = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
                                } else {
                                    if (debugCompiledClasses) {
                                        System.err.println("JProfiler> decompressed compiledScripts element empty");
                                    }
                                }
                            }
                        }
                    }
            } catch (Throwable t) {
                System.err.println("JProfiler> Cannot unpack compiled scripts.");
                t.printStackTrace();
            }
        }
        classCache.clear();
    }

    /**
     * Reads the file when a path is given and falls back to parsing the config string if reading
     * fails. The id attribute is compared with the decimal form of sessionId, so 7 matches "7" but
     * not "07". Throws IOException when there is no sessions element or no session matches.
     */
    private static ConfigNode findSession(int sessionId, String sessionPath, String config) throws IOException {
        ConfigNode element = new ConfigNode();
        if (sessionPath != null) {
            try {
                Reader r = new BufferedReader(new FileReader(sessionPath));
                try {
                    element.read(r);
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // the file could not be read, so we try the config string
                element.parse(config);
            }
        } else {
            element.parse(config);
        }
        ConfigNode sessionsElement = ConfigLookup.findChild(element, "sessions");
        if (sessionsElement == null) {
            throw new IOException("Could not find sessions element");
        } else {
            Vector sessionElements = sessionsElement.getChildren();
            for (int i = 0; i < sessionElements.size(); i++) {
                ConfigNode sessionElement = (ConfigNode) sessionElements.get(i);
                if (sessionElement.getAttribute("id").equals(String.valueOf(sessionId))) {
                    return sessionElement;
                }
            }
        }
        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * Does nothing when the target name is already in the map, so repeated calls transform only
     * once. A null result from the transformer leaves the target absent, so a later call tries
     * again. The debug property is updated even when nothing was transformed.
     */
    public static synchronized void transformClass(String sourceClassName, String targetClassName, ClassTransformer transformer) {
        final String targetName = qualifyName(targetClassName);
        if (!compiledScripts.containsKey(targetName)) {
            final String sourceName = qualifyName(sourceClassName);
            byte[] bytes = compiledScripts.get(sourceName);
            if (bytes == null) {
                Log.info("did not find class file " + sourceName + " for transformation.");
            } else {
                final byte[] newBytes = transformer.transform(sourceName, targetName, bytes);
                if (newBytes != null) {
                    compiledScripts.put(targetName, newBytes);
                    transformationCount++;
                }
            }
        }
        if (debugTransformations) {
            System.setProperty("jprofiler.transformations", String.valueOf(transformationCount));
        }
    }

    /**
     * Overwrites any bytes already stored under the qualified name but does not clear classCache.
     */
    public static synchronized void addCompiledClass(final String className, final byte[] compiledClass) {
        compiledScripts.put(qualifyName(className), compiledClass);
    }

    /**
     * Loads the qualified class from the compiledScripts bytes through classCache, using the given
     * loader. Class.newInstance needs an accessible no-argument constructor, and the cast fails if
     * the class is not a Script.
     */
    public static synchronized Script instantiate(final String scriptName, ClassLoader classloader) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String className = qualifyName(scriptName);
        Class c = SessionLoader.classCache.loadClass(className, compiledScripts, classloader);
        return (Script) c.newInstance();
    }

    /**
     * For example, "Foo" becomes "com.torrenex.agent.base.Foo".
     */
    @NotNull
    public static String qualifyName(String className) {
        return PACKAGE_PREFIX + className;
    }

    /**
     * For example, count 2 with entries ("A.class", 10) and ("B", 20) yields keys
     * PACKAGE_PREFIX+"A" and PACKAGE_PREFIX+"B". It reads 10 bytes, then 20. A repeated name
     * overwrites the earlier entry, and a short stream makes readFully throw EOFException.
     */
    private static Map<String, byte[]> readCompiledScripts(DataInputStream in) throws IOException {
        Map<String, byte[]> result = new HashMap<>();
        // count, then name and length of each script, followed by the class bytes in the same order
        int count = in.readInt();
        if (debugCompiledClasses) {
            System.err.println("JProfiler> found " + count + " compiled scripts");
        }
        String[] classNames = new String[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            classNames[i] = stripClassSuffix(in.readUTF());
            lengths[i] = in.readInt();
        }
        for (int i = 0; i < count; i++) {
            if (debugCompiledClasses) {
                System.err.println("JProfiler> reading script " + classNames[i] + " with length " + lengths[i]);
            }
            byte[] bytes = new byte[lengths[i]];
            in.readFully(bytes);
            result.put(qualifyName(classNames[i]), bytes);
        }
        return result;
    }

    /**
     * 6 is the length of ".class", so "Foo.class" becomes "Foo"; only one trailing suffix is
     * removed.
     */
    public static String stripClassSuffix(String name) {
        if (name.endsWith(".class")) {
            return name.substring(0, name.length() - 6);
        } else {
            return name;
        }
    }

    /**
     * nformats must equal the number of regular files in files, because the reader trusts the
     * count. Non-regular entries are skipped in both passes, which keeps names, lengths and byte
     * blocks aligned.
     */
    private static void writeFileEntries(DataOutput out, int nformats, File[] files) throws IOException {
        out.writeInt(nformats);
        for (File file : files) {
            if (file.isFile()) {
                out.writeUTF(file.getName());
                out.writeInt((int) file.length());
            }
        }
        for (File file : files) {
            if (file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    Streams.copy(in, out);
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * With a null array or no regular files, nothing is written at all, not even a zero count, and
     * false is returned. For [a directory, a.txt], nformats is 1 and true is returned.
     */
    public static boolean writeFiles(DataOutput out, File[] files) throws IOException {
        int nformats = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    nformats++;
                }
            }
            if (nformats > 0) {
                writeFileEntries(out, nformats, files);
            }
        }
        return nformats > 0;
    }

    /**
     * destDir is created only when the count is positive. Each name passes checkFileName before
     * its file is opened, so one invalid name aborts with IOException and leaves files already
     * written in place.
     */
    public static void extractFiles(DataInput in, File destDir) throws IOException {
        int nformats = in.readInt();
        String[] names = new String[nformats];
        int[] lengths = new int[nformats];
        for (int i = 0; i < nformats; i++) {
            names[i] = in.readUTF();
            lengths[i] = in.readInt();
        }
        if (nformats > 0) {
            destDir.mkdirs();
        }
        for (int i = 0; i < nformats; i++) {
            byte[] buffer = new byte[lengths[i]];
            in.readFully(buffer);
            FileOutputStream fos = new FileOutputStream(new File(destDir, checkFileName(names[i])));
            try {
                fos.write(buffer);
            } finally {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Rejects empty names, ".", "..", and any name containing a path separator, because
     * File.getName keeps only the last segment. For example, "sub/a.txt" gives "a.txt", which does
     * not equal the name, so it is rejected.
     */
    private static String checkFileName(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || !new File(name).getName().equals(name)) {
            throw new IOException("Invalid file name " + name);
        }
        return name;
    }

    /**
     * Does nothing before the first session has been loaded.
     */
    public static void resetCaches() {
        if (loaded) {
            InterceptorConfigurator.REGISTRY.reset();
            TriggerManager.settings.reset();
        }
    }

    /**
     * A non-null configBytes is turned into a file path via JavaVersion.toPath; null means the
     * config string is parsed. loaded becomes true even if loading then fails. If
     * loadSessionConfig throws, session keeps its previous value; if it returns null, session
     * becomes null.
     */
    public static synchronized ConfigNode loadSession(int sessionId, byte[] configBytes, String config, int[] splitMethodIds, int[] complexityMethodIds) {
        if (SessionLoader.loaded) {
            TriggerManager.reset();
            InterceptorConfigurator.REGISTRY.reset();
            SessionLoader.classCache = new ClassLoaderCache();
        }
        boolean isRedefinition = SessionLoader.loaded;
        SessionLoader.loaded = true;
        try {
            session = loadSessionConfig(sessionId, configBytes == null ? null : JavaVersion.toPath(configBytes), splitMethodIds, complexityMethodIds, config, isRedefinition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Null or empty input returns without clearing the cache. Otherwise entries are merged as
     * given, without qualifyName, overwriting equal keys, and the cache is cleared so instantiate
     * sees the new bytes.
     */
    public static synchronized void addCompiledScripts(Map<String, byte[]> compiledScripts) {
        if (compiledScripts == null || compiledScripts.isEmpty()) {
            return;
        }
        SessionLoader.compiledScripts.putAll(compiledScripts);
        classCache.clear();
    }

    /**
     * Returning null means no transformed class is stored for the target name.
     */
    public interface ClassTransformer {
        byte[] transform(String sourceClassName, String targetClassName, byte[] bytes);
    }
}
