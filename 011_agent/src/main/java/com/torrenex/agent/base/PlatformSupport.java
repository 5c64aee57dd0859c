/*
 * Picks one RuntimeSupport implementation at class initialization, based on the running Java major
 * version, and hands that same instance out through getPlatformHelper.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.JavaVersion;

public class PlatformSupport {

    private static final RuntimeSupport platformHelper;

    public static RuntimeSupport getPlatformHelper() {
        return platformHelper;
    }

    static {
        RuntimeSupport ph;
        try {
            int major = JavaVersion.majorVersion;
            // Version 8 is checked first, then the ranges from newest to oldest: 24 and up, 21 to
            // 23, and 11 to 20. Everything else falls to the last branch; for example, 17 selects
            // StackWalkingInspector.
            if (major == 8) {
                ph = new RuntimeSupport();
            } else if (major >= 24) {
                ph = (RuntimeSupport) Class.forName("com.torrenex.agent.base.ContinuationThreadSupport").newInstance();
            } else if (major >= 21) {
                ph = (RuntimeSupport) Class.forName("com.torrenex.agent.base.VirtualThreadSupport").newInstance();
            } else if (major >= 11) {
                ph = (RuntimeSupport) Class.forName("com.torrenex.agent.base.StackWalkingInspector").newInstance();
            } else {
                ph = (RuntimeSupport) Class.forName("com.torrenex.agent.base.ReflectionAccessor").newInstance();
            }
        } catch (Throwable e) {
            ph = new RuntimeSupport();
        }
        platformHelper = ph;
    }
}
