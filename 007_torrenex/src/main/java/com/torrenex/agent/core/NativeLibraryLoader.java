package com.torrenex.agent.core;

import com.torrenex.agent.base.NativeLibraries;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Loads the platform-specific native profiling agent library (jprofilerti).
 * <p>
 * Tries the directories of a provided native library path list,
 * falling back to {@link System#loadLibrary(String)} and finally to
 * a platform-specific path derived from {@link NativeLibraries}.
 */
public class NativeLibraryLoader
{

    /** Base name of the native library (without platform prefix/suffix). */
    public static final String libraryBaseName = "jprofilerti";

    /**
     * Loads the native profiling agent library.
     * <p>
     * Iterates over the provided native library path list (a path-separator-separated
     * String), attempting to load the platform-appropriate library from each entry.
     * If none succeed, falls back to {@link System#loadLibrary} and then to the
     * agent base directory.
     *
     * @param nativeLibraryPath a path separator-separated list of directories containing the native library
     * @throws UnsatisfiedLinkError if loading from the agent base directory fails as well
     */
    public static void loadNativeLibrary(String nativeLibraryPath)
    {
        String libraryName = NativeLibraries.getNativeLibraryFileName(libraryBaseName);

        // A null path throws NullPointerException here. An empty path, or one made only of
        // separators, has no tokens: the loop is skipped and only the fallbacks are tried.
        StringTokenizer st = new StringTokenizer(nativeLibraryPath, File.pathSeparator);
        if (!st.hasMoreTokens())
        {
            loadFromFallbacks(libraryName);
            return;
        }
        while (st.hasMoreTokens())
        {
            try
            {
                // System.load needs an absolute path, so relative entries are resolved against the
                // working directory.
                String path = st.nextToken() + File.separator + libraryName;
                File f = new File(path);
                path = f.getAbsolutePath();
                System.load(path);
                // The first entry that loads ends the search.
                return;
            }
            catch (UnsatisfiedLinkError ex)
            {
                // The fallbacks are tried only after the last entry has failed.
                if (!st.hasMoreTokens())
                {
                    loadFromFallbacks(libraryName);
                }
            }
        }
    }

    /**
     * Tries {@link System#loadLibrary} and then the agent base directory. Without an install
     * directory, or when the load from it fails, an error is raised to the caller.
     */
    private static void loadFromFallbacks(String libraryName)
    {
        try
        {
            System.loadLibrary(libraryBaseName);
            return;
        }
        catch (UnsatisfiedLinkError ex)
        {
        }
        File agentBaseDir = NativeLibraries.getAgentHome();
        if (agentBaseDir == null)
        {
            throw new UnsatisfiedLinkError("Could not find " + libraryName + " in the native library path.");
        }
        String path = agentBaseDir + File.separator + NativeLibraries.getPlatformName(true) + File.separator + libraryName;
        try
        {
            System.load(new File(path).getAbsolutePath());
        }
        catch (UnsatisfiedLinkError ex)
        {
            throw new UnsatisfiedLinkError("Could not find " + libraryName + " in the native library path.");
        }
    }
}
