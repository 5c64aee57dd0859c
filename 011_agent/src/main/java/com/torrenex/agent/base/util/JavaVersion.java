package com.torrenex.agent.base.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The version and vendor of the running VM, and the conversions of the byte strings that the
 * native agent library hands over.
 */
public class JavaVersion {

    /** The major Java version, e.g. 8 for "1.8.0_402" and 25 for "25.0.1". */
    public static final int majorVersion = parseMajor(System.getProperty("java.specification.version", "1.8"));

    private static final boolean ibm = System.getProperty("java.vm.vendor", "").contains("IBM")
            || System.getProperty("java.vm.name", "").contains("J9");

    static int parseMajor(String version) {
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
    }

    public static boolean isSupported() {
        return majorVersion >= 8;
    }

    public static boolean isModular() {
        return majorVersion >= 9;
    }

    public static boolean isJava9Plus() {
        return majorVersion >= 9;
    }

    public static boolean isJava11OrLater() {
        return majorVersion >= 11;
    }

    public static boolean isIbm() {
        return ibm;
    }

    /** IBM VMs write heap dumps in the PHD format. */
    public static boolean isPhdSupported() {
        return ibm;
    }

    /** A VM whose native interface offers fewer capabilities, so stack recording is off by default. */
    public static boolean isRestrictedVm() {
        return ibm;
    }

    /** java.library.path is only read again by the class loader up to Java 11. */
    public static boolean skipLibraryPath() {
        return majorVersion > 11;
    }

    /**
     * Shortens a string so that writeUTF accepts it: its modified UTF-8 form stays within 65535
     * bytes.
     */
    public static String toWritableUtf(String s) {
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            bytes += (c >= 1 && c <= 0x7f) ? 1 : (c <= 0x7ff ? 2 : 3);
            if (bytes > 65535) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /** A string handed over by the native library: UTF-8 bytes. */
    public static String decodeString(byte[] in) {
        return new String(in, StandardCharsets.UTF_8);
    }

    /** A path handed over by the native library: UTF-8 bytes, possibly ending with a zero byte. */
    public static String toPath(byte[] path) {
        int len = 0;
        while (len < path.length && path[len] != 0) {
            len++;
        }
        return new String(path, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * The path of a file as the native library takes it: UTF-8 bytes, with a terminating zero byte
     * if asked.
     */
    public static byte[] readBytes(File file, boolean zeroTerminated) {
        byte[] bytes = file.getPath().getBytes(StandardCharsets.UTF_8);
        if (!zeroTerminated) {
            return bytes;
        }
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
