/*
 * Reads and sets POSIX owner, group and mode of files through native methods registered when the
 * class loads, and reports this process's own access to a file through java.io.File checks. The
 * owner, group and mode getters return 0 on Windows without a native call and turn a native result
 * of -1 into an IOException.
 */
package com.torrenex.agent.dump.posix;

import com.torrenex.agent.base.NativeAgentMethods;
import com.torrenex.agent.base.Platform;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.attach.AttachFactory;

import java.io.File;
import java.io.IOException;

public class FileInfo {
    static {
        // The callback runs before native registration; failures are only printed, so the class
        // still loads.
        try {
            AttachFactory.runCallback();
            NativeAgentMethods.register(FileInfo.class, 0x10);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native int getUserId();

    public static native int getGroupId();

    private static native void setPermissions0(byte[] fileName, int mode, int user, int group);

    private static native int getOwnerId0(byte[] fileName);

    private static native int getGroupId0(byte[] fileName);

    private static native int getMode0(byte[] fileName);

    public static int getOwnerId(File file) throws IOException {
        if (Platform.isWindows())
            return 0;
        int owner = getOwnerId0(JavaVersion.readBytes(file, false));
        if (owner == -1)
            throw new IOException("could not get owner for " + file);
        return owner;
    }

    public static int getGroupId(File file) throws IOException {
        if (Platform.isWindows())
            return 0;
        int group = getGroupId0(JavaVersion.readBytes(file, false));
        if (group == -1)
            throw new IOException("could not get group for " + file);
        return group;
    }

    /**
     * The access this process has to the file: 4 read, 2 write, 1 execute (search for a directory).
     */
    public static int getAccessMask(File file) throws IOException {
        // A file that is readable and writable but not executable gives 4 | 2 | 0 = 6.
        return (file.canRead() ? 4 : 0) | (file.canWrite() ? 2 : 0) | (file.canExecute() ? 1 : 0);
    }

    public static int getPermissionBits(File file) throws IOException {
        // Keeps the low nine permission bits, so a mode of 0100644 gives 0644.
        return getMode(file) & 0777;
    }

    public static int getMode(File file) throws IOException {
        if (Platform.isWindows())
            return 0;
        int perms = getMode0(JavaVersion.readBytes(file, false));
        if (perms == -1)
            throw new IOException("could not get permissions for " + file);
        return perms;
    }

    /**
     * Unlike the getters, this has no Windows check and reports no failure.
     */
    public static void setPermissions(File file, int mode, int user, int group) {
        setPermissions0(JavaVersion.readBytes(file, true), mode, user, group);
    }
}
