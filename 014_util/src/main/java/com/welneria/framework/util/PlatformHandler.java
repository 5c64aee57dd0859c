package com.welneria.framework.util;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

/**
 * This class tells you which platform this application is executing on.
 */
public class PlatformHandler {
    // operating system types

    public static final int OS_TYPE_UNKNOWN = 0;
    /**
     * These values are used as switch labels, and getLibraryEnvVarName matches OS_TYPE_UNKNOWN by
     * the literal 0. OS_TYPE_UNKNOWN must therefore stay 0.
     */
    public static final int OS_TYPE_WINDOWS = 1;
    public static final int OS_TYPE_LINUX = 2;
    public static final int OS_TYPE_SOLARIS = 3;
    public static final int OS_TYPE_MACOS = 4;
    public static final int OS_TYPE_HPUX = 5;
    public static final int OS_TYPE_AIX = 6;
    public static final int OS_TYPE_FREEBSD = 7;

    // names of architectures

    private static final String ARCH_AMD64 = "amd64";
    /**
     * These are matched exactly and case-sensitively against os.arch, both by is64BitArch and by
     * the PlatformRepresentation tests.
     */
    private static final String ARCH_SPARCV9 = "sparcv9";
    private static final String ARCH_PPC64 = "ppc64";
    private static final String ARCH_IA64W = "IA64W";
    private static final String ARCH_PARISC64 = "PA_RISC2.0W";

    // platform descriptors

    public static final String PLATFORM_DESCRIPTOR_UNKNOWN = "unknown";
    /**
     * getOSDescriptor treats the text before the first '-' as the OS name, so new descriptors must
     * keep the "<os>-<arch>" shape.
     */
    public static final String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
    public static final String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
    public static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARC = "solaris-sparc";
    public static final String PLATFORM_DESCRIPTOR_MACOS = "macos";
    public static final String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
    public static final String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    public static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9 = "solaris-sparcv9";
    public static final String PLATFORM_DESCRIPTOR_SOLARIS_X86 = "solaris-x86";
    public static final String PLATFORM_DESCRIPTOR_SOLARIS_X64 = "solaris-x64";
    public static final String PLATFORM_DESCRIPTOR_HPUX_PARISC = "hpux-parisc";
    public static final String PLATFORM_DESCRIPTOR_HPUX_PARISC64 = "hpux-parisc64";
    public static final String PLATFORM_DESCRIPTOR_HPUX_IA64N = "hpux-ia64n";
    public static final String PLATFORM_DESCRIPTOR_HPUX_IA64W = "hpux-ia64w";
    public static final String PLATFORM_DESCRIPTOR_AIX_PPC = "aix-ppc";
    public static final String PLATFORM_DESCRIPTOR_AIX_PPC64 = "aix-ppc64";
    public static final String PLATFORM_DESCRIPTOR_FREEBSD_X86 = "freebsd-x86";
    public static final String PLATFORM_DESCRIPTOR_FREEBSD_X64 = "freebsd-x64";
    public static final String PLATFORM_DESCRIPTOR_LINUX_PPC = "linux-ppc";
    public static final String PLATFORM_DESCRIPTOR_LINUX_PPC64 = "linux-ppc64";
    public static final String PLATFORM_DESCRIPTOR_LINUX_ARM = "linux-arm";
    public static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf";

    /**
     * If this system property is set to <code>true</code> then this class does not use
     * its native calls and falls back to non-native alternatives.
     */
    public static final String SYSPROP_NO_NATIVE_LIBS = "ejt.noNativeLibs";

    /**
     * The value of the system property "os.name".
     */
    public static final String OS_NAME;

    /**
     * The value of the system property "os.arch".
     */
    public static final String OS_ARCH;

    /**
     * The value of the system property "os.version".
     */
    public static final String OS_VERSION;

    /**
     * The value of the system property "sun.arch.abi".
     */
    public static final String ARCH_ABI;

    static {
        // os.name, os.arch and os.version are standard properties that every JVM defines.
        // sun.arch.abi is not standard, so it defaults to an empty string rather than null.
        OS_NAME = System.getProperty("os.name");
        OS_ARCH = System.getProperty("os.arch");
        OS_VERSION = System.getProperty("os.version");
        ARCH_ABI = System.getProperty("sun.arch.abi", "");
    }

    /**
     * The value of the system property "path.separator".
     */
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");

    /**
     * The string representing the system property "java.library.path".
     */
    private static final String PROPERTY_JAVA_LIBRARY_PATH = "java.library.path";

    /**
     * The operating system type for this platform.  This will be one of the OS_TYPE_ constants
     * in this class.  If the OS type cannot be identified then it will be OS_TYPE_UNKNOWN.
     */
    private static int CURRENT_OS_TYPE;

    /**
     * A PlatformHandler.PlatformRepresentation object representing the current platform.
     */
    public static final PlatformRepresentation CURRENT = new PlatformRepresentation(OS_NAME, OS_ARCH, OS_VERSION, ARCH_ABI);

    /**
     * A flag that indicates whether or not the current JVM is a 64-bit data model.
     */
    public static final boolean DATA_MODEL_64 = System.getProperty("sun.arch.data.model", "32").equals("64");

    /**
     * The global property for the directory used to store native libraries.
     */
    private static File nativeLibDirectory;

    /**
     * The environment variables of the current process.
     */
    private static Properties envVars;

    /**
     * The operating system script suffixes.
     * This will be a String[] with all of the script suffixes for
     * the current operating system.  The <code>getScriptSuffixes</code> method should be used
     * to access this array so that it is lazily initialized.
     */
    private static String[] scriptSuffixes;

    /**
     * A handler that will load the libraries that may be needed by the program.
     * This attribute is the object that will load the libraries that are needed for the program.
     */
    private static LibraryLoader libraryLoader;

    /**
     * A flag indicating whether or not the (optional) native libraries of this Java object
     * have been loaded into memory.
     */
    private static boolean librariesLoaded = false;

    static {
        // This block must stay below the CURRENT field, because static initializers run in textual
        // order. If it moved above CURRENT, every isX() call here would dereference a null
        // CURRENT. The name tests are mutually exclusive, so the order of the branches does not
        // change the result.
        if (isWindows()) {
            CURRENT_OS_TYPE = OS_TYPE_WINDOWS;
        } else if (isLinux()) {
            CURRENT_OS_TYPE = OS_TYPE_LINUX;
        } else if (isSolaris()) {
            CURRENT_OS_TYPE = OS_TYPE_SOLARIS;
        } else if (isMacOS()) {
            CURRENT_OS_TYPE = OS_TYPE_MACOS;
        } else if (isHpux()) {
            CURRENT_OS_TYPE = OS_TYPE_HPUX;
        } else if (isAix()) {
            CURRENT_OS_TYPE = OS_TYPE_AIX;
        } else if (isFreeBSD()) {
            CURRENT_OS_TYPE = OS_TYPE_FREEBSD;
        } else {
            CURRENT_OS_TYPE = OS_TYPE_UNKNOWN;
        }
    }

    /**
     * Default Constructor. Private constructor as this class should be accessed statically.
     */

    private PlatformHandler() {
        super();
    }   // PlatformHandler()

    /**
     * Assigns the given handler to the class.  This is how the program specifies which
     * method should be used in loading native libraries for this program.
     *
     * @param libraryLoader The handler that loads the native libraries.
     */
    public static void setLibraryLoader(LibraryLoader libraryLoader) {
        // The new loader is used only if loadLibraries has not already finished once. Replacing
        // the loader after that does not load anything again.
        PlatformHandler.libraryLoader = libraryLoader;
    }   // setLibraryLoader( LibraryLoader )

    /**
     * Sets the directory that is contains the native libraries needed for the current platform.
     *
     * @param nativeLibDirectory The directory that contains the native libraries.
     */
    public static void setNativeLibDirectory(File nativeLibDirectory) {
        // The directory is stored as given. In this class only getNativeLibDirectory reads it.
        PlatformHandler.nativeLibDirectory = nativeLibDirectory;
    }   // setNativeLibDirectory( File )

    /**
     * Retrieves the directory that is containing the native libraries needed for the current platform.
     *
     * @return The directory that contains the native libraries.
     */
    public static File getNativeLibDirectory() {
        return nativeLibDirectory;
    }   // getNativeLibDirectory()

    /**
     * Calls the library handler that will actually load the library into memory.
     * This method will only cause the loading to happen once - the first time this method is explicitly called.
     * Whether the libraries were loaded is stored in the <code>librariesLoaded</code> attribute.
     */
    public static synchronized void loadLibraries() {
        // The flag is set only after the loader returns normally, so a loader that throws leaves
        // it false and the next call tries again. With no loader set, this call does nothing and
        // the flag stays false, so a loader assigned later can still run. synchronized keeps two
        // threads from running the loader at the same time.
        if (libraryLoader != null && !librariesLoaded) {
            libraryLoader.loadLibraries();
            librariesLoaded = true;
        }   // if( libraryLoader != null && !librariesLoaded )
    }   // loadLibraries()

    /**
     * Adds the given directory to the path so that native libraries can be dynamically loaded.
     * The <code>java.library.path</code> property is set here.
     * If the directory is null then this method will return <code>false</code>.
     * If the directory (path) is already in the java.library.path then nothing is changed.
     *
     * @param dir The directory to be added to the <code>java.library.path</code> system property.
     * @return <code>true</code> if the path is already set or could be updated, <code>false</code> if not.
     */
    public static boolean addToJavaLibraryPath(File dir) {
        boolean worked = false;

        // A null directory returns false before the property is read or changed.
        if (dir == null) {  // no directory?
            return false;   // definitely !worked
        }   // if( dir == null)

        // get the property
        String javaLibraryPath = System.getProperty(PROPERTY_JAVA_LIBRARY_PATH);

        String dirPath = dir.getPath();

        // When the property is null or blank, the directory becomes the whole path. Otherwise it
        // is prepended so it is searched first: "/usr/lib" with dir "/opt/x" becomes
        // "/opt/x:/usr/lib" on Unix. If the directory already appears in the property, the method
        // returns true without touching the property or the class loader cache.
        if (javaLibraryPath == null || javaLibraryPath.trim().length() == 0) {
            javaLibraryPath = dirPath;
        } else {
            if (javaLibraryPath.contains(dirPath)) {
                return true; // it has already been set
            }
            javaLibraryPath = dirPath + File.pathSeparator + javaLibraryPath;
        }   // if( javaLibraryPath == null )

        System.setProperty(PROPERTY_JAVA_LIBRARY_PATH, javaLibraryPath);

        // reset the class loader's cached paths so the new value is read again
        try {
            // ClassLoader caches the library search path the first time a native library is
            // loaded. Clearing the private sys_paths field makes it read java.library.path again
            // on the next load. Without this, the property set at 257 would not reach later
            // System.loadLibrary calls once that cache exists.
            Field field = ClassLoader.class.getDeclaredField("sys_paths");
            field.setAccessible(true);
            field.set(null, null);
            worked = true;
        } catch (Exception ex) {
            worked = false;
        }   // try{}
        return worked;
    }   // addToJavaLibraryPath( File )

    /**
     * Sends an e-mail using the platform's default e-mail client, if applicable.
     *
     * @param address The e-mail address of the recipient.
     * @param subject The (optional) e-mail title, or <code>null</code> if there is no subject.
     * @param body    The (optional) e-mail body, or <code>null</code> if the body is empty.
     */
    public static void sendMail(String address, String subject, String body) {
        // Subject and body are percent-encoded as UTF-8. In the address only spaces are encoded,
        // later, by encodeSpaces. With address "x", subject null and body
        // "Hello there", the URL is "mailto:x?body=Hello%20there".
        String mailTo = "mailto:" + address;

        if (subject != null) {
            mailTo += "?subject=" + encodeMailPart(subject);
        }   // if( subject != null )
        if (body != null) {
            mailTo += (subject == null ? "?" : "&") + "body=" + encodeMailPart(body);
        }   // if( body != null )

        try {
            Util.showUrl(new URL(encodeSpaces(mailTo)));
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }   // try
    }   // sendMail( String, String, String )

    /**
     * Percent-encodes a subject or body value for a mailto URL, with spaces as "%20".
     *
     * @param text The text to encode.
     * @return The encoded text.
     */
    private static String encodeMailPart(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }   // encodeMailPart( String )

    /**
     * Determines if the current operating system is a Solaris version.
     *
     * @return <code>true</code> if the operating system is a Solaris version,
     *         <code>false</code> if not.
     */
    public static boolean isSolaris() {
        return CURRENT.isSolaris();
    }   // isSolaris()

    /**
     * Determines if the current operating system is a Solaris 32-bit SPARC platform.
     *
     * @return <code>true</code> if the operating system is a Solaris 32-bit SPARC platform,
     *         <code>false</code> if not.
     */
    public static boolean isSolarisSparc() {
        return CURRENT.isSolarisSparc();
    }   // isSolarisSparc()

    /**
     * Determines if the current operating system is a Solaris 32-bit x86 platform.
     *
     * @return <code>true</code> if the operating system is a Solaris 32-bit x86 platform,
     *         <code>false</code> if not.
     */
    public static boolean isSolarisX86() {
        return CURRENT.isSolarisX86();
    }   // isSolarisX86()

    /**
     * Determines if the current operating system is a Solaris 64-bit x86 platform.
     *
     * @return <code>true</code> if the operating system is a Solaris 64-bit x86 platform,
     *         <code>false</code> if not.
     */
    public static boolean isSolarisX64() {
        return CURRENT.isSolarisX64();
    }   // isSolarisX64()

    /**
     * Determines if the current operating system is a Solaris 64-bit SPARCv9 platform.
     *
     * @return <code>true</code> if the operating system is a Solaris 64-bit SPARCv9 platform,
     *         <code>false</code> if not.
     */
    public static boolean isSolarisSparcv9() {
        return CURRENT.isSolarisSparcv9();
    }   // isSolarisSparcv9()

    /**
     * Determines if the current operating system is a Linux version.
     *
     * @return <code>true</code> if the operating system is a Linux version,
     *         <code>false</code> if not.
     */
    public static boolean isLinux() {
        return CURRENT.isLinux();
    }   // isLinux()

    /**
     * Determines if the current operating system is a Linux 32-bit x86 platform.
     *
     * @return <code>true</code> if the operating system is a Linux 32-bit x86 platform,
     *         <code>false</code> if not.
     */
    public static boolean isLinuxX86() {
        return CURRENT.isLinuxX86();
    }   // isLinuxX86()

    /**
     * Determines if the current operating system is a Linux 64-bit x86 platform.
     *
     * @return <code>true</code> if the operating system is a Linux 64-bit x86 platform,
     *         <code>false</code> if not.
     */
    public static boolean isLinuxX64() {
        return CURRENT.isLinuxX64();
    }   // isLinuxX64()

    /**
     * Determines if the current operating system is an AIX version.
     *
     * @return <code>true</code> if the operating system is an AIX version,
     *         <code>false</code> if not.
     */
    public static boolean isAix() {
        return CURRENT.isAix();
    }   // isAix()

    /**
     * Determines if the current operating system is a FreeBSD version.
     *
     * @return <code>true</code> if the operating system is a FreeBSD version,
     *         <code>false</code> if not.
     */
    public static boolean isFreeBSD() {
        return CURRENT.isFreeBSD();
    }   // isFreeBSD()

    /**
     * Determines if the current operating system is a FreeBSD x86 version.
     *
     * @return <code>true</code> if the operating system is a FreeBSD x86 version,
     *         <code>false</code> if not.
     */
    public static boolean isFreeBSDx86() {
        return CURRENT.isFreeBSDx86();
    }   // isFreeBSDx86()

    /**
     * Determines if the current operating system is a FreeBSD amd64 version.
     *
     * @return <code>true</code> if the operating system is a FreeBSD amd64 version,
     *         <code>false</code> if not.
     */
    public static boolean isFreeBSDx84() {
        return CURRENT.isFreeBSDx84();
    }   // isFreeBSDx84()

    public static boolean isAixPpc64() {
        return CURRENT.isAixPpc64();
    }   // isAixPpc64()

    /**
     * Determines if the current operating system is a Windows version.
     *
     * @return <code>true</code> if the operating system is a Windows version,
     *         <code>false</code> if not.
     */
    public static boolean isWindows() {
        return CURRENT.isWindows();
    }   // isWindows()

    /**
     * Determines if the current operating system is a Windows x86 (32-bit) version.
     *
     * @return <code>true</code> if the operating system is a Windows x86 (32-bit) version,
     *         <code>false</code> if not.
     */
    public static boolean isWindowsX86() {
        return CURRENT.isWindowsX86();
    }   // isWindowsX86()

    /**
     * Determines if the current operating system is a Windows x64 (64-bit) version.
     *
     * @return <code>true</code> if the operating system is a Windows x64 (64-bit) version,
     *         <code>false</code> if not.
     */
    public static boolean isWindowsX64() {
        return CURRENT.isWindowsX64();
    }   // isWindowsX64()

    /**
     * Determines if the current operating system is a Macintosh version.
     *
     * @return <code>true</code> if the operating system is a Macintosh version,
     *         <code>false</code> if not.
     */
    public static boolean isMacOS() {
        return CURRENT.isMacOS();
    }   // isMacOS()

    /**
     * Determines if the current operating system is a 10.5.x Macintosh version.
     *
     * @return <code>true</code> if the operating system is a Macintosh version,
     *         <code>false</code> if not.
     */
    public static boolean isMacOS105() {
        return CURRENT.isMacOS105();
    }   // isMacOS105()

    /**
     * Determines if the current operating system is a Linux version running on an ARM architecture.
     *
     * @return <code>true</code> if the operating system is a Linux version running on an ARM architecture,
     *         <code>false</code> if not.
     */
    public static boolean isLinuxArm() {
        return CURRENT.isLinuxArm();
    }   // isLinuxArm()

    /**
     * Determines if the current operating system is a Linux version running on an ARM architecture
     * using the gnueabi ABI (meaning that it is soft-float, instead of hardware float).
     *
     * @return <code>true</code> if the operating system is a Linux version running on an ARM architecture with
     *         the gnueabi ABI, <code>false</code> if not.
     */
    public static boolean isLinuxArmSoftFloat() {
        return CURRENT.isLinuxArmSoftFloat();
    }   // isLinuxArmSoftFloat()

    /**
     * Determines if the current operating system is a Linux version running on an PowerPC architecture.
     *
     * @return <code>true</code> if the operating system is a Linux version running on an PowerPC architecture,
     *         <code>false</code> if not.
     */
    public static boolean isLinuxPpc() {
        return CURRENT.isLinuxPpc();
    }   // isLinuxPpc()

    /**
     * Determines if the current operating system is a Linux version running on a 64-bit PowerPC architecture.
     *
     * @return <code>true</code> if the operating system is a Linux version running on a 64-bit PowerPC architecture,
     *         <code>false</code> if not.
     */
    public static boolean isLinuxPpc64() {
        return CURRENT.isLinuxPpc64();
    }   // isLinuxPpc64()

    /**
     * Determines if the architecture of the current platform is PowerPC.
     *
     * @return <code>true</code> if the architecture is PowerPC,
     *         <code>false</code> if not.
     */
    private static boolean isPpc() {
        return CURRENT.isPpc();
    }   // isPpc()

    /**
     * Determines if the architecture of the current platform is 64-bit PowerPC.
     *
     * @return <code>true</code> if the architecture is 64-bit PowerPC,
     *         <code>false</code> if not.
     */
    private static boolean isPpc64() {
        return CURRENT.isPpc64();
    }   // isPpc64()

    /**
     * Determines if the architecture of the current platform is ARM.
     *
     * @return <code>true</code> if the architecture is ARM,
     *         <code>false</code> if not.
     */
    private static boolean isArm() {
        return CURRENT.isArm();
    }   // isArm()

    /**
     * Determines if the current operating system is a Windows 2000 version.
     *
     * @return <code>true</code> if the operating system is a Windows 2000 version,
     *         <code>false</code> if not.
     */
    public static boolean isWindows2000() {
        return CURRENT.isWindows2000();
    }   // isWindows2000()

    /**
     * Determines if the current operating system is a Windows XP version.
     *
     * @return <code>true</code> if the operating system is a Windows XP version,
     *         <code>false</code> if not.
     */
    public static boolean isWindowsXP() {
        return CURRENT.isWindowsXP();
    }   // isWindowsXP()

    /**
     * Determines if the current operating system is a Windows Vista version.
     *
     * @return <code>true</code> if the operating system is a Windows Vista version,
     *         <code>false</code> if not.
     */
    public static boolean isWindowsVista() {
        return CURRENT.isWindowsVista();
    }   // isWindowsVista()

    /**
     * Determines if the current operating system is a Hewlett-Packard Unix version.
     *
     * @return <code>true</code> if the operating system is a Hewlett-Packard Unix version,
     *         <code>false</code> if not.
     */
    public static boolean isHpux() {
        return CURRENT.isHpux();
    }   // isHpux()

    /**
     * Determines if the current operating system is a HP-UX version running on a PA-RISC
     * processor.
     *
     * @return <code>true</code> if the operating system is a HP-UX version running on a PA-RISC
     *         processor, <code>false</code> if not.
     */
    public static boolean isHpuxParisc() {
        return CURRENT.isHpuxParisc();
    }   // isHpuxParisc()

    /**
     * Determines if the current operating system is a HP-UX version running a 32-bit version of PA-RISC
     * processor.
     *
     * @return <code>true</code> if the operating system is a HP-UX version running a 32-bit version of
     *         PA-RISC processor, <code>false</code> if not.
     */
    public static boolean isHpuxParisc32() {
        return CURRENT.isHpuxParisc32();
    }   // isHpuxParisc32()

    /**
     * Determines if the current operating system is a HP-UX version running a 64-bit version of PA-RISC
     * processor.
     *
     * @return <code>true</code> if the operating system is a HP-UX version running a 64-bit version of
     *         PA-RISC processor, <code>false</code> if not.
     */
    public static boolean isHpuxParisc64() {
        return CURRENT.isHpuxParisc64();
    }   // isHpuxParisc64()

    /**
     * Returns the folder in which JDKs are usually installed on this platform.
     *
     * @return The folder containing the JDKs, or <code>null</code> if none is known for this platform.
     */
    public static File getJDKRoot() {
        File result = null;

        // Only Windows and macOS have a known root. Every other platform gets null, which callers
        // must handle.
        if (isWindows()) {
            result = new File(WinFileSystem.getProgramFilesDirectory(), "Java");
        } else if (isMacOS()) {
            result = new File("/Library/Java/JavaVirtualMachines");
        }   // if( isWindows() )

        return result;
    }   // getJDKRoot()

    /**
     * Find the (absolute) paths on the system where JDKs/Java VirtualMachines may be located.
     * On Windows this returns the roots of all fixed drives; on other platforms the typical
     * installation folders that exist.
     *
     * @return An array of paths to all folders that typically contain JDKs.
     */
    public static File[] getVMRoots() {
        File[] result;
        List<File> vmRoots = new ArrayList<File>();

        // On Windows every drive root is a candidate. Elsewhere a fixed set of folders is tried,
        // and each is kept only if it exists. When nothing qualifies the result is an empty array,
        // never null.
        if (isWindows()) {
            File roots[] = File.listRoots();

            for (File allRoot : roots) {
                addIfVMRoot(vmRoots, allRoot);
            }   // for( File allRoot : roots )
        } else if (isMacOS()) {
            addIfVMRoot(vmRoots, new File("/Library/Java/JavaVirtualMachines"));
            addIfVMRoot(vmRoots, new File("/System/Library/Java/JavaVirtualMachines"));
        } else {
            addIfVMRoot(vmRoots, new File("/usr"));
            addIfVMRoot(vmRoots, new File("/opt"));
            addIfVMRoot(vmRoots, new File("/home"));
        }   // if( isWindows() )

        result = vmRoots.toArray(new File[vmRoots.size()]);
        return result;
    }   // getVMRoots()

    /**
     * Adds the given root (disk drive root in Windows; "/" in other platforms) into the list of VM folders if it
     * meets particular requirements (given the platform).
     *
     * @param vmRoots The list of known VM roots.  If the given folder meets the requirements to be a VM root then
     *                it will be added to this list.
     * @param root    The folder to be added if it is to be a VM root folder.
     */
    private static void addIfVMRoot(List<File> vmRoots, File root) {
        if (isWindows()) {
            // When the no-native-libs property is true, FolderInfo is not called and every root is
            // added without checking its drive type.
            if (Boolean.getBoolean(SYSPROP_NO_NATIVE_LIBS)) {
                vmRoots.add(root);
            } else {
                int driveType = FolderInfo.getDriveType(root.getPath());

                // Roots of any other drive type are left out. Unlike the folders on other
                // platforms, Windows roots are not checked with exists().
                if (driveType == 3) {   // fixed drive
                    vmRoots.add(root);
                }   // if( driveType == 3 )
            }   // if( Boolean.getBoolean( SYSPROP_NO_NATIVE_LIBS ) )
        } else {
            if (root.exists()) {
                vmRoots.add(root);
            }   // if( root.exists() )
        }   // if( isWindows() )
    }   // addIfVMRoot( List, File )

    /**
     * Returns a string that defines which platform this code is running on.
     * The format for the descriptor is: <br/><br/>
     * <code>&lt;OS Name&gt;-&lt;CPU Architecture &gt;</code><br/><br/>
     * or <br/><br/>
     * <code>&lt;OS Name&gt;</code><br/><br/>
     * if the CPU architecture is less relevant for this OS.
     * The OS Name should be lower case.
     * The CPU Architecture should match the name of the processor architecture for the given OS.
     *
     * @param arch64Bit A flag indicating whether or not the platform descriptor should be the 64-bit
     *                  representation of this platform.
     * @return The platform descriptor that uniquely identifies this platform.
     */
    public static String getPlatformDescriptor(boolean arch64Bit) {
        // The order of the branches matters. Soft-float ARM must be tested before isLinuxArm,
        // which also matches it. The SPARC and PA-RISC tests must come before the plain isSolaris
        // and isHpux tests, so only the remaining Solaris and HP-UX systems get the x86/x64 and
        // IA64 names. The 64-bit variant is chosen by arch64Bit, not by the detected architecture:
        // Linux on amd64 with arch64Bit false gives "linux-x86". macOS and both Linux ARM names
        // ignore the flag. A Linux system that matches none of the x86, ARM or PowerPC tests gives
        // "unknown".
        String result = PLATFORM_DESCRIPTOR_UNKNOWN;

        if (isWindows()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_WINDOWS_X64 : PLATFORM_DESCRIPTOR_WINDOWS;
        } else if (isLinuxX86() || isLinuxX64()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_LINUX_X64 : PLATFORM_DESCRIPTOR_LINUX_X86;
        } else if (isLinuxArmSoftFloat()) {
            result = PLATFORM_DESCRIPTOR_LINUX_ARM;
        } else if (isLinuxArm()) {
            result = PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        } else if (isSolarisSparc() || isSolarisSparcv9()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9 : PLATFORM_DESCRIPTOR_SOLARIS_SPARC;
        } else if (isSolaris()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_SOLARIS_X64 : PLATFORM_DESCRIPTOR_SOLARIS_X86;
        } else if (isMacOS()) {
            result = PLATFORM_DESCRIPTOR_MACOS;
        } else if (isHpuxParisc()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_HPUX_PARISC64 : PLATFORM_DESCRIPTOR_HPUX_PARISC;
        } else if (isHpux()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_HPUX_IA64W : PLATFORM_DESCRIPTOR_HPUX_IA64N;
        } else if (isAix()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_AIX_PPC64 : PLATFORM_DESCRIPTOR_AIX_PPC;
        } else if (isLinuxPpc() || isLinuxPpc64()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_LINUX_PPC64 : PLATFORM_DESCRIPTOR_LINUX_PPC;
        } else if (isFreeBSD()) {
            result = arch64Bit ? PLATFORM_DESCRIPTOR_FREEBSD_X64 : PLATFORM_DESCRIPTOR_FREEBSD_X86;
        }   // if( isWindows() )

        return result;
    }   // getPlatformDescriptor( boolean )

    /**
     * Returns a string that defines which operating system this code is running on.
     * The format for the descriptor is: <br/><br/>
     * <code>&lt;OS Name&gt;</code><br/><br/>
     * The OS Name should be lower case.
     *
     * @return The operating system descriptor that the current platform is running.
     */
    public static String getOSDescriptor() {
        String result = PLATFORM_DESCRIPTOR_UNKNOWN;
        String platformDescriptor = PlatformHandler.getPlatformDescriptor(false);
        // This relies on every descriptor putting the OS name before the first '-'. For example,
        // "hpux-ia64n" gives "hpux", while "windows" and "macos" have no '-' and are returned
        // whole.
        int index = platformDescriptor.indexOf('-');

        if (index > -1) {
            result = platformDescriptor.substring(0, index);
        } else {
            result = platformDescriptor;
        }   // if( index > -1 )

        return result;
    }   // getOSDescriptor()

    /**
     * Determines the local file name that is used to represent a shared library on the current OS platform.
     *
     * @param library The name of the library that is to be loaded.
     * @return The file name of the library on the current platform.
     */
    public static String getLibraryName(String library) {
        // The default is the Unix form, so "foo" gives "libfoo.so", while Windows gives "foo.dll"
        // with no "lib" prefix. Only HP-UX on PA-RISC uses ".sl"; HP-UX on other processors keeps
        // ".so". On macOS the name ends in ".jnilib", unlike the "dylib" that
        // getNativeLibrarySuffix returns.
        String libraryFileName = "lib" + library + ".so";
        if (isWindows()) {
            libraryFileName = library + ".dll";
        } else if (isMacOS()) {
            libraryFileName = "lib" + library + ".jnilib";
        } else if (isHpuxParisc()) {
            libraryFileName = "lib" + library + ".sl";
        }   // if( isWindows() )
        return libraryFileName;
    }   // getLibraryName( String )

    /**
     * Gets the suffix for this environment's native library files.
     * The native library suffix is used in the java.lang.System.load(String)
     * and java.lang.System.loadLibrary(String) methods.
     *
     * @return The suffix for the current operating system's native libraries.
     */
    public static String getNativeLibrarySuffix() {
        // The suffix is returned without a leading dot.
        String result = "so";
        if (isWindows()) {
            result = "dll";
        } else if (isMacOS()) {
            result = "dylib";
        } else if (isHpuxParisc()) {
            result = "sl";
        }   // if( isWindows() )
        return result;
    }   // getNativeLibrarySuffix()

    /**
     * Returns a Properties object that contains all of the environment
     * variables of the current process.  The keys are the environment
     * variable names, and the values are the values of those variables.
     * The variables are read once and cached.
     *
     * @return A java.util.Properties object that contains all of the
     *         environment variables related to this current process.
     */
    public static Properties getEnvVariables() {
        // Initialization is lazy and unsynchronized. The same Properties instance goes to every
        // caller, so a change made by one caller is seen by all later ones.
        if (envVars == null) {
            initEnvVariables();
        }   // if( envVars == null )

        return envVars;
    }   // getEnvVariables()

    /**
     * Retrieves the name of the environment variable used to define the
     * path when searching for and loading native libraries.  In Windows,
     * this is the PATH environment variable.  In a Linux system, this
     * is the LD_LIBRARY_PATH environment variable.
     *
     * @return The name of the library environment variable for this OS.
     */
    public static String getLibraryEnvVarName() {
        return getLibraryEnvVarName(CURRENT_OS_TYPE);
    }   // getLibraryEnvVarName()

    /**
     * Retrieves the name of the environment variable used to define the
     * path when searching for and loading native libraries if the OS
     * were the indicated OS type.  In Windows,
     * this is the PATH environment variable.  In a Linux system, this
     * is the LD_LIBRARY_PATH environment variable.
     *
     * @param osType The operating system type.  If you want the current operating system
     *               then use the <code>getLibraryEnvVarName()</code> method.
     * @return The name of the library environment variable for the given OS type.
     * @see #getLibraryEnvVarName()
     */
    public static String getLibraryEnvVarName(int osType) {
        String result = "LD_LIBRARY_PATH";
        switch (osType) {
            // The literal 0 is the value of OS_TYPE_UNKNOWN. Unknown, Linux, Solaris, FreeBSD and
            // any unlisted value all keep the LD_LIBRARY_PATH default.
            case 0:
                break;
            case OS_TYPE_WINDOWS:
                result = "PATH";
                break;
            case OS_TYPE_LINUX:
                break;
            case OS_TYPE_SOLARIS:
                break;
            case OS_TYPE_MACOS:
                result = "DYLD_LIBRARY_PATH";
                break;
            case OS_TYPE_HPUX:
                result = "SHLIB_PATH";
                break;
            case OS_TYPE_AIX:
                result = "LIBPATH";
                break;
        }   // switch( osType )

        return result;
    }   // getLibraryEnvVarName( int )

    /**
     * Gets the modified String[] that is used to cause the given executable to run
     * in a visible terminal window (Unix) or DOS window (Windows).
     *
     * @param executable The name of the executable command.  If you need to pass
     *                   parameters, then use <code>getTerminalExecution(String[])</code> instead.
     * @return A String[] object that can be passed into into
     *         java.lang.Process.exec(); this will cause the given program
     *         <code>executable</code> string to execute in a terminal window.
     * @see #getTerminalExecution(String[])
     */
    public static String[] getTerminalExecution(String executable) {
        return getTerminalExecution(new String[]{executable});
    }   // getTerminalExecution( String )

    /**
     * Gets the modified String[] that is used to cause the given executable to run
     * in a visible terminal window (Unix) or DOS window (Windows).
     *
     * @param executable The executable command and its arguments.
     * @return A String[] object that can be passed into into
     *         java.lang.Process.exec(); this will cause the given program
     *         <code>executable</code> string to execute in a terminal window.
     */
    public static String[] getTerminalExecution(String[] executable) {
        // the results
        String command[];

        // the terminal command depends on the operating system
        String[] shellCommand;

        // On Windows, "start" opens a new console window, "/WAIT" makes the outer cmd return only
        // when that window closes, and "/K" keeps the inner window open after the command ends.
        // Elsewhere, xterm's -hold keeps the window open after the program exits. -e takes every
        // following argument as the program and its arguments, so it must stay last. macOS uses
        // xterm as well.
        if (isWindows()) {
            // running in Windows, so use cmd.exe
            shellCommand = new String[]{"cmd", "/C", "start", "/WAIT", "cmd", "/K"};
        } else {
            // running a Unix/Linux/Solaris/OSX system, so use xterm
            shellCommand = new String[]{"xterm", "-hold", "-e"};
        }   // if( isWindows() )

        // The shell prefix comes first, then the caller's arguments. On Unix, {"ls", "-l"} gives
        // the 5-element array {"xterm", "-hold", "-e", "ls", "-l"}. A null array throws
        // NullPointerException here.
        command = new String[shellCommand.length + executable.length];
        System.arraycopy(shellCommand, 0, command, 0, shellCommand.length);
        System.arraycopy(executable, 0, command, shellCommand.length, executable.length);

        return command;
    }   // getTerminalExecution( String[] )

    /**
     * Breaks up and sets the value of the indicated environment variable.
     *
     * @param envVariable The value of an environment variable in the format
     *                    "&lt;name&gt;=&lt;value&gt;".
     */
    private static void breakUpEnvVariable(String envVariable) {
        int index = envVariable.indexOf('=');
        String key;
        String value;

        if (index > -1) {
            key = envVariable.substring(0, index);
            value = envVariable.substring(index + 1);
            // Only the first '=' splits the line, so "A=b=c" stores key "A" with value "b=c". A
            // line without '=' is ignored, and a repeated key keeps the last value read.
            envVars.setProperty(key, value);
        }   // if( index > -1 )
    }   // breakUpEnvVariable( String )

    /**
     * Initializes the environment variables for Windows.
     */
    private static void initEnvVariablesWindows() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. It is
        // read on every call, so setting the property at runtime affects later calls.
        if (Boolean.getBoolean(SYSPROP_NO_NATIVE_LIBS)) {
            initEnvVariablesFromProcess("cmd.exe /c set");
        } else {
            envVars = WinEnvVars.getenv();
        }   // if( Boolean.getBoolean( SYSPROP_NO_NATIVE_LIBS ) )
    }   // initEnvVariablesWindows()

    /**
     * Initializes the environment variables for a Unix-based OS.
     */
    private static void initEnvVariablesUnix() {
        initEnvVariablesFromProcess("/usr/bin/env");
    }   // initEnvVariablesUnix()

    /**
     * Initializes the environment variables by spawning a new Process instance.
     *
     * @param command The OS command that lists the environment variables to be added to the envVars attribute.
     */
    private static void initEnvVariablesFromProcess(String command) {
        try {
            // Runtime.exec(String) splits the command on whitespace, so "cmd.exe /c set" becomes
            // three arguments.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String envVariable;

            // Each output line is parsed on its own. A value that spans several lines therefore
            // has its later lines dropped or stored as separate entries.
            while ((envVariable = br.readLine()) != null) {
                breakUpEnvVariable(envVariable);
            }   // while( (envVariable = br.readLine()) != null )
        } catch (IOException ex) {
            ex.printStackTrace();
        }   // try
    }   // initEnvVariablesFromProcess( String )

    /**
     * Sets up the environment variables for the current process.
     */
    private static void initEnvVariables() {
        // The table is created before it is filled. On Windows with native libraries allowed,
        // initEnvVariablesWindows replaces it entirely with the WinEnvVars result.
        envVars = new Properties();

        // Java 5 and later can read the environment directly
        if (System.getProperty("java.version").compareTo("1.5") >= 0) {
            envVars.putAll(System.getenv());
        } else if (isWindows()) {
            initEnvVariablesWindows();
        } else {
            initEnvVariablesUnix();
        }   // if( System.getProperty( "java.version" ).compareTo( "1.5" ) >= 0 )
    }   // initEnvVariables()

    /**
     * Returns the name of the Java executable file for this OS.  The Java executable file
     * is the file that is run when starting a new JVM.
     * This method assumes that it can be run from anywhere, i.e. it will <em>never</em> return
     * a <i>fully qualified path name</i> to the executable.
     *
     * @return The name of the JVM for this OS.
     */
    public static String getJavaExecutable() {
        if (isWindows()) {
            // javaw.exe starts the JVM without a console window. Use getTerminalJavaExecutable
            // when the output must be visible.
            return "javaw.exe";
        } else {
            return "java";
        }   // if( isWindows() )
    }   // getJavaExecutable()

    /**
     * Returns the name of the Java Web Start executable file for this OS.
     * This executable should either be in the PATH or in a sub-folder of the
     * calling folder.
     *
     * @return The name of the Java Web Start Executable for this OS.
     */
    public static String getJavaWsExecutable() {
        String executable = "javaws";

        if (isWindows()) {
            executable = "javaws.exe";
        }   // if( isWindows() )

        return executable;
    }   // getJavaWsExecutable()

    /**
     * Returns the name of the Java executable file for this OS.  The Java executable file
     * is the file that is run when starting a new terminal-based JVM.
     * This method assumes that it can be run from anywhere, i.e. it will <em>never</em> return
     * a <i>fully qualified path name</i> to the executable.
     *
     * @return The name of the JVM for this OS.
     */
    public static String getTerminalJavaExecutable() {
        // java.exe keeps a console on Windows, unlike the javaw.exe returned by getJavaExecutable.
        if (isWindows()) {
            return "java.exe";
        } else {
            return "java";
        }
    }   // getTerminalJavaExecutable()

    /**
     * Returns the name of the Javadoc executable for this OS.
     * (It is assumed that the executable can be run from anywhere, so the name will never be a
     * <i>full path</i>.)
     *
     * @return The name of the javadoc executable for this OS.
     */
    public static String getJavadocExecutable() {
        if (isWindows()) {
            return "javadoc.exe";
        } else {
            return "javadoc";
        }   // if( isWindows() )
    }   // getJavadocExecutable()

    /**
     * This follows the os.arch name list in is64BitArch and is independent of DATA_MODEL_64, which
     * reads sun.arch.data.model and treats a missing value as "32".
     */
    public static boolean is64Bit() {
        return CURRENT.is64Bit();
    }

    /**
     * Determines if the given architecture is a 64-bit architecture.
     *
     * @param arch The value of the (case-sensitive) architecture, from the "os.arch" system
     *             property.
     * @return A flag indicating whether or not the given architecture represents a 64-bit
     *         processor platform.
     */
    public static boolean is64BitArch(String arch) {
        // Only exact, case-sensitive matches count. "amd64" gives true, while "AMD64", "x86" or
        // any unlisted name gives false. A null arch throws NullPointerException.
        return arch.equals(ARCH_AMD64)
                || arch.equals(ARCH_SPARCV9)
                || arch.equals(ARCH_PPC64)
                || arch.equals(ARCH_IA64W)
                || arch.equals(ARCH_PARISC64);
    }   // is64BitArch( String )

    /**
     * Retrieves the icon that should be associated with a button.
     * On Mac OS X no icon is put on a button, so <code>null</code> is returned there.
     * NOTE: Always use the result of this method, and not the given icon!
     *
     * @param icon The icon that should be associated with a button.
     * @return The given icon, or <code>null</code> on Mac OS X.
     */
    public static Icon getButtonIcon(Icon icon) {
        Icon result = icon;
        if (isMacOS()) {
            result = null;
        }   // if( isMacOS() )
        return result;
    }   // getButtonIcon( Icon )

    /**
     * Retrieves the different suffixes for a script file that will execute in the
     * current operating system.
     * This method currently only takes into account Windows and UNIX scripts.
     *
     * @return A String[] object containing all of the different suffixes for the given script type that will
     * actually execute on the current operating system.
     */
    public static String[] getScriptSuffixes() {
        if (scriptSuffixes == null) {
            // The array for the current OS is cached, and the same array is returned on every
            // call. A caller that changes its elements changes them for everyone.
            scriptSuffixes = getScriptSuffixes(CURRENT_OS_TYPE);
        }   // if( scriptSuffixes == null )

        return scriptSuffixes;
    }   // getScriptSuffixes()

    /**
     * Retrieves the different suffixes for a script file that will execute in the
     * given operating system type.
     * This method currently only takes into account Windows and UNIX scripts.
     *
     * @param osType The OS type for which to return the valid script suffixes.  This should be one of the OS_TYPE_ integers
     *               of PlatformHandler.  This method is different to getScriptSuffixes() in that this method will not
     *               default to the current OS type if the given osType is "unknown".
     * @return A String[] object containing all of the different suffixes for the given script type that will
     * actually execute on the given operating system.
     */
    public static String[] getScriptSuffixes(int osType) {
        // Each call builds a new array, so only the no-argument overload shares its result.
        String[] result;

        switch (osType) {
            case OS_TYPE_WINDOWS:
                result = new String[]{"bat", "cmd"};
                break;

            // treat everything else like a Unix machine
            default:
            // default sits ahead of the Unix labels and falls into the same branch, so FreeBSD,
            // OS_TYPE_UNKNOWN and any other value get the Unix suffixes. The empty string stands
            // for a script file with no extension.
            case OS_TYPE_LINUX:
            case OS_TYPE_SOLARIS:
            case OS_TYPE_MACOS:
            case OS_TYPE_HPUX:
            case OS_TYPE_AIX:
                result = new String[]{"", "sh"};
                break;
        }   // switch( osType )

        return result;
    }   // getScriptSuffixes( int )

    /**
     * Retrieves the comment identifier for the current operating system's platform.
     *
     * @return The comment identifier for the current operating system's platform.
     */
    public static String getCommentIdentifier() {
        return getCommentIdentifier(CURRENT_OS_TYPE);
    }   // getCommentIdentifier()

    /**
     * Retrieves the comment identifier for a given operating system.
     *
     * @param osType The operating system ID.  Supported OSes are anything represented by an OS_TYPE_ constant in this
     *               class.
     * @return The comment identifier for the given operating system ID.
     */
    public static String getCommentIdentifier(int osType) {
        String result;

        switch (osType) {
            // "rem" is the batch-file comment keyword. Every other type, known or not, gets "#".
            case OS_TYPE_WINDOWS:
                result = "rem";
                break;

            case OS_TYPE_LINUX:
            case OS_TYPE_SOLARIS:
            case OS_TYPE_MACOS:
            case OS_TYPE_HPUX:
            case OS_TYPE_AIX:
                result = "#";
                break;

            default:
                result = "#";   // just choose a default
                break;
        }   // switch( osType )

        return result;
    }   // getCommentIdentifier( int )

    /**
     * Encodes all of the spaces in the given URL to be "%20" so that all spaces are
     * handled properly when calling methods that need a valid URL.
     * For example, the URL<br/>
     * <blockquote><code>"http://host.example/my folder/"</code></blockquote>
     * becomes &#151;<br/>
     * <blockquote><code>"http://host.example/my%20folder/"</code></blockquote>
     * using this method.  Only the spaces are replaced, and no attempt is made to
     * verify that the URL itself is valid.
     *
     * @param url The URL whose spaces should be encoded; must not be <code>null</code>.
     * @return The URL with all spaces encoded to the "%20" string.  If
     *         the <code>url</code> value is an empty string then the result will be an empty string.
     */
    private static String encodeSpaces(String url) {
        // Each space becomes three characters, so "a b" (length 3) becomes "a%20b" (length 5). A
        // null url throws NullPointerException.
        StringBuilder buffer = new StringBuilder();
        int urlLen = url.length();

        for (int i = 0; i < urlLen; i++) {
            if (url.charAt(i) == ' ') {
                buffer.append("%20");
            } else {
                buffer.append(url.charAt(i));
            }
        }   // for( int i = 0; i < urlLen; i++ )

        return buffer.toString();
    }   // encodeSpaces( String )

    public static String getDefaultTempDir() {
        if (PlatformHandler.isWindows()) {
            // The Windows fallback order is TMP, TEMP, USERPROFILE, the Windows directory from
            // WinFileSystem, SystemRoot, then a fixed path. Only null moves on to the next
            // fallback; a variable set to an empty string is returned as it is.
            String dir = System.getenv("TMP");
            if (dir == null) {
                dir = System.getenv("TEMP");
            }

            if (dir == null) {
                dir = System.getenv("USERPROFILE");
            }

            if (dir == null) {
                // Any Throwable from WinFileSystem, Errors included, is swallowed so the remaining
                // fallbacks still run.
                try {
                    File windowsDir = WinFileSystem.getWindowsDirectory();
                    if (windowsDir != null) {
                        dir = windowsDir.getAbsolutePath();
                    }
                } catch (Throwable t) {
                }
            }

            if (dir == null) {
                dir = System.getenv("SystemRoot");
            }

            if (dir == null) {
                dir = "c:\\windows";
            }

            return dir;
        } else if (isMacOS()) {
            String dir = System.getenv("TMPDIR");
            if (dir == null) {
                dir = "/tmp";
            }
            return dir;
        } else {
            // Other Unix systems always get "/tmp"; TMPDIR is read only on macOS.
            return "/tmp";
        }
    }

    /**
     * This interface represents any object that can be used to load the native libraries
     * needed by this program that are not pure-Java.
     * This may be an object that looks into platform and CPU-specific sub-folders of a
     * single folder identified by the program, which will change depending on the operating
     * system on which the program is running.  If the program uses only pure-Java objects, then
     * there is no native library, so this object will not be used.
     */
    public interface LibraryLoader {
        /**
         * Loads the libraries using the implementing class's knowledge about the native libraries
         * needed by this program.
         */
        void loadLibraries();   // loadLibraries()
    }   // LibraryLoader

    /**
     * This class represents a platform in order to easily determine the type of platform to justify specific
     * implementations for that platform.
     */
    public static class PlatformRepresentation {
        private String osName;
        private String osArch;
        private String osVersion;
        private String archAbi;

        /**
         * The strings are stored as given, with no null checks, so a null osName makes every OS
         * test throw NullPointerException. Each test reads these fields again on every call; no
         * result is cached.
         */
        public PlatformRepresentation(String osName, String osArch, String osVersion, String archAbi) {
            this.osName = osName;
            this.osArch = osArch;
            this.osVersion = osVersion;
            this.archAbi = archAbi;
        }   // PlatformRepresentation( String, String, String, String )

        /**
         * Determines if the current operating system is a Solaris version.
         *
         * @return <code>true</code> if the operating system is a Solaris version,
         *         <code>false</code> if not.
         */
        public boolean isSolaris() {
            return osName.equals("SunOS");
        }   // isSolaris()

        /**
         * Determines if the current operating system is a Solaris 32-bit SPARC platform.
         *
         * @return <code>true</code> if the operating system is a Solaris 32-bit SPARC platform,
         *         <code>false</code> if not.
         */
        public boolean isSolarisSparc() {
            return isSolaris() && osArch.equals("sparc");
        }   // isSolarisSparc()

        /**
         * Determines if the current operating system is a Solaris 32-bit x86 platform.
         *
         * @return <code>true</code> if the operating system is a Solaris 32-bit x86 platform,
         *         <code>false</code> if not.
         */
        public boolean isSolarisX86() {
            // "amd64" does not contain "86", so this test and isSolarisX64 never both hold, while
            // "x86" and "i386" match here. The same split applies to isLinuxX86, isFreeBSDx86 and
            // isWindowsX86.
            return isSolaris() && osArch.contains("86");
        }   // isSolarisX86()

        /**
         * Determines if the current operating system is a Solaris 64-bit x86 platform.
         *
         * @return <code>true</code> if the operating system is a Solaris 64-bit x86 platform,
         *         <code>false</code> if not.
         */
        public boolean isSolarisX64() {
            return isSolaris() && osArch.equals(ARCH_AMD64);
        }   // isSolarisX64()

        /**
         * Determines if the current operating system is a Solaris 64-bit SPARCv9 platform.
         *
         * @return <code>true</code> if the operating system is a Solaris 64-bit SPARCv9 platform,
         *         <code>false</code> if not.
         */
        public boolean isSolarisSparcv9() {
            return isSolaris() && osArch.equals(ARCH_SPARCV9);
        }   // isSolarisSparcv9()

        /**
         * Determines if the current operating system is a Linux version.
         *
         * @return <code>true</code> if the operating system is a Linux version,
         *         <code>false</code> if not.
         */
        public boolean isLinux() {
            // Lower-casing accepts any capitalisation of the name. By contrast, Solaris and HP-UX
            // require the exact-case names "SunOS" and "HP-UX".
            return osName.toLowerCase().startsWith("linux");
        }   // isLinux()

        /**
         * Determines if the current operating system is a Linux 32-bit x86 platform.
         *
         * @return <code>true</code> if the operating system is a Linux 32-bit x86 platform,
         *         <code>false</code> if not.
         */
        public boolean isLinuxX86() {
            return isLinux() && osArch.contains("86");
        }   // isLinuxX86()

        /**
         * Determines if the current operating system is a Linux 64-bit x86 platform.
         *
         * @return <code>true</code> if the operating system is a Linux 64-bit x86 platform,
         *         <code>false</code> if not.
         */
        public boolean isLinuxX64() {
            return isLinux() && osArch.equals(ARCH_AMD64);
        }   // isLinuxX64()

        /**
         * Determines if the current operating system is an AIX version.
         *
         * @return <code>true</code> if the operating system is an AIX version,
         *         <code>false</code> if not.
         */
        public boolean isAix() {
            return osName.toLowerCase().equals("aix");
        }   // isAix()

        /**
         * Determines if the current operating system is a FreeBSD version.
         *
         * @return <code>true</code> if the operating system is a FreeBSD version,
         *         <code>false</code> if not.
         */
        public boolean isFreeBSD() {
            return osName.toLowerCase().equals("freebsd");
        }   // isFreeBSD()

        /**
         * Determines if the current operating system is a FreeBSD x86 version.
         *
         * @return <code>true</code> if the operating system is a FreeBSD x86 version,
         *         <code>false</code> if not.
         */
        public boolean isFreeBSDx86() {
            return isFreeBSD() && osArch.contains("86");
        }   // isFreeBSDx86()

        /**
         * Determines if the current operating system is a FreeBSD amd64 version.
         *
         * @return <code>true</code> if the operating system is a FreeBSD amd64 version,
         *         <code>false</code> if not.
         */
        public boolean isFreeBSDx84() {
            return isFreeBSD() && osArch.equals(ARCH_AMD64);
        }   // isFreeBSDx84()

        public boolean isAixPpc64() {
            return isAix() && osArch.equals(ARCH_PPC64);
        }   // isAixPpc64()

        /**
         * Determines if the current operating system is a Windows version.
         *
         * @return <code>true</code> if the operating system is a Windows version,
         *         <code>false</code> if not.
         */
        public boolean isWindows() {
            return osName.toLowerCase().startsWith("win");
        }   // isWindows()

        /**
         * Determines if the current operating system is a Windows x86 (32-bit) version.
         *
         * @return <code>true</code> if the operating system is a Windows x86 (32-bit) version,
         *         <code>false</code> if not.
         */
        public boolean isWindowsX86() {
            return isWindows() && osArch.contains("86");
        }   // isWindowsX86()

        /**
         * Determines if the current operating system is a Windows x64 (64-bit) version.
         *
         * @return <code>true</code> if the operating system is a Windows x64 (64-bit) version,
         *         <code>false</code> if not.
         */
        public boolean isWindowsX64() {
            return isWindows() && osArch.equals(ARCH_AMD64);
        }   // isWindowsX64()

        /**
         * Determines if the current operating system is a Macintosh version.
         *
         * @return <code>true</code> if the operating system is a Macintosh version,
         *         <code>false</code> if not.
         */
        public boolean isMacOS() {
            return osName.toLowerCase().startsWith("mac");
        }   // isMacOS()

        /**
         * Determines if the current operating system is a 10.5.x Macintosh version.
         *
         * @return <code>true</code> if the operating system is a 10.5 Macintosh version,
         *         <code>false</code> if not.
         */
        public boolean isMacOS105() {
            // This is a prefix test, so both "10.5" and "10.5.8" match.
            return isMacOS() && osVersion.startsWith("10.5");
        }   // isMacOS105()

        /**
         * Determines if the current operating system is a Linux version running on an ARM architecture.
         *
         * @return <code>true</code> if the operating system is a Linux version running on an ARM architecture,
         *         <code>false</code> if not.
         */
        public boolean isLinuxArm() {
            return isLinux() && isArm();
        }   // isLinuxArm()

        /**
         * Determines if the current operating system is a Linux version running on an ARM architecture
         * using the gnueabi ABI (meaning that it is soft-float, instead of hardware float).
         *
         * @return <code>true</code> if the operating system is a Linux version running on an ARM architecture with
         *         the gnueabi ABI, <code>false</code> if not.
         */
        public boolean isLinuxArmSoftFloat() {
            return isLinux() && isArmSoftFloat();
        }   // isLinuxArmSoftFloat()

        /**
         * Determines if the current operating system is a Linux version running on an PowerPC architecture.
         *
         * @return <code>true</code> if the operating system is a Linux version running on an PowerPC architecture,
         *         <code>false</code> if not.
         */
        public boolean isLinuxPpc() {
            return isLinux() && isPpc();
        }   // isLinuxPpc()

        /**
         * Determines if the current operating system is a Linux version running on a 64-bit PowerPC architecture.
         *
         * @return <code>true</code> if the operating system is a Linux version running on a 64-bit PowerPC architecture,
         *         <code>false</code> if not.
         */
        public boolean isLinuxPpc64() {
            return isLinux() && isPpc64();
        }   // isLinuxPpc64()

        /**
         * Determines if the architecture of the current platform is PowerPC.
         *
         * @return <code>true</code> if the architecture is PowerPC,
         *         <code>false</code> if not.
         */
        private boolean isPpc() {
            return osArch.equals("ppc");
        }   // isPpc()

        /**
         * Determines if the architecture of the current platform is 64-bit PowerPC.
         *
         * @return <code>true</code> if the architecture is 64-bit PowerPC,
         *         <code>false</code> if not.
         */
        private boolean isPpc64() {
            return osArch.equals(ARCH_PPC64);
        }   // isPpc64()

        /**
         * Determines if the current platform is using the gnueabi ABI, representing a soft-float ARM architecture.
         *
         * @return <code>true</code> if the architecture is ARM with the gnueabi ABI,
         *         <code>false</code> if not.
         */
        private boolean isArmSoftFloat() {
            // equals is called on the literal, so a null archAbi gives false. Any ABI other than
            // exactly "gnueabi", including the empty default from ARCH_ABI, counts as hard-float,
            // which getPlatformDescriptor maps to "linux-armhf".
            return isArm() && "gnueabi".equals(archAbi);
        }   // isArmSoftFloat()

        /**
         * Determines if the architecture of the current platform is ARM.
         *
         * @return <code>true</code> if the architecture is ARM,
         *         <code>false</code> if not.
         */
        private boolean isArm() {
            return osArch.startsWith("arm");
        }   // isArm()

        /**
         * Determines if the current operating system is a Windows 2000 version.
         *
         * @return <code>true</code> if the operating system is a Windows 2000 version,
         *         <code>false</code> if not.
         */
        public boolean isWindows2000() {
            return this.osName.startsWith("Windows 2000") || this.osName.startsWith("Windows XP");
        }   // isWindows2000()

        /**
         * Determines if the current operating system is a Windows XP version.
         *
         * @return <code>true</code> if the operating system is a Windows XP version,
         *         <code>false</code> if not.
         */
        public boolean isWindowsXP() {
            return this.osName.startsWith("Windows XP");
        }   // isWindowsXP()

        /**
         * Determines if the current operating system is a Windows Vista version.
         *
         * @return <code>true</code> if the operating system is a Windows Vista version,
         *         <code>false</code> if not.
         */
        public boolean isWindowsVista() {
            // && binds tighter than ||. The result is true for any name starting with "windows
            // vista", or for a "windows nt" name whose version starts with "6", such as "6.0" or
            // "6.1".
            return this.osName.toLowerCase().startsWith("windows vista")
                    || this.osName.toLowerCase().startsWith("windows nt") && this.osVersion.startsWith("6");
        }   // isWindowsVista()

        /**
         * Determines if the current operating system is a Hewlett-Packard Unix version.
         *
         * @return <code>true</code> if the operating system is a Hewlett-Packard Unix version,
         *         <code>false</code> if not.
         */
        public boolean isHpux() {
            return this.osName.equals("HP-UX");
        }   // isHpux()

        /**
         * Determines if the current operating system is a HP-UX version running on a PA-RISC
         * processor.
         *
         * @return <code>true</code> if the operating system is a HP-UX version running on a PA-RISC
         *         processor, <code>false</code> if not.
         */
        public boolean isHpuxParisc() {
            return isHpuxParisc32() || isHpuxParisc64();
        }   // isHpuxParisc()

        /**
         * Determines if the current operating system is a HP-UX version running a 32-bit version of PA-RISC
         * processor.
         *
         * @return <code>true</code> if the operating system is a HP-UX version running a 32-bit version of
         *         PA-RISC processor, <code>false</code> if not.
         */
        public boolean isHpuxParisc32() {
            // "PA_RISC2.0" and "PA_RISC2.0W" differ only in the trailing W, and both tests use
            // exact equality, so the 32- and 64-bit tests never both hold. HP-UX with any other
            // arch fails isHpuxParisc and gets the IA64 descriptors.
            return isHpux() && osArch.equals("PA_RISC2.0");
        }   // isHpuxParisc32()

        /**
         * Determines if the current operating system is a HP-UX version running a 64-bit version of PA-RISC
         * processor.
         *
         * @return <code>true</code> if the operating system is a HP-UX version running a 64-bit version of
         *         PA-RISC processor, <code>false</code> if not.
         */
        public boolean isHpuxParisc64() {
            return isHpux() && osArch.equals(ARCH_PARISC64);
        }   // isHpuxParisc64()

        public boolean is64Bit() {
            return is64BitArch(osArch);
        }

        @Override
        public String toString() {
            // archAbi is not part of the output, so two representations that differ only in ABI
            // print the same.
            return "PlatformRepresentation{" +
                    "osName='" + osName + '\'' +
                    ", osArch='" + osArch + '\'' +
                    ", osVersion='" + osVersion + '\'' +
                    '}';
        }   // toString()
    }   // PlatformRepresentation
}   // PlatformHandler
