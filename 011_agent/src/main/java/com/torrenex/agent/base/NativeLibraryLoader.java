package com.torrenex.agent.base;

import java.io.File;
import java.util.StringTokenizer;

public class NativeLibraryLoader {
    /**
     * Loads the jprofilerti library from the first entry of the path list that has it.
     * If the last entry fails, tries the library path and then the agent home.
     */
    public static void loadNativeLibrary(String paths) {
        final String fileName = NativeLibraries.getNativeLibraryFileName("jprofilerti");

        // Entries are tried in order, and the first successful load ends the loop.
        StringTokenizer tokenizer = new StringTokenizer(paths, File.pathSeparator);

        while (tokenizer.hasMoreTokens()) {
            try {
                String path = tokenizer.nextToken() + File.separator + fileName;

                System.load(new File(path).getAbsolutePath());
                break;
            } catch (UnsatisfiedLinkError ex) {
                // look for next occurrence
                if (!tokenizer.hasMoreTokens()) {
                    try {
                        System.loadLibrary("jprofilerti");
                    } catch (UnsatisfiedLinkError ex2) {
                        try {
                            File agentHome = NativeLibraries.getAgentHome();
                            // Without an agent home, the error is raised to the caller.
                            if (agentHome != null) {
                                String agentHomeNative = agentHome + File.separator + NativeLibraries.getPlatformName(true) + File.separator + fileName;
                                System.load(new File(agentHomeNative).getAbsolutePath());
                            } else {
                                throw new UnsatisfiedLinkError("Could not find " + fileName + " in the native library path.");
                            }
                        } catch (UnsatisfiedLinkError ex3) {
                            // Only the agent home failure is reported; earlier link errors are
                            // dropped.
                            throw new UnsatisfiedLinkError("Could not find " + fileName + " in the native library path.");
                        }
                    }
                }
            }
        }
    }
}
