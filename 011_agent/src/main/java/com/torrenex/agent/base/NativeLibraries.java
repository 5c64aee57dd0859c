/*
 * Works out where the agent is installed and which native library file fits the current platform,
 * and caches a temporary directory. A static initializer derives agentHome and jarMode from the
 * URL of this class's own .class resource. Platform checks compare os.name and os.arch, which are
 * read once at class load, plus an /etc/alpine-release test for Linux. getLibraryFilePath joins
 * agentHome, a platform directory and an OS-specific file name, while getTempDir resolves its
 * directory once under the class lock and then returns the cached result.
 */
package com.torrenex.agent.base;

import java.io.File;
import java.net.URL;

import com.torrenex.agent.base.util.ProcessInfo;

import org.jetbrains.annotations.NotNull;

public class NativeLibraries
{
	public static final String AGENT_LIBRARY_BASENAME = "jprofilerti";
	private static final String OS_WINDOWS = "windows";
	private static final String PLATFORM_WINDOWS_X64 = "windows-x64";
	private static final String PLATFORM_LINUX_X86 = "linux-x86";
	private static final String PLATFORM_LINUX_X64 = "linux-x64";
	private static final String PLATFORM_LINUX_MUSL_X64 = "linux_musl-x64";
	private static final String PLATFORM_MACOS = "macos";
	private static final String PLATFORM_LINUX_PPC64LE = "linux-ppc64le";
	private static final String PLATFORM_LINUX_ARMHF = "linux-armhf";
	private static final String PLATFORM_LINUX_AARCH64 = "linux-aarch64";
	private static final String PLATFORM_LINUX_MUSL_AARCH64 = "linux_musl-aarch64";
	private static final String URL_FILE_PREFIX = "file:";
	private static final String URL_JAR_FILE_PREFIX = "jar:" + URL_FILE_PREFIX;

	/**
	 * Empty defaults keep the checks from failing when a property is missing; every platform test
	 * is then false and getPlatformName returns "unknown".
	 */
	private static final String OS_NAME = System.getProperty("os.name", "");
	private static final String OS_ARCH = System.getProperty("os.arch", "");


	public static final String ALPINE_RELEASE_NAME = "alpine-release";
	public static final String ALPINE_RELEASE_PATH = "/etc/" + ALPINE_RELEASE_NAME;

	/**
	 * Filled by getTempDir; tempDirResolved records that resolution has run, even when it produced
	 * null.
	 */
	private static File tempDirCache;
	private static boolean tempDirResolved;
	private static String tempDirOverride;

	private static File agentHome;
	private static boolean jarMode;
	static
	{
		// Runs once at class load; if the resource cannot be found or its URL has an unexpected
		// form, agentHome stays null until setAgentHome is called.
		initAgentHome();
	}

	public static File getAgentHome()
	{
		return agentHome;
	}

	public static boolean isJarMode()
	{
		return jarMode;
	}

	/**
	 * Example with base name "x": "x.dll" on Windows, "libx.jnilib" on macOS and "libx.so"
	 * everywhere else.
	 */
	public static String getNativeLibraryFileName(String baseName)
	{
		if (isWindows())
		{
			return baseName + ".dll";
		}
		if (isMac())
		{
			return "lib" + baseName + ".jnilib";
		}
		return "lib" + baseName + ".so";
	}

	public static String getPlatformBaseName()
	{
		String platformName = getPlatformName(false);
		// Keeps the part before the first hyphen, so "linux-x64" gives "linux" and "windows-x64"
		// gives "windows", while hyphen-free names such as "macos" or "windows" come back whole.
		int pos = platformName.indexOf('-');
		if (pos > -1)
		{
			return platformName.substring(0, pos);
		}

		return platformName;
	}

	public static String getPlatformName(boolean includeSpecializedMac)
	{
		// 32-bit Windows uses the plain "windows" name with no architecture suffix. The Alpine
		// test applies only when includeSpecializedMac is true, and only to x64 and aarch64 Linux.
		if (isWindowsX86())
		{
			return OS_WINDOWS;
		}
		else if (isWindowsX64())
		{
			return PLATFORM_WINDOWS_X64;
		}
		else if (isLinuxX86())
		{
			return PLATFORM_LINUX_X86;
		}
		else if (isLinuxX64())
		{
			if (includeSpecializedMac && isAlpine())
			{
				return PLATFORM_LINUX_MUSL_X64;
			}
			else
			{
				return PLATFORM_LINUX_X64;
			}
		}
		else if (isLinuxPpc64le())
		{
			return PLATFORM_LINUX_PPC64LE;
		}
		else if (isLinuxAarch64())
		{
			if (includeSpecializedMac && isAlpine())
			{
				return PLATFORM_LINUX_MUSL_AARCH64;
			}
			else
			{
				return PLATFORM_LINUX_AARCH64;
			}
		}
		else if (isLinuxArm())
		{
			return PLATFORM_LINUX_ARMHF;
		}
		else if (isMac())
		{
			return PLATFORM_MACOS;
		}
		return "unknown";
	}

	public static String getLibraryPathVariable()
	{
		if (isWindows())
		{
			return "PATH";
		}
		else if (isMac())
		{
			return "DYLD_LIBRARY_PATH";
		}

		return "LD_LIBRARY_PATH";
	}

	public static boolean isLinux()
	{
		return OS_NAME.toLowerCase().startsWith("linux");
	}

	public static boolean isLinuxX86()
	{
		return isLinux() && isX86();
	}

	public static boolean isLinuxArm()
	{
		return isLinux() && isArm();
	}

	public static boolean isArm()
	{
		return OS_ARCH.startsWith("arm");
	}

	public static boolean isLinuxAarch64()
	{
		return isLinux() && isAarch64();
	}

	public static boolean isAarch64()
	{
		return OS_ARCH.equals("aarch64");
	}

	public static boolean isLinuxPpc64le()
	{
		return isLinux() && isPpc64le();
	}

	public static boolean isLinuxX64()
	{
		return isLinux() && isAmd64();
	}

	public static boolean isWindows()
	{
		return OS_NAME.toLowerCase().startsWith("win");
	}

	public static boolean isWindowsX64()
	{
		return isWindows() && isAmd64();
	}

	public static boolean isWindowsX86()
	{
		return isWindows() && isX86();
	}

	public static boolean isMac()
	{
		return OS_NAME.toLowerCase().startsWith("mac");
	}

	public static boolean isX86()
	{
		// True for "x86" or "i386", but false for "x86_64" because that value contains "64".
		return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
	}

	public static boolean isAmd64()
	{
		return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
	}

	public static boolean isPpc64()
	{
		return OS_ARCH.equals("ppc64");
	}

	public static boolean isPpc64le()
	{
		return OS_ARCH.equals("ppc64le");
	}

	public static boolean isAlpine()
	{
		// Checks the file system on every call; the result is not cached.
		return new File(ALPINE_RELEASE_PATH).isFile();
	}

	private static void initAgentHome()
	{
		// For "jar:file:/opt/a/lib/x.jar!/com/torrenex/agent/base/NativeLibraries.class", agentHome
		// becomes "/opt/a/lib". For "file:/opt/a/classes/com/…/NativeLibraries.class", it becomes
		// "/opt/a/classes".
		String className = NativeLibraries.class.getName();
		// Only the simple name "NativeLibraries.class" is looked up, relative to this class's
		// package, and the full path is kept so it can be cut off the URL afterwards.
		String fileName = className.replace('.', '/') + ".class";
		int pos = fileName.lastIndexOf('/');
		URL url = findResource(fileName.substring(pos + 1));
		if (url == null)
		{
			return;
		}
		String urlStr = url.toString();
		// The extra -1 also drops the separator in front of the package path, leaving for example
		// "jar:file:/opt/a/lib/x.jar!" or "file:/opt/a/classes" before decoding.
		urlStr = decodeUrl(urlStr.substring(0, urlStr.lastIndexOf(fileName) - 1));
		String path;
		if (urlStr.startsWith(URL_JAR_FILE_PREFIX))
		{
			jarMode = true;
			// The last separator sits before the jar file name, so the path keeps only the jar's
			// directory; a backslash is tried when there is no slash.
			pos = urlStr.lastIndexOf('/');
			if (pos == -1)
			{
				pos = urlStr.lastIndexOf('\\');
			}
			if (pos == -1)
			{
				return;
			}
			path = urlStr.substring(URL_JAR_FILE_PREFIX.length(), pos);
		}
		else if (urlStr.startsWith(URL_FILE_PREFIX))
		{
			jarMode = false;
			path = urlStr.substring(URL_FILE_PREFIX.length());
		}
		else
		{
			return;
		}
		agentHome = new File(path);
	}

	private static URL findResource(String fileName)
	{
		try
		{
			return NativeLibraries.class.getResource(fileName);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Decodes %-escaped UTF-8 sequences of up to three bytes
	private static String decodeUrl(String url)
	{
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < url.length())
		{
			char c = url.charAt(pos);
			switch (c)
			{
				case '%':
					try
					{
						c = decodeHexChar(url, pos);
						pos += 3;
						// Example "%C3%A9": lead byte 0xC3 has high nibble 12, so one more escape
						// 0xA9 follows, and ((0xC3 & 0x1f) << 6) | (0xA9 & 0x3f) gives 0xE9, "é".
						// A high nibble of 14 takes two continuation escapes, while nibbles 8 to
						// 11 and 15 throw, so four-byte sequences are rejected.
						if ((c & 0x80) != 0)
						{
							switch (c >> 4)
							{
								case 12:
								case 13:
									char c2 = decodeHexChar(url, pos);
									pos += 3;
									c = (char) (((c & 0x1f) << 6) | (c2 & 0x3f));
									break;
								case 14:
									c2 = decodeHexChar(url, pos);
									pos += 3;
									char c3 = decodeHexChar(url, pos);
									pos += 3;
									c = (char) (((c & 0x0f) << 12) | ((c2 & 0x3f) << 6) | ((c3 & 0x3f) << 0));
									break;
								default:
									throw new IllegalArgumentException();
							}
						}
					}
					catch (NumberFormatException e)
					{
						throw new IllegalArgumentException();
					}
					break;
				default:
					pos++;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static char decodeHexChar(String s, int pos)
	{
		return (char) Integer.parseInt(s.substring(pos + 1, pos + 3), 16);
	}

	public static void setAgentHome(File agentHome)
	{
		NativeLibraries.agentHome = agentHome;
	}

	public static int getPid()
	{
		return ProcessInfo.getPid();
	}

	public static String getLibraryFilePath(String baseName, boolean includeSpecializedMac)
	{
		// For example "/opt/a/lib" + "/" + "linux-x64/libx.so" on Linux x64, or "linux_musl-x64"
		// in the middle on Alpine.
		return getAgentHome() + File.separator + getLibraryPath(baseName, includeSpecializedMac);
	}

	@NotNull
	public static String getLibraryPath(String baseName, boolean includeSpecializedMac)
	{
		return getPlatformName(includeSpecializedMac) + File.separator + getNativeLibraryFileName(baseName);
	}

	@NotNull
	public static String getDefaultLibraryPath()
	{
		return getLibraryPath(AGENT_LIBRARY_BASENAME, true);
	}

	private static File resolveTempDir()
	{
		// Order of preference is the system property, then the environment variable, then
		// java.io.tmpdir; a candidate is taken only if it names an existing directory, and null
		// means none did.
		String jprofilerTmpDir = System.getProperty("jprofiler.tmpdir");
		if (jprofilerTmpDir != null && new File(jprofilerTmpDir).isDirectory())
		{
			return new File(jprofilerTmpDir);
		}
		String jprofilerTmpDirEnv = System.getenv("JPROFILER_TMPDIR");
		if (jprofilerTmpDirEnv != null && new File(jprofilerTmpDirEnv).isDirectory())
		{
			return new File(jprofilerTmpDirEnv);
		}
		String javaIoTmpDir = System.getProperty("java.io.tmpdir");
		if (javaIoTmpDir != null && new File(javaIoTmpDir).isDirectory())
		{
			return new File(javaIoTmpDir);
		}
		return null;
	}

	public static synchronized File getTempDir()
	{
		// Resolution happens once, so a later override, a changed property or a newly created
		// directory has no effect after the first call, and a null or failed result is kept as
		// well.
		if (!tempDirResolved)
		{
			if (tempDirOverride != null)
			{
				// An override is used as given, without checking that it exists and without making
				// it canonical.
				tempDirCache = new File(tempDirOverride);
			}
			else
			{
				try
				{
					File tmpFile = resolveTempDir();
					try
					{
						if (tmpFile != null)
						{
							tempDirCache = tmpFile.getCanonicalFile();
						}
						else
						{
							tempDirCache = null;
						}
					}
					catch (Throwable e)
					{
						// If making the path canonical fails, the directory is still used in its
						// original form.
						tempDirCache = tmpFile;
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			tempDirResolved = true;
		}
		return tempDirCache;
	}

	public static void setTempDirOverride(String dir)
	{
		tempDirOverride = dir;
	}

}
