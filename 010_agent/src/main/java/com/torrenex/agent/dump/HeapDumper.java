package com.torrenex.agent.dump;

import com.torrenex.agent.dump.posix.DumpSupport;
import com.torrenex.agent.dump.posix.FileInfo;
import com.torrenex.agent.dump.posix.FileOwnership;
import com.torrenex.agent.base.Platform;
import com.torrenex.agent.base.util.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * A class to interact with a target VM.
 */
public abstract class HeapDumper implements Closeable {
    /**
     * Name of the local connector address system property.
     */
    public static final String JMX_ADDRESS_PROPERTY = "com.sun.management.jmxremote.localConnectorAddress";

    /**
     * Target VM id.
     */
    protected final int pid;

    /**
     * Creates a new heap dumper.
     *
     * @param pid target VM
     */
    protected HeapDumper(int pid) {
        this.pid = pid;
    }

    /**
     * Get the local JMX connector address.
     *
     * @return address string
     * @throws IOException if communication fails
     * @throws ValidationException if the address cannot be determined
     */
    public abstract String getLocalAddress() throws IOException, ValidationException;

    /**
     * Connect to target VM.
     *
     * @throws IOException if connect fails
     */
    public abstract void connect() throws IOException;

    /**
     * Close any connections again.
     */
    @Override
    public abstract void close();

    /**
     * Load agent to target VM.
     *
     * @param jarPath path to agent jar
     * @param options agent options
     * @throws IOException if communication fails
     * @throws ProcessingException if operation fails
     * @throws CodeException if the agent fails
     */
    public abstract void loadAgent(@NotNull String jarPath, String options) throws ProcessingException, CodeException, IOException;

    /**
     * Load agent library to target VM.
     *
     * @param libPath path to library
     * @param options agent options
     * @throws IOException if communication fails
     * @throws ProcessingException if operation fails
     * @throws CodeException if the agent fails
     */
    public abstract void loadAgentPath(@NotNull String libPath, String options) throws ProcessingException, CodeException, IOException;

    /**
     * Get the agent's properties of the target VM.
     *
     * @return properties of agent
     * @throws IOException if communication fails
     */
    @NotNull
    public abstract Properties getAgentProperties() throws IOException;

    /**
     * Get stream with output from target JVM.
     *
     * @return input stream
     * @throws IOException if call fails
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Dump target VM to given path.
     *
     * @param outPath path to dump
     * @param live perform a live dump
     * @throws IOException if dumping fails
     */
    protected abstract void dumpTo(@NotNull String outPath, boolean live) throws IOException;

    /**
     * @return the pid
     */
    public final int getPid() {
        return pid;
    }

    /**
     * Dumps via a temporary file if required and otherwise delegates to the subclass.
     *
     * @param outPath full output path with file name for dump
     * @param live flag to decide live check
     * @throws IOException if dumping fails
     * @see #dumpTo(String, boolean)
     */
    public final void dump(@NotNull String outPath, boolean live) throws IOException {
        // If the target process might not be able to create outPath itself, the dump goes to a
        // temporary directory and is moved afterwards.
        if (needsTempDump(outPath)) {
            // /var/tmp is preferred; /tmp is used only if /var/tmp is not a directory.
            File tmpDir = new File("/var/tmp");
            if (!tmpDir.isDirectory()) {
                tmpDir = new File("/tmp");
            }
            // The empty check file reserves a unique name. The dump is written next to it with
            // .dump appended.
            File checkFile = File.createTempFile("jphp", ".check", tmpDir);
            File dumpFile = new File(checkFile.getAbsolutePath() + ".dump");
            try {
                dumpTo(dumpFile.getAbsolutePath(), live);
                if (dumpFile.isFile()) {
                    File f = new File(outPath);
                    // renameTo can fail, e.g. across file systems. In that case the parent
                    // directories are created and the file is copied instead.
                    if (!dumpFile.renameTo(f)) {
                        f.getParentFile().mkdirs();
                        copyFile(dumpFile, f);
                        // If the temporary dump cannot be removed now, it is removed when this VM
                        // exits.
                        if (!dumpFile.delete()) {
                            dumpFile.deleteOnExit();
                        }
                    }
                } else {
                    // dumpTo returned without producing a file.
                    throw new IOException("could not create dump in " + dumpFile);
                }
            } finally {
                checkFile.delete(); // delete check
                dumpFile.delete(); // remove any leftover temporary dump
            }
        } else {
            dumpTo(outPath, live);
        }
    }

    /**
     * @param outPath path for the dump file
     * @return true if the dump should be written to a temporary location and moved afterwards
     */
    private boolean needsTempDump(String outPath) {
        // Temporary dumps are used only where DumpSupport is available and the platform excludes
        // neither temp dumps nor owner checks.
        boolean needsTempDump = DumpSupport.canUseNative && !Platform.isTempDumpExcluded() && !Platform.isOwnerCheckExcluded();
        if (needsTempDump) {
            try {
                FileOwnership.OwnerInfo ownerInfo = FileOwnership.readAccessIds(pid);
                // A target running as uid 0, or one that can create outPath itself, dumps
                // directly.
                if (ownerInfo.uid == 0 || canCreate(outPath, ownerInfo)) {
                    needsTempDump = false;
                }
            } catch (IOException e) {
                // If ownership cannot be read, the error is printed and the temporary path is
                // kept.
                e.printStackTrace();
            }
        }
        return needsTempDump;
    }

    /**
     * Check if the given output path can be written to paths ownership.
     *
     * @param outPath path for the dump file
     * @param ownerInfo user/group infos
     * @return true if file does not exist but can be created by that process.
     */
    private static boolean canCreate(String outPath, FileOwnership.OwnerInfo ownerInfo) {
        File f = new File(outPath);
        // An existing file counts as not creatable, so the temporary path is taken.
        if (f.exists()) {
            return false;
        }
        File parentFile = f.getParentFile();
        if (!parentFile.isDirectory()) {
            return false;
        }
        // The direct parent needs write and search permission; every ancestor above it needs
        // search permission only.
        if (!checkAccess(parentFile, ownerInfo, true)) { return false; }
        parentFile = parentFile.getParentFile();
        while (parentFile != null) {
            if (!checkAccess(parentFile, ownerInfo, false)) { return false; }
            parentFile = parentFile.getParentFile();
        }
        return true;
    }

    /**
     * Check access permissions.
     *
     * @param path path to check
     * @param ownerInfo user/group of process to check
     * @param requireWrite if write should be required
     * @return true if process can access
     */
    private static boolean checkAccess(File path, FileOwnership.OwnerInfo ownerInfo, boolean requireWrite) {
        try {
            // checks the permission bits of others, then group, then owner
            int required = (requireWrite ? 3 : 1);
            // required starts as 3 (write and execute) or 1 (execute only), tested against the
            // others bits.
            int flags = FileInfo.getMode(path);
            if (hasBits(required, flags)) { return true; }
            // Shifting by 3 moves the mask to the group bits and then to the owner bits, e.g. 3
            // becomes 24 (octal 030), then 192 (octal 0300).
            required <<= 3;
            if (hasBits(required, flags) && ownerInfo.groupIds.contains(FileInfo.getGroupId(path))) { return true; }
            required <<= 3;
            if (hasBits(required, flags) && ownerInfo.uid == FileInfo.getOwnerId(path)) { return true; }
            return false;
        } catch (IOException e) {
            // Any failure to read mode, group or owner denies access.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check bitmasks.
     *
     * @param value pattern to check
     * @param flags flags
     * @return true if pattern is contained
     */
    private static boolean hasBits(int value, int flags) {
        // True only if every bit of value is set in flags. E.g. in the others position, mode 0755
        // has all bits of 1 but not all bits of 3.
        return ((flags & value) == value);
    }

    /**
     * Copy a file to another path.
     *
     * @param source source file
     * @param target destination file
     * @throws IOException IO Error during copy
     */
    private static void copyFile(File source, File target) throws IOException {
        // Both streams are closed in finally blocks even if the copy fails, out before in.
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
            try {
                Streams.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
