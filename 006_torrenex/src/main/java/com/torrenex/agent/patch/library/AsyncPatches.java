/*
 * Builds class patches for JAX-RS client libraries that pass the tasks they hand to
 * CompletableFuture.supplyAsync and ExecutorService.submit through static methods on PM21Callee,
 * putting the returned object in the task argument's place. completionStagePatch applies the
 * supplyAsync rewrite to every method returning CompletionStage in three client invoker classes.
 * executorSubmitPatch targets one RESTEasy class: it first scans the class reader for the calls
 * made inside a fixed list of methods. It then gives executorSubmit the supplyAsync rewrite and
 * gives the other listed methods a submit(Callable) rewrite when the scan permits. Both rewrites
 * are CallSiteVisitor subclasses whose beforeCall replaces the task value on the operand stack.
 */
package com.torrenex.agent.patch.library;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import com.torrenex.agent.core.util.logging.LogCategory2;
import com.torrenex.agent.instrument.ClassResolver;
import com.torrenex.agent.log.Log;
import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.patch.library.PatchHelper.CallSiteVisitor;
import com.torrenex.agent.patch.library.PatchHelper.MethodMatchVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncPatches {

    private static final String COMPLETABLE_FUTURE_CLASS = "java/util/concurrent/CompletableFuture";

    private static final String SUPPLY_ASYNC_NAME = "supplyAsync";

    /**
     * Descriptors of the two static supplyAsync overloads: Supplier only, and Supplier plus
     * Executor.
     */
    private static final String SUPPLY_ASYNC_DESC = "(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;";

    private static final String SUPPLY_ASYNC_EXECUTOR_DESC = "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;";

    public static ClassPatch completionStagePatch() {
        return new ClassPatch() {

            @Override
            public String[] getTargetClasses() {
                return new String[] { "org/glassfish/jersey/client/JerseyCompletionStageRxInvoker",
                        "org/jboss/resteasy/client/jaxrs/internal/CompletionStageRxInvokerImpl",
                        "org/apache/cxf/jaxrs/client/CompletionStageRxInvokerImpl" };
            }

            @Override
            public ClassVisitor createVisitor(final String className, final ClassReader cr, final ClassWriter cw, final ClassResolver classInfo) {
                return new ClassVisitor(589824, cw) {

                    @Override
                    public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                            final String[] exceptions) {
                        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                        // The match is on the return type alone, so any method name and parameter
                        // list qualifies.
                        if (descriptor.endsWith(")Ljava/util/concurrent/CompletionStage;")) {
                            Log.log(LogCategory2.INSTRUMENTATION, 5, true,
                                    "patching %s %s\n", name, descriptor);
                            mv = wrapSupplyAsync(mv);
                        }
                        return mv;
                    }

                };
            }

        };
    }

    public static ClassPatch executorSubmitPatch() {
        return new ClassPatch() {

            private static final String EXECUTOR_SERVICE_CLASS = "java/util/concurrent/ExecutorService";

            private static final String SUBMIT_NAME = "submit";

            private static final String SUBMIT_CALLABLE_DESC = "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;";

            @Override
            public String[] getTargetClasses() {
                return new String[] { "org/jboss/resteasy/client/jaxrs/internal/ClientInvocation" };
            }

            @Override
            public ClassVisitor createVisitor(final String className, final ClassReader cr, final ClassWriter cw, final ClassResolver classInfo) {
                // The single executorSubmit signature that takes the supplyAsync path instead of
                // the submit path.
                final MethodRef executorSubmit = new MethodRef("executorSubmit",
                        "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/engines/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/CompletableFuture;",
                        false);
                // Candidate methods by name and descriptor; both the scan and the match visitor
                // below use this list.
                final MethodRef[] methodsWithIncompleteSubmit = new MethodRef[] {
                        new MethodRef("executorSubmit",
                                "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/engines/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/CompletableFuture;",
                                false),
                        new MethodRef("executorSubmit",
                                "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/Future;",
                                false),
                        new MethodRef("executorSubmit",
                                "(Ljava/util/concurrent/ExecutorService;Ljavax/ws/rs/client/InvocationCallback;Lorg/jboss/resteasy/client/jaxrs/engines/AsyncClientHttpEngine$ResultExtractor;)Ljava/util/concurrent/Future;",
                                false),
                        new MethodRef(SUBMIT_NAME, "()Ljava/util/concurrent/Future;", false),
                        new MethodRef(SUBMIT_NAME, "(Ljava/lang/Class;)Ljava/util/concurrent/Future;", false),
                        new MethodRef(SUBMIT_NAME, "(Ljavax/ws/rs/core/GenericType;)Ljava/util/concurrent/Future;", false),
                        new MethodRef(SUBMIT_NAME, "(Ljavax/ws/rs/client/InvocationCallback;)Ljava/util/concurrent/Future;", false),
                        executorSubmit };
                // Scans the unmodified class before rewriting and maps each listed method to the
                // invocations it contains; wrapMatchingMethod reads the result later.
                final Map<MethodRef, List<InvokeRef>> scanResult = PatchHelper.collectInvocationsByMethod(cr,
                        new HashSet<>(Arrays.asList(methodsWithIncompleteSubmit)));

                // 185 is INVOKEINTERFACE; submit(Callable) is the only submit overload rewritten.
                final InvokeRef submitCall = new InvokeRef(185, EXECUTOR_SERVICE_CLASS, SUBMIT_NAME,
                        SUBMIT_CALLABLE_DESC);

                return new MethodMatchVisitor(cw, methodsWithIncompleteSubmit) {

                    @Nullable
                    @Override
                    protected MethodVisitor wrapMatchingMethod(final MethodVisitor mv, final MethodRef methodRef) {
                        Log.log(LogCategory2.INSTRUMENTATION, 5, false,
                                "patching %s\n", methodRef);

                        // equals against executorSubmit decides the rewrite: that one signature
                        // gets supplyAsync wrapping, and every other matched method is considered
                        // for the submit rewrite.
                        if (methodRef.equals(executorSubmit)) {
                            return wrapSupplyAsync(mv);
                        } else {
                            final List<InvokeRef> invokeRefs = scanResult.get(methodRef);
                            // Requires exactly one submit(Callable) call in the method. With none,
                            // several, or no scan entry (null), this returns null instead of a
                            // call-site visitor.
                            if (invokeRefs != null && Collections.frequency(invokeRefs, submitCall) == 1) {
                                return new CallSiteVisitor(mv, true, submitCall) {

                                    @Override
                                    protected void beforeCall(final InvokeRef mi, final boolean leavesValueOnStack) {
                                        // Takes the Callable argument from the top of the stack
                                        // and puts the Callable the callee returns in its place.
                                        // No cast is needed because the descriptor already returns
                                        // Callable.
                                        adapter.visitMethodInsn(184, "com/torrenex/agent/base/callee/PM21Callee", "__ejt_i_patch_jaxSubmit",
                                                "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Callable;", false);
                                    }

                                };
                            } else {
                                return null;
                            }
                        }
                    }

                };
            }

        };
    }

    @NotNull
    private static MethodVisitor wrapSupplyAsync(final MethodVisitor mv) {
        final InvokeRef supplyAsync = new InvokeRef(184, COMPLETABLE_FUTURE_CLASS, SUPPLY_ASYNC_NAME, SUPPLY_ASYNC_DESC);
        final InvokeRef supplyAsyncWithExecutor = new InvokeRef(184, COMPLETABLE_FUTURE_CLASS, SUPPLY_ASYNC_NAME,
                SUPPLY_ASYNC_EXECUTOR_DESC);
        return new CallSiteVisitor(mv, true, supplyAsync, supplyAsyncWithExecutor) {

            @Override
            protected void beforeCall(final InvokeRef mi, final boolean leavesValueOnStack) {
                // The callee takes and returns Object, so CHECKCAST (192) back to Supplier is
                // required before the value can serve as supplyAsync's argument.
                if (mi.equals(supplyAsync)) {
                    adapter.visitMethodInsn(184, "com/torrenex/agent/base/callee/PM21Callee", "__ejt_i_patch_jaxSupplyAsync",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                    adapter.visitTypeInsn(192, "java/util/function/Supplier");
                } else {
                    // the supplier sits below the executor on the stack
                    adapter.visitInsn(95);
                    adapter.visitMethodInsn(184, "com/torrenex/agent/base/callee/PM21Callee", "__ejt_i_patch_jaxSupplyAsync",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                    adapter.visitTypeInsn(192, "java/util/function/Supplier");
                    // Stack trace: [supplier, executor] becomes [executor, supplier] after SWAP
                    // (95), [executor, Object] after the callee, [executor, Supplier] after the
                    // cast, and [Supplier, executor] after this second SWAP, restoring the
                    // argument order.
                    adapter.visitInsn(95);
                }
            }
        };
    }
}
