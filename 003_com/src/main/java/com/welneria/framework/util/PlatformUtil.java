/*
 * Small platform helpers built on install4j's Util: an OS name string, a default JVM folder, a
 * Windows fixed-drive test, a mailto launcher, terminal command lines and CPU architecture tests.
 * The fixed-drive test depends on isI4jLibraryAvailable, which probes the native Windows library
 * once and caches the answer in two static flags guarded by synchronization.
 */
package com.welneria.framework.util;

import com.install4j.api.Util;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PlatformUtil
{

  public static final String OS_ARCH = System.getProperty("os.arch");

  private static boolean i4jChecked = false;
  private static boolean i4jAvailable = false;


  /**
   * The checks run in order and the first match wins; any other platform yields "unknown".
   */
  public static String getOsDescriptor()
  {
    if (Util.isWindows())
    {
      return "windows";
    }
    else if (Util.isLinux())
    {
      return "linux";
    }
    else if (Util.isMacOS())
    {
      return "macos";
    }
    else if (Util.isSolaris())
    {
      return "solaris";
    }
    else if (Util.isHpux())
    {
      return "hpux";
    }
    else if (Util.isAix())
    {
      return "aix";
    }
    else
    {
      return "unknown";
    }
  }


  /**
   * Returns null on platforms other than Windows and macOS, so callers must handle that.
   */
  public static File getJDKRoot()
  {
    if (Util.isWindows())
    {
      return new File(WinFileSystem.getProgramFilesDirectory(), "Java");
    }
    else if (Util.isMacOS())
    {
      return new File("/Library/Java/JavaVirtualMachines");
    }
    else
    {
      return null;
    }
  }


  public static boolean isOnFixedDrive(File folder)
  {
    // When the drive type cannot be queried, the folder is treated as fixed rather than rejected.
    if (!Util.isWindows() || !isI4jLibraryAvailable())
    {
      // not Windows or native library unavailable
      return true;
    }
    String path = folder.getAbsolutePath();
    // UNC paths such as \\server\share and paths shorter than a root like C:\ are not counted as
    // fixed.
    if (path.length() < 3 || path.startsWith("\\"))
    {
      return false;
    }
    String driveRootPath = path.substring(0, 3);
    // drive type 3 is a fixed drive
    return FolderInfo.getDriveType(driveRootPath) == 3;
  }


  public static void sendMail(String to, String subject, String body)
  {
    // The subject and body are percent-encoded as UTF-8, with spaces written as %20.
    String url = "mailto:" + to;
    if (subject != null)
    {
      url += "?subject=" + encodeMailPart(subject);
    }
    if (body != null)
    {
      url += (subject == null) ? "?" : "&";
      url += "body=" + encodeMailPart(body);
    }
    try
    {
      // Spaces left in the unencoded recipient part are escaped before the URL is built. A
      // malformed URL is only printed, and the method returns without reporting it.
      Util.showUrl(new URL(encodeSpaces(url)));
    } catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
  }


  private static String encodeMailPart(String text)
  {
    // URLEncoder writes a space as '+', which a mailto body would show literally, so it is changed
    // to %20.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }


  private static String encodeSpaces(String url)
  {
        StringBuilder buffer = new StringBuilder();
    for (int i = 0, urlLen = url.length(); i < urlLen; i++)
    {
      if (url.charAt(i) == ' ')
      {
        buffer.append("%20");
      }
      else
      {
        buffer.append(url.charAt(i));
      }
    }
    return buffer.toString();
  }


  public static String[] getTerminalExecution(String cmd)
  {
    return getTerminalExecution(new String[] {cmd});
  }


  /**
   * Places the command after a shell prefix that opens a new visible window and keeps it open
   * after exit. For example, {"ls"} becomes {"xterm","-hold","-e","ls"} on non-Windows systems.
   */
  public static String[] getTerminalExecution(String[] executable)
  {
    String[] shellCommand;
    if (Util.isWindows())
    {
      shellCommand = new String[] {"cmd", "/C", "start", "/WAIT", "cmd", "/K"};
    }
    else
    {
      shellCommand = new String[] {"xterm", "-hold", "-e"};
    }

    String[] command = new String[shellCommand.length + executable.length];
    System.arraycopy(shellCommand, 0, command, 0, shellCommand.length);
    System.arraycopy(executable, 0, command, shellCommand.length, executable.length);
    return command;
  }

  public static boolean isX86()
  {
    // Matches values such as "x86" or "i386" and excludes "x86_64", which contains "64".
    return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
  }

  public static boolean isX64()
  {
    return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
  }


  public static synchronized boolean isI4jLibraryAvailable()
  {
    if (!i4jChecked)
    {
      // The flag is set before probing, so a failed probe is never retried. Catching Throwable
      // also covers link errors from a missing native library.
      i4jChecked = true;
      try
      {
        // will throw an exception if not available
        FolderInfo.getWindowsDirectory();
        i4jAvailable = true;
      } catch (Throwable ignored)
      {
      }
    }
    return i4jAvailable;
  }
}
