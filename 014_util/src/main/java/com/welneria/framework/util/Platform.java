/*
 * Maps a report of the running system onto a fixed set of OS/architecture constants, then answers
 * OS-specific questions about that constant: shell variable syntax, separators, library file names
 * and config paths. Detection goes through getCurrentPlatform or getPlatform, which ask a
 * PlatformHandler.PlatformRepresentation a chain of yes/no questions. Lookup by text goes through
 * findByDescriptor or findByOs, which compare against the two descriptors each constant stores. A
 * few getters pass only the getOsType integer to PlatformHandler static methods, so constants in
 * one OS family share those answers.
 */
package com.welneria.framework.util;

import java.io.File;

public enum Platform {
    /**
     * Each constant holds a 64-bit descriptor first and a 32-bit descriptor second; some constants
     * use the same text for both, as MACOS does.
     */
    WINDOWS("windows-x64", "windows"),
    LINUX_X86("linux-x64", "linux-x86"),
    LINUX_PPC("linux-ppc64", "linux-ppc"),
    LINUX_ARM("linux-arm", "linux-arm"),
    LINUX_ARMHF("linux-armhf", "linux-armhf"),
    SOLARIS_SPARC("solaris-sparcv9", "solaris-sparc"),
    SOLARIS_X86("solaris-x64", "solaris-x86"),
    MACOS("macos", "macos"),
    HPUX_PARISC("hpux-parisc64", "hpux-parisc"),
    HPUX_IA64("hpux-ia64w", "hpux-ia64n"),
    AIX("aix-ppc64", "aix-ppc"),
    FREEBSD_X86("freebsd-x64", "freebsd-x86");

    public static Platform getCurrentPlatform() {
        // Falls back to LINUX_X86 when getPlatform matches none of its checks, so this method
        // never returns null.
        Platform platform = getPlatform(PlatformHandler.CURRENT);
        if (platform == null) {
            return Platform.LINUX_X86;
        }
        return platform;
    }

    /**
     * The tests run in a fixed order and the first match wins. The soft-float ARM test must
     * precede the general ARM test, SPARC must precede generic Solaris, and PA-RISC must precede
     * generic HP-UX; moving a general check up would swallow the specific case. Returns null when
     * nothing matches.
     */
    public static Platform getPlatform(final PlatformHandler.PlatformRepresentation platformRepresentation) {
        if (platformRepresentation.isWindows()) {
            return Platform.WINDOWS;
        }
        if (platformRepresentation.isLinuxX64() || platformRepresentation.isLinuxX86()) {
            return Platform.LINUX_X86;
        }
        if (platformRepresentation.isLinuxPpc() || platformRepresentation.isLinuxPpc64()) {
            return Platform.LINUX_PPC;
        }
        if (platformRepresentation.isLinuxArmSoftFloat()) {
            return Platform.LINUX_ARM;
        }
        if (platformRepresentation.isLinuxArm()) {
            return Platform.LINUX_ARMHF;
        }
        if (platformRepresentation.isSolarisSparc() || platformRepresentation.isSolarisSparcv9()) {
            return Platform.SOLARIS_SPARC;
        }
        if (platformRepresentation.isSolaris()) {
            return Platform.SOLARIS_X86;
        }
        if (platformRepresentation.isMacOS()) {
            return Platform.MACOS;
        }
        if (platformRepresentation.isHpuxParisc()) {
            return Platform.HPUX_PARISC;
        }
        if (platformRepresentation.isHpux()) {
            return Platform.HPUX_IA64;
        }
        if (platformRepresentation.isAix()) {
            return Platform.AIX;
        }
        if (platformRepresentation.isFreeBSD()) {
            return Platform.FREEBSD_X86;
        }
        return null;
    }

    public static Platform findByDescriptor(final String descriptor) {
        // Constants are tried in declaration order, checking the 32-bit descriptor before the
        // 64-bit one. For example, "solaris-x64" matches SOLARIS_X86 on its 64-bit descriptor.
        // Returns null when no descriptor matches; a null argument throws NullPointerException at
        // equals.
        for (final Platform platform : values()) {
            if (descriptor.equals(platform.getPlatformDescriptor(false))) {
                return platform;
            }
            if (descriptor.equals(platform.getPlatformDescriptor(true))) {
                return platform;
            }
        }
        return null;
    }

    public static Platform findByOs(final String os) {
        // OS descriptors repeat across constants, so the first declared constant wins:
        // findByOs("linux") returns LINUX_X86, "solaris" returns SOLARIS_SPARC and "hpux" returns
        // HPUX_PARISC.
        for (final Platform platform : values()) {
            if (os.equals(platform.getOSDescriptor())) {
                return platform;
            }
        }
        return null;
    }

    private final String descriptor64Bit;
    private final String descriptor32Bit;

    Platform(final String descriptor64Bit, final String descriptor32Bit) {
        this.descriptor64Bit = descriptor64Bit;
        this.descriptor32Bit = descriptor32Bit;
    }



    /**
     * Gives the display text that toString returns. A constant with no branch here reaches the
     * RuntimeException, so any new constant needs a branch in this method and in getOsType.
     */
    public String getName() {
        if (this == Platform.WINDOWS) {
            return "Windows X86/AMD64";
        }
        if (this == Platform.LINUX_X86) {
            return "Linux X86/AMD64";
        }
        if (this == Platform.LINUX_PPC) {
            return "Linux PPC";
        }
        if (this == Platform.LINUX_ARM) {
            return "Linux ARM (soft-float)";
        }
        if (this == Platform.LINUX_ARMHF) {
            return "Linux ARM (hard-float)";
        }
        if (this == Platform.SOLARIS_SPARC) {
            return "Solaris Sparc 32bit/64bit";
        }
        if (this == Platform.SOLARIS_X86) {
            return "Solaris X86/AMD64";
        }
        if (this == Platform.MACOS) {
            return "Mac OS X";
        }
        if (this == Platform.HPUX_PARISC) {
            return "HP-UX PA_RISC";
        }
        if (this == Platform.HPUX_IA64) {
            return "HP-UX Itanium";
        }
        if (this == Platform.AIX) {
            return "AIX";
        }
        if (this == Platform.FREEBSD_X86) {
            return "FreeBSD X86/AMD64";
        }
        throw new RuntimeException();
    }

    /**
     * Groups constants by OS family: 1 Windows, 2 all Linux, 3 both Solaris, 4 macOS, 5 both
     * HP-UX, 6 AIX, 7 FreeBSD.
     */
    public int getOsType() {
        if (this == Platform.WINDOWS) {
            return 1;
        }
        if (this == Platform.LINUX_X86) {
            return 2;
        }
        if (this == Platform.LINUX_PPC) {
            return 2;
        }
        if (this == Platform.LINUX_ARM) {
            return 2;
        }
        if (this == Platform.LINUX_ARMHF) {
            return 2;
        }
        if (this == Platform.SOLARIS_SPARC) {
            return 3;
        }
        if (this == Platform.SOLARIS_X86) {
            return 3;
        }
        if (this == Platform.MACOS) {
            return 4;
        }
        if (this == Platform.HPUX_PARISC) {
            return 5;
        }
        if (this == Platform.HPUX_IA64) {
            return 5;
        }
        if (this == Platform.AIX) {
            return 6;
        }
        if (this == Platform.FREEBSD_X86) {
            return 7;
        }
        throw new RuntimeException();
    }

    public String getPlatformDescriptor(final boolean arch64bit) {
        return arch64bit ? this.descriptor64Bit : this.descriptor32Bit;
    }

    public String getOSDescriptor() {
        // Derived from the 32-bit descriptor. For example, "linux-armhf" yields "linux", and
        // "macos", which has no hyphen, is returned whole.
        final String platformDescriptor = this.getPlatformDescriptor(false);
        // 45 is '-': the OS part precedes the architecture suffix
        final int index = platformDescriptor.indexOf(45);
        if (index > -1) {
            return platformDescriptor.substring(0, index);
        }
        return platformDescriptor;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Builds a variable reference in the target's shell syntax. For example, "HOME" becomes
     * "%HOME%" on Windows and "$HOME" everywhere else.
     */
    public String getEnvironmentVariable(final String name) {
        if (this == Platform.WINDOWS) {
            return "%" + name + "%";
        }
        return "$" + name;
    }

    public String getFileSeparator() {
        if (this == Platform.WINDOWS) {
            return "\\";
        }
        return "/";
    }

    public String getPathSeparator() {
        if (this == Platform.WINDOWS) {
            return ";";
        }
        return ":";
    }

    /**
     * Windows and macOS each have their own sample path; every other constant shares one
     * Unix-style path.
     */
    public String getExampleInstallDir() {
        if (this == Platform.WINDOWS) {
            return "C:\\Program Files\\jprofiler";
        }
        if (this == Platform.MACOS) {
            return "/Applications/JProfiler";
        }
        return "/opt/jprofiler";
    }

    public boolean isWindows() {
        return this == Platform.WINDOWS;
    }

    public boolean isLinux() {
        return this == Platform.LINUX_X86 || this == Platform.LINUX_PPC || this == Platform.LINUX_ARM || this == Platform.LINUX_ARMHF;
    }

    public boolean isSolaris() {
        return this == Platform.SOLARIS_SPARC || this == Platform.SOLARIS_X86;
    }

    public boolean isMacOS() {
        return this == Platform.MACOS;
    }

    public boolean isHPUX() {
        return this == Platform.HPUX_PARISC || this == Platform.HPUX_IA64;
    }

    public boolean isAIX() {
        return this == Platform.AIX;
    }

    public boolean isFreeBSD() {
        return this == Platform.FREEBSD_X86;
    }

    /**
     * Because only getOsType is passed, LINUX_X86 and LINUX_ARM, for example, get the same value
     * here and from the next two methods.
     */
    public String getLibraryEnvVarName() {
        return PlatformHandler.getLibraryEnvVarName(this.getOsType());
    }

    public String getCommentIdentifier() {
        return PlatformHandler.getCommentIdentifier(this.getOsType());
    }

    public String[] getScriptSuffixes() {
        return PlatformHandler.getScriptSuffixes(this.getOsType());
    }

    /**
     * Uses the same variable syntax that getEnvironmentVariable produces for each side:
     * %USERPROFILE% on Windows, $HOME elsewhere.
     */
    public String getStandardConfigFileLocation() {
        if (this == Platform.WINDOWS) {
            return "%USERPROFILE%\\.jprofiler7\\config.xml";
        }
        return "$HOME/.jprofiler7/config.xml";
    }



    public String getFileName(final String localFileName) {
        // Replaces the running JVM's separator with the target's. On a Unix host targeting
        // WINDOWS, "a/b" becomes "a\b". On a Windows host targeting Linux, "a\b" becomes "a/b",
        // but any "/" already in the input is left as it is.
        return localFileName.replace(File.separatorChar, this.getFileSeparator().charAt(0));
    }

    /**
     * For "foo" this gives "foo.dll" on Windows, "libfoo.jnilib" on macOS and "libfoo.sl" on
     * HPUX_PARISC. Every other constant, HPUX_IA64 included, gets "libfoo.so".
     */
    public String getLibraryFileName(final String library) {
        if (this == Platform.WINDOWS) {
            return library + ".dll";
        }
        if (this == Platform.MACOS) {
            return "lib" + library + ".jnilib";
        }
        if (this == Platform.HPUX_PARISC) {
            return "lib" + library + ".sl";
        }
        return "lib" + library + ".so";
    }
}
