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
        // separators, has no tokens: the loop never runs, no fallback is tried, and the method
        // returns without loading anything.
        StringTokenizer st = new StringTokenizer(nativeLibraryPath, File.pathSeparator);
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
                    try
                    {
                        System.loadLibrary(libraryBaseName);
                    }
                    catch (UnsatisfiedLinkError ex2)
                    {
                        try
                        {
                            File agentBaseDir = NativeLibraries.getAgentHome();
                            // Without an install directory the method returns normally, and the
                            // earlier errors are dropped.
                            if (agentBaseDir != null)
                            {
                                String path = agentBaseDir + File.separator + NativeLibraries.getPlatformName(true) + File.separator + libraryName;
                                File f = new File(path);
                                path = f.getAbsolutePath();
                                System.load(path);
                                return;
                            }
                        }
                        catch (UnsatisfiedLinkError ex2b)
                        {
                            // Only a failed load from the install directory raises an error to the
                            // caller.
                            throw new UnsatisfiedLinkError("Could not find " + libraryName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}
