package com.torrenex.agent.patch;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.instrument.apachehttp.ApacheHttpPatches;
import com.torrenex.agent.patch.library.AsyncPatches;
import com.torrenex.agent.patch.library.OkHttpPatches;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

/**
 * Applies the class patches to their target classes as these load, in the place of the native library's
 * transformer.
 */
public class PatchTransformer implements ClassFileTransformer {

    private final Map<String, List<ClassPatch>> patches = new HashMap<>();

    private final ClassResolver classInfo;

    public PatchTransformer(final ClassResolver classInfo, final ClassPatch... classPatches) {
        this.classInfo = classInfo;
        for (final ClassPatch patch : classPatches) {
            for (final String target : patch.getTargetClasses()) {
                patches.computeIfAbsent(target, k -> new ArrayList<>()).add(patch);
            }
        }
    }

    /**
     * The patches call the callees of the HTTP client probes, which ProbeGenerator writes; without them a patched
     * class would fail on its first hook call, so nothing is installed.
     */
    public static PatchTransformer install(final Instrumentation instrumentation, final ClassResolver classInfo) {
        for (final String callee : new String[] { "PM21Callee", "PM22Callee", "PM23Callee" }) {
            if (PatchTransformer.class.getResource("/com/torrenex/agent/base/callee/" + callee + ".class") == null) {
                return null;
            }
        }
        final PatchTransformer transformer = new PatchTransformer(classInfo, AsyncPatches.completionStagePatch(),
                AsyncPatches.executorSubmitPatch(), OkHttpPatches.streamAllocationPatch(), OkHttpPatches.realCallPatch(),
                OkHttpPatches.urlConnectionPatch(), ApacheHttpPatches.fluentAsyncPatch(), ApacheHttpPatches.hc5FluentAsyncPatch(),
                ApacheHttpPatches.executeInternalPatch(), ApacheHttpPatches.minimalClientStartPatch());
        instrumentation.addTransformer(transformer);
        return transformer;
    }

    /**
     * Each patch of the class rewrites what the one before it wrote; a patch that fails leaves that state as
     * it is.
     */
    @Override
    public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
            final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
        final List<ClassPatch> classPatches = patches.get(className);
        // A class of the boot loader does not see the callees unless the agent is on the boot class path.
        if (classPatches == null || loader == null && PatchTransformer.class.getClassLoader() != null) {
            return null;
        }
        byte[] bytes = classfileBuffer;
        for (final ClassPatch patch : classPatches) {
            try {
                final ClassReader cr = new ClassReader(bytes);
                final ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
                final ClassVisitor cv = patch.createVisitor(className, cr, cw, classInfo);
                if (cv != null) {
                    // The adapters of the native wrapper take expanded frames.
                    cr.accept(cv, ClassReader.EXPAND_FRAMES);
                    bytes = cw.toByteArray();
                }
            } catch (RuntimeException e) {
                AgentLog.error(e);
            }
        }
        return bytes == classfileBuffer ? null : bytes;
    }
}
