/*
 * Copies agent.jar and the regular files in each linux* subdirectory of an agent directory into a
 * root-owned directory under /var/tmp (or /tmp), and returns the path of the given file there. The
 * copy directory is named by a SHA-1 over all source contents in sorted order, so changed sources
 * land in a new directory. Per-file hashes recorded during that pass let copyIfChanged skip
 * targets that already match. Each directory must be owned by root, checked without following
 * links, and is then opened for reading by a PermissionSetter chosen once at class load. Nothing
 * happens unless the JVM runs as root on Linux.
 */
package com.torrenex.agent.dump.posix;

import com.torrenex.agent.base.Platform;
import com.torrenex.agent.base.util.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Utility methods to copy the agent jar and the linux native libraries into a shared temp directory
 */
public class DumpSupport {
    /**
     * True only when the user.name property is exactly root.
     */
    public static final boolean enabled = "root".equals(System.getProperty("user.name"));
    public static final boolean canUseNative = enabled && Platform.isLinux();

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };
    private static final PermissionSetter permissionSetter = createPermissionSetter();

    /**
     * Returns null when copying is disabled or on any exception, so callers must fall back to the
     * original file.
     */
    public static File getCachedCopy(File file) {
        try {
            return prepareCopy(file);
        } catch (Exception e) {
            return null;
        }
    }

    private static File prepareCopy(File file) throws NoSuchAlgorithmException, IOException {
        if (!canUseNative)
            return null;
        final File agentDir = file.getParentFile();
        // Falls back to /tmp only when /var/tmp is not a directory.
        File tmp = new File("/var/tmp");
        if (!tmp.isDirectory()) {
            tmp = new File("/tmp");
        }
        File tmpAgentBaseDir = new File(tmp, "jprofiler13_agents");
        //noinspection ResultOfMethodCallIgnored
        tmpAgentBaseDir.mkdirs();
        // mkdirs returns false for an existing directory; the ownership check then rejects one
        // that root does not own, which makes getCachedCopy return null.
        if (!isOwnedByRoot(tmpAgentBaseDir))
            throw new IOException("Unexpected owner of " + tmpAgentBaseDir);
        permissionSetter.applyPermissions(tmpAgentBaseDir);
        Map<String, byte[]> hashes = new HashMap<String, byte[]>();
        // Naming the directory also fills hashes with each source file's own digest, which
        // copyIfChanged reads back below.
        File tmpAgentDir = new File(tmpAgentBaseDir, computeDirHash(agentDir, hashes));
        tmpAgentDir.mkdir();
        if (!isOwnedByRoot(tmpAgentDir))
            throw new IOException("Unexpected owner of " + tmpAgentDir);
        permissionSetter.applyPermissions(tmpAgentDir);
        // One digest instance is shared by all copyIfChanged calls, which reset it after each use.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        copyIfChanged(agentJarFile(agentDir), agentJarFile(tmpAgentDir), hashes, md);
        // Unlike in computeDirHash, this order is not sorted, since it only drives copying.
        String[] linux = agentDir.list(linuxDirFilter());
        if (linux != null) {
            for (String arch : linux) {
                File sourceArchDir = new File(agentDir, arch);
                File targetArchDir = new File(tmpAgentDir, arch);
                targetArchDir.mkdir();
                if (!isOwnedByRoot(targetArchDir))
                    throw new IOException("Unexpected owner of " + targetArchDir);
                permissionSetter.applyPermissions(targetArchDir);
                String[] osFiles = sourceArchDir.list(regularFileFilter());
                if (osFiles != null) {
                    for (String fileName : osFiles) {
                        copyIfChanged(new File(sourceArchDir, fileName), new File(targetArchDir, fileName), hashes, md);
                    }
                }
            }
        }
        // Only the file name is kept, so the result names an existing copy only when file is
        // agent.jar or one of the copied linux directories.
        return new File(tmpAgentDir, file.getName());
    }

    private static void copyIfChanged(File from, File to, Map<String, byte[]> hashes, MessageDigest md) throws IOException {
        byte[] oldHash = hashes.get(from.getAbsolutePath());
        // With no recorded hash or no existing target the file is always copied.
        if (oldHash != null && to.isFile()) {
            // skip the copy if the existing target already has the source's hash
            try {
                // Hashes the existing target by streaming it into a discarding stream; a read
                // error is only printed and falls through to a full copy.
                DataOutputStream dos = new DataOutputStream(new DigestOutputStream(new NullOutputStream(), md));
                writeFile(dos, to);
                if (Arrays.equals(md.digest(), oldHash)) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Resetting in finally leaves md clean for the next file even when hashing the
                // target threw.
                md.reset();
            }
        }
        InputStream is = new BufferedInputStream(new FileInputStream(from));
        try {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(to)));
            try {
                Streams.copy(is, os);
            } finally {
                os.close();
            }
            // Permissions are applied after the copy is closed and only to copied files; skipped
            // ones keep their current mode.
            permissionSetter.applyPermissions(to);
        } finally {
            is.close();
        }
    }

    @NotNull
    private static String computeDirHash(File agentDir, Map<String, byte[]> hashes) throws NoSuchAlgorithmException, IOException {
        // Every byte passes through both digests: inner is read and reset per file in digestInto,
        // giving one hash per file, while outer runs over all files to name the directory; its 20
        // SHA-1 bytes become 40 hex characters.
        MessageDigest outer = MessageDigest.getInstance("SHA-1");
        MessageDigest inner = MessageDigest.getInstance("SHA-1");
        DataOutputStream os = new DataOutputStream(new DigestOutputStream(new DigestOutputStream(new NullOutputStream(), inner), outer));
        digestInto(os, inner, hashes, agentJarFile(agentDir));
        String[] linux = agentDir.list(linuxDirFilter());
        if (linux != null) {
            // Sorting fixes the byte order fed to outer, so the same contents always give the same
            // directory name whatever order list returns.
            Arrays.sort(linux);
            for (String platform : linux) {
                File sourcePlatformDir = new File(agentDir, platform);
                String[] osFiles = sourcePlatformDir.list(regularFileFilter());
                if (osFiles != null) {
                    Arrays.sort(osFiles);
                    for (String libFileName : osFiles) {
                        digestInto(os, inner, hashes, new File(sourcePlatformDir, libFileName));
                    }
                }
            }
        }
        return toHex(outer.digest());
    }

    @NotNull
    private static File agentJarFile(File agentDir) {
        return new File(agentDir, "agent.jar");
    }

    @NotNull
    private static FilenameFilter regularFileFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Skips hidden names, the file named jpnetcat, and anything that is not a regular
                // file, such as subdirectories.
                return !name.startsWith(".") && !name.equals("jpnetcat") && new File(dir, name).isFile();
            }
        };
    }

    @NotNull
    private static FilenameFilter linuxDirFilter() {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("linux") && new File(dir, name).isDirectory();
            }
        };
    }

    private static void digestInto(DataOutputStream os, MessageDigest inner, Map<String, byte[]> hashes, File sourceFile) throws IOException {
        writeFile(os, sourceFile);
        // inner.digest also resets inner, so the next file starts a fresh per-file hash; the key
        // is the absolute source path that copyIfChanged looks up.
        hashes.put(sourceFile.getAbsolutePath(), inner.digest());
    }

    private static void writeFile(DataOutputStream os, File sourceFile) throws IOException {
        InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
        try {
            Streams.copy(fis, os);
        } finally {
            fis.close();
        }
        // Flushing pushes every byte through the digest streams before the caller reads a digest.
        os.flush();
    }

    private static boolean isOwnedByRoot(File dir) {
        try {
            // Reflection keeps this class loading on runtimes without java.nio.file; there, or on
            // any other failure, the result is false, which the caller treats as a wrong owner.
            Class<?> pathClass = Class.forName("java.nio.file.Path");
            Class<?> filesClass = Class.forName("java.nio.file.Files");
            Class<?> linkOptionClass = Class.forName("java.nio.file.LinkOption");
            Object options = Array.newInstance(linkOptionClass, 1);
            // NOFOLLOW_LINKS makes a symbolic link report its own owner, not its target's.
            Array.set(options, 0, linkOptionClass.getField("NOFOLLOW_LINKS").get(null));
            Method getOwner = filesClass.getMethod("getOwner", pathClass, options.getClass());
            Object owner = getOwner.invoke(null, File.class.getMethod("toPath").invoke(dir), options);
            return "root".equals(((Principal) owner).getName());
        } catch (Throwable e) {
            return false;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte aByte : bytes) {
            // Each byte is masked to 0..255 and split into two hex digits; byte -1 gives 255, hi
            // 15 and lo 15, so "ff", and 0x0A gives "0a".
            int hi = (aByte & 0xFF) / 0x10;
            int lo = (aByte & 0xFF) % 0x10;
            sb.append(HEX_DIGITS[hi]).append(HEX_DIGITS[lo]);
        }
        return sb.toString();
    }

    @NotNull
    private static PermissionSetter createPermissionSetter() {
        // A java.version of exactly 1.6 goes straight to chmod; otherwise the reflective setter is
        // tried, with chmod as the fallback if any of its lookups fail.
        if (System.getProperty("java.version", "").equals("1.6"))
            return new ChmodPermissionSetter();
        try {
            // use the java.nio.file permissions API if available
            return createReflectivePermissionSetter();
        } catch (Throwable e) {
            e.printStackTrace();
            return new ChmodPermissionSetter();
        }
    }

    @NotNull
    private static PermissionSetter createReflectivePermissionSetter() throws ClassNotFoundException, NoSuchMethodException {
        // Methods are looked up once here, so a missing API fails at creation, where
        // createPermissionSetter can fall back, not on each call.
        Class<?> pathClass = Class.forName("java.nio.file.Path");
        Class<?> filesClass = Class.forName("java.nio.file.Files");
        Class<?> posixClass = Class.forName("java.nio.file.attribute.PosixFilePermissions");
        final Method isSymbolicLink = filesClass.getMethod("isSymbolicLink", pathClass);
        final Method fromString = posixClass.getMethod("fromString", String.class);
        final Method setPosixFilePermissions = filesClass.getMethod("setPosixFilePermissions", pathClass, Set.class);
        final Method toPath = File.class.getMethod("toPath");
        return new PermissionSetter() {
            @Override
            public void applyPermissions(File file) {
                try {
                    Object path = toPath.invoke(file);
                    // Missing files and symbolic links are left untouched; directories get
                    // rwxr-xr-x and files rw-r--r--, replacing other bits; errors are only
                    // printed.
                    if (file.exists() && !(Boolean) isSymbolicLink.invoke(null, path)) {
                        Set<?> perms = (Set<?>) fromString.invoke(null, file.isDirectory() ? "rwxr-xr-x" : "rw-r--r--");
                        setPosixFilePermissions.invoke(null, path, perms);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private interface PermissionSetter {
        void applyPermissions(File file);
    }

    private static class ChmodPermissionSetter implements PermissionSetter {
        @Override
        public void applyPermissions(File file) {
            try {
                // chmod only adds read for everyone, plus search for directories, and removes
                // nothing; waitFor blocks until it exits, and failures are printed, not thrown.
                Runtime.getRuntime()
                        .exec(new String[]{"chmod", file.isDirectory() ? "a+rx" : "a+r", file.getAbsolutePath()})
                        .waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Output stream that discards everything written to it
     */
    public static class NullOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
        }

        /**
         * Overriding the array writes avoids OutputStream's default loop that calls write(int)
         * once per byte.
         */
        @Override
        public void write(@NotNull byte[] b) throws IOException {
        }


        @Override
        public void write(@NotNull byte[] b, int off, int len) throws IOException {
        }

    }
}
