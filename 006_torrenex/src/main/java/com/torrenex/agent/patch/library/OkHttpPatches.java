/*
 * Builds class patches for OkHttp and for the JDK's HttpURLConnection that add calls into
 * PM21Callee. streamAllocationPatch scans StreamAllocation.release() first and, only when the
 * expected call pattern is found, passes the eventListener field to the callee after the
 * connectionReleased call. realCallPatch sends the EventListener that a RealCall constructor
 * obtains from its factory through the callee, together with a library marker. urlConnectionPatch
 * wraps getInputStream0 or getInputStream, whichever the class declares, with a probe whose exit
 * hooks take effect only once a streaming() call has been seen in the method's instructions.
 */
package com.torrenex.agent.patch.library;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.instrument.advice.ProbeAdviceAdapter;
import com.torrenex.agent.instrument.rule.MethodRule;
import com.torrenex.agent.nativeprefix.NativePrefixAdapter;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.patch.library.PatchHelper.CallSiteVisitor;
import com.torrenex.agent.patch.library.PatchHelper.MethodMatchVisitor;
import com.torrenex.agent.patch.library.PatchHelper.MethodScanVisitor;
import com.torrenex.agent.util.BytecodeHook;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OkHttpPatches {

    /**
     * Owner of every static callee method these patches reference, including the callee class set
     * on the URL connection hook.
     */
    static final String CALLEE_CLASS = "com/torrenex/agent/base/callee/PM21Callee";

    private static final String EVENT_LISTENER_CLASS = "okhttp3/EventListener";

    @NotNull
    public static ClassPatch streamAllocationPatch() {
        return new ClassPatch() {

            private static final String STREAM_ALLOCATION_CLASS = "okhttp3/internal/connection/StreamAllocation";

            private static final String EVENT_LISTENER_DESC = "Lokhttp3/EventListener;";

            private static final String EVENT_LISTENER_FIELD = "eventListener";

            @Override
            public String[] getTargetClasses() {
                return new String[] { STREAM_ALLOCATION_CLASS };
            }

            @Override
            public ClassVisitor createVisitor(final String className, final ClassReader cr, final ClassWriter cw, final ClassResolver classInfo) {
                // 182 is INVOKEVIRTUAL; connectionReleased returns void, so afterCall starts with
                // nothing extra on the stack.
                final InvokeRef connectionReleased = new InvokeRef(182, EVENT_LISTENER_CLASS, "connectionReleased",
                        "(Lokhttp3/Call;Lokhttp3/Connection;)V");
                final MethodRef release = new MethodRef("release", "()V", false);
                // Scans the unmodified release() body before any rewriting; the result is checked
                // for null below.
                final List<InvokeRef> scanResult = PatchHelper.collectInvocations(cr, release);
                // Patches only if release() does not already call callEnd and calls
                // connectionReleased exactly once; otherwise createVisitor returns null for this
                // class.
                if (scanResult != null && !scanResult.contains(new InvokeRef(182, EVENT_LISTENER_CLASS, "callEnd",
                        "(Lokhttp3/Call;)V")) && Collections.frequency(scanResult, connectionReleased) == 1) {
                    return new MethodScanVisitor(cw) {

                        @Override
                        public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                                final String[] exceptions) {
                            final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);

                            // Requires both the release() signature and an eventListener field of
                            // type EventListener, because afterCall reads that field.
                            if (release.matches(name, descriptor, access)
                                    && hasField(EVENT_LISTENER_FIELD, EVENT_LISTENER_DESC, false)) {
                                Log.log(LogCategory2.INSTRUMENTATION, 5, true,
                                        "patching %s %s\n", name, descriptor);
                                return new CallSiteVisitor(mv, true, connectionReleased) {

                                    @Override
                                    protected void afterCall(final InvokeRef mi, final boolean leavesValueOnStack) {
                                        // ALOAD 0 (25) and then GETFIELD (180) push
                                        // this.eventListener as the callee's only argument; the
                                        // void callee leaves the stack as it found it.
                                        adapter.visitVarInsn(25, 0);
                                        adapter.visitFieldInsn(180, STREAM_ALLOCATION_CLASS,
                                                EVENT_LISTENER_FIELD,
                                                EVENT_LISTENER_DESC);
                                        adapter.visitMethodInsn(184, CALLEE_CLASS,
                                                "__ejt_i_patch_okStreamAllocRelease", "(Ljava/lang/Object;)V", false);
                                    }

                                };
                            }

                            return mv;
                        }

                    };
                }

                return null;
            }

        };
    }

    @NotNull
    public static ClassPatch realCallPatch() {
        return new ClassPatch() {

            @Override
            public String[] getTargetClasses() {
                return new String[] { "okhttp3/internal/connection/RealCall" };
            }

            @Override
            public ClassVisitor createVisitor(final String className, final ClassReader cr, final ClassWriter cw, final ClassResolver classInfo) {
                // Only the three-argument constructor (client, request, boolean) is matched.
                return new MethodMatchVisitor(cw,
                        new MethodRef("<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", false)) {

                    @Override
                    protected MethodVisitor wrapMatchingMethod(final MethodVisitor mv, final MethodRef methodRef) {
                        return new CallSiteVisitor(mv, true,
                                new InvokeRef(185, "okhttp3/EventListener$Factory", "create",
                                        "(Lokhttp3/Call;)Lokhttp3/EventListener;")) {

                            @Override
                            protected void afterCall(final InvokeRef mi, final boolean leavesValueOnStack) {
                                // On entry the EventListener returned by create is on top of the
                                // stack. pushLibrary adds the library marker, and SWAP puts the
                                // marker below the listener so they become the callee's first and
                                // second arguments. The callee returns one Object, and CHECKCAST
                                // (192) restores the EventListener type so the constructor's
                                // following code still verifies.
                                PatchHelper.pushLibrary(adapter, InstrumentedLibrary.OKHTTP);
                                adapter.visitInsn(95); // swap
                                adapter.visitMethodInsn(184, CALLEE_CLASS, "__ejt_i_patch_okInit",
                                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                                        false);
                                adapter.visitTypeInsn(192, EVENT_LISTENER_CLASS);
                            }
                        };
                    }

                };
            }

        };
    }

    @NotNull
    public static ClassPatch urlConnectionPatch() {
        return new ClassPatch() {

            private static final String INPUT_STREAM_DESC = "()Ljava/io/InputStream;";

            @Override
            public String[] getTargetClasses() {
                return new String[] { "sun/net/www/protocol/http/HttpURLConnection" };
            }

            @Override
            public ClassVisitor createVisitor(final String className, final ClassReader cr, final ClassWriter cw, final ClassResolver classInfo) {
                // A scan pass with no downstream visitor, used only to learn which methods the
                // class declares.
                final MethodScanVisitor msv = new MethodScanVisitor(null);
                // skip code, debug info and frames
                cr.accept(msv, 7);
                final MethodRef getInputStream0 = new MethodRef("getInputStream0", INPUT_STREAM_DESC, false);
                final MethodRef getInputStream = new MethodRef("getInputStream", INPUT_STREAM_DESC, false);
                // When getInputStream0 exists it is the method wrapped; otherwise getInputStream
                // is.
                final boolean useGetInputStream0 = msv.hasMethod(getInputStream0);

                final Type ownerType = Type.getObjectType("sun/net/www/protocol/http/HttpURLConnection");
                // Hook definition bound to the urlGetInputStream name and the callee class set
                // below, then wrapped in a MethodRule as the probe's only rule.
                final BytecodeHook idef = new BytecodeHook("", INPUT_STREAM_DESC,
                        1168231171328L).withMethod("urlGetInputStream");

                idef.setCalleeClass(CALLEE_CLASS);
                final MethodRule matcher = new MethodRule(idef);

                // prefixNatives is false, so wrapMethod adds advice to non-native methods and
                // passes native ones through unchanged.
                return new NativePrefixAdapter(cw, false) {

                    @Override
                    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                            final String[] exceptions) {
                        // && binds tighter than ||, so only the method chosen by
                        // useGetInputStream0 can match.
                        if (useGetInputStream0 && getInputStream0.matches(name, descriptor, access)
                                || !useGetInputStream0 && getInputStream.matches(name, descriptor, access)) {

                            Log.log(LogCategory2.INSTRUMENTATION, 5, true,
                                    "wrapping %s %s\n", name, descriptor);

                            ProbeAdviceAdapter mi = new ProbeAdviceAdapter(access, name, descriptor,
                                    Collections.singletonList(matcher),
                                    className, ownerType, classInfo) {

                                // Set during visiting, not at run time: it becomes true once the
                                // visitor passes a streaming() invocation in the bytecode, so
                                // return points earlier in code order get no exit hook.
                                boolean streaming;

                                @Override
                                protected void onInsn(final GeneratorAdapter mg, final int insn) {
                                    if (streaming) {
                                        super.onInsn(mg, insn);
                                    }
                                }

                                @Override
                                protected void onMethodEnd(final GeneratorAdapter mg) {
                                    // The handler is emitted in visitMaxs after every instruction,
                                    // so it gets onMethodEnd whenever streaming() appears anywhere
                                    // in the body.
                                    if (streaming) {
                                        super.onMethodEnd(mg);
                                    }
                                }

                                @Override
                                protected void onMethodInsn(final int opcode, final String owner, final String name, final String desc,
                                        final boolean itf) {
                                    // Matches INVOKEVIRTUAL (182) of
                                    // HttpURLConnection.streaming()Z. onMethodStart is not
                                    // overridden, so the entry hook runs regardless of this flag.
                                    if (PatchHelper.matchesInvocation(182, "sun/net/www/protocol/http/HttpURLConnection", "streaming", "()Z",
                                            opcode, owner, name, desc)) {
                                        streaming = true;
                                    }
                                }

                            };

                            // mi serves only as the hooks: NativeWrapperAdvice forwards each
                            // method call, return and the handler to the overrides above.
                            return wrapMethod(access, name, descriptor, signature, exceptions, mi);
                        }
                        return super.visitMethod(access, name, descriptor, signature, exceptions);
                    }

                };
            }

        };
    }

}
