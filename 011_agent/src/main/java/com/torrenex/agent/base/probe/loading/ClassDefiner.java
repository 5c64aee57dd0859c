package com.torrenex.agent.base.probe.loading;

import com.torrenex.agent.base.util.UnsafeAccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Defines agent classes in other class loaders. The agent's own classes sit on the boot class
 * path, which does not see the JDK modules of the platform loader (java.net.http, java.sql); the
 * agent's helpers for those modules are defined in the platform loader from the agent jar.
 */
public class ClassDefiner {

    /**
     * @return the loader that the agent's helpers for platform modules are defined in.
     */
    public static ClassLoader definingLoader() {
        ClassLoader own = ClassDefiner.class.getClassLoader();
        return own != null ? own : ClassLoader.getPlatformClassLoader();
    }

    /**
     * Defines a class of the agent jar in the loader, or returns the class if the loader already
     * has it. A class that the loader would find through its parent is defined anew, so that it
     * links against the loader's own classes.
     */
    public static Class<?> defineClass(String name, String agentPath, ClassLoader loader) throws IOException, ClassNotFoundException {
        byte[] bytes;
        try (JarFile jar = new JarFile(agentPath)) {
            ZipEntry entry = jar.getEntry(name.replace('.', '/') + ".class");
            if (entry == null) {
                throw new ClassNotFoundException(name + " in " + agentPath);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                bytes = out.toByteArray();
            }
        }
        return defineClass(name, bytes, loader);
    }

    public static Class<?> defineClass(String name, byte[] bytes, ClassLoader loader) throws ClassNotFoundException {
        try {
            return UnsafeAccess.defineClass2(name, bytes, 0, bytes.length, loader, null);
        } catch (LinkageError e) {
            // defined before
            return Class.forName(name, false, loader);
        }
    }
}
