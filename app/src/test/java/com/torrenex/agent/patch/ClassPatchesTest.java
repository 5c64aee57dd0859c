package com.torrenex.agent.patch;

import com.torrenex.agent.instrument.ClassPatch;
import com.torrenex.agent.instrument.apachehttp.ApacheHttpPatches;
import com.torrenex.agent.nativeprefix.NativePrefixAdapter;
import com.torrenex.agent.patch.library.AsyncPatches;
import com.torrenex.agent.patch.library.OkHttpPatches;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The class patches as the agent's transformer applies them to classes of the libraries' shapes: each patched method
 * calls its hook in the callee, and verifies; a class of another shape is left as it is. The native wrapper calls the
 * prefixed native between its hooks.
 */
public class ClassPatchesTest implements Opcodes {

    private static final String CALLEE = "com/torrenex/agent/base/callee/PM21Callee";

    /** A class with one method, whose body is written by the given code. */
    private static byte[] target(String name, String method, String desc, int access, Consumer<MethodVisitor> body) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        cw.visitField(ACC_PRIVATE, "eventListener", "Lokhttp3/EventListener;", null, null);
        MethodVisitor mv = cw.visitMethod(access, method, desc, null, null);
        if ((access & ACC_NATIVE) == 0) {
            mv.visitCode();
            if (method.equals("<init>")) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            }
            body.accept(mv);
            mv.visitMaxs(0, 0);
        }
        mv.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /** The patched method's instructions as owner.name of calls and fields, and the types of casts. */
    private static List<String> patch(ClassPatch patch, byte[] bytes, String method) throws Exception {
        String name = new ClassReader(bytes).getClassName();
        byte[] patched = new PatchTransformer(null, patch).transform(ClassPatchesTest.class.getClassLoader(), name, null, null, bytes);
        if (patched == null) {
            return null;
        }
        ClassNode node = new ClassNode();
        new ClassReader(patched).accept(node, 0);
        List<String> insns = new ArrayList<>();
        for (MethodNode m : node.methods) {
            if (m.name.equals(method)) {
                new Analyzer<>(new BasicVerifier()).analyze(name, m);
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode) {
                        insns.add(((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                    } else if (insn instanceof FieldInsnNode) {
                        insns.add(((FieldInsnNode) insn).owner + "." + ((FieldInsnNode) insn).name);
                    } else if (insn instanceof TypeInsnNode) {
                        insns.add(((TypeInsnNode) insn).desc);
                    } else if (insn.getOpcode() == SWAP) {
                        insns.add("swap");
                    }
                }
            }
        }
        return insns;
    }

    private static void supplyAsync(MethodVisitor mv, boolean withExecutor) {
        mv.visitInsn(ACONST_NULL);
        if (withExecutor) {
            mv.visitInsn(ACONST_NULL);
        }
        mv.visitMethodInsn(INVOKESTATIC, "java/util/concurrent/CompletableFuture", "supplyAsync", withExecutor
                ? "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                : "(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;", false);
    }

    private static void submit(MethodVisitor mv, int count) {
        for (int i = 0; i < count; i++) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ACONST_NULL);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/concurrent/ExecutorService", "submit",
                    "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", true);
        }
        mv.visitInsn(ARETURN);
    }

    private static void release(MethodVisitor mv, boolean callEnd) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, "okhttp3/internal/connection/StreamAllocation", "eventListener", "Lokhttp3/EventListener;");
        mv.visitInsn(ACONST_NULL);
        mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/EventListener", "connectionReleased", "(Lokhttp3/Call;Lokhttp3/Connection;)V", false);
        if (callEnd) {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ACONST_NULL);
            mv.visitMethodInsn(INVOKEVIRTUAL, "okhttp3/EventListener", "callEnd", "(Lokhttp3/Call;)V", false);
        }
        mv.visitInsn(RETURN);
    }

    @Test
    void patchedMethodsCallTheirHooks() throws Exception {
        byte[] invoker = target("org/glassfish/jersey/client/JerseyCompletionStageRxInvoker", "get", "()Ljava/util/concurrent/CompletionStage;",
                ACC_PUBLIC, mv -> {
                    supplyAsync(mv, false);
                    mv.visitInsn(POP);
                    supplyAsync(mv, true);
                    mv.visitInsn(ARETURN);
                });
        assertEquals(List.of(CALLEE + ".__ejt_i_patch_jaxSupplyAsync", "java/util/function/Supplier", "java/util/concurrent/CompletableFuture.supplyAsync",
                "swap", CALLEE + ".__ejt_i_patch_jaxSupplyAsync", "java/util/function/Supplier", "swap", "java/util/concurrent/CompletableFuture.supplyAsync"),
                patch(AsyncPatches.completionStagePatch(), invoker, "get"));

        byte[] invocation = target("org/jboss/resteasy/client/jaxrs/internal/ClientInvocation", "submit", "()Ljava/util/concurrent/Future;", ACC_PUBLIC,
                mv -> submit(mv, 1));
        assertEquals(List.of(CALLEE + ".__ejt_i_patch_jaxSubmit", "java/util/concurrent/ExecutorService.submit"),
                patch(AsyncPatches.executorSubmitPatch(), invocation, "submit"));

        byte[] allocation = target("okhttp3/internal/connection/StreamAllocation", "release", "()V", ACC_PUBLIC, mv -> release(mv, false));
        assertEquals(List.of("okhttp3/internal/connection/StreamAllocation.eventListener", "okhttp3/EventListener.connectionReleased",
                "okhttp3/internal/connection/StreamAllocation.eventListener", CALLEE + ".__ejt_i_patch_okStreamAllocRelease"),
                patch(OkHttpPatches.streamAllocationPatch(), allocation, "release"));

        byte[] call = target("okhttp3/internal/connection/RealCall", "<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", ACC_PUBLIC, mv -> {
            mv.visitInsn(ACONST_NULL);
            mv.visitInsn(ACONST_NULL);
            mv.visitMethodInsn(INVOKEINTERFACE, "okhttp3/EventListener$Factory", "create", "(Lokhttp3/Call;)Lokhttp3/EventListener;", true);
            mv.visitInsn(POP);
            mv.visitInsn(RETURN);
        });
        assertEquals(List.of("java/lang/Object.<init>", "okhttp3/EventListener$Factory.create", "com/torrenex/agent/base/util/InstrumentedLibrary.OKHTTP",
                "swap", CALLEE + ".__ejt_i_patch_okInit", "okhttp3/EventListener"), patch(OkHttpPatches.realCallPatch(), call, "<init>"));

        byte[] async = target("org/apache/http/client/fluent/Async", "execute", "(Lorg/apache/http/client/fluent/Request;"
                + "Lorg/apache/http/client/ResponseHandler;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", ACC_PUBLIC, mv -> {
                    mv.visitInsn(ACONST_NULL);
                    mv.visitInsn(ACONST_NULL);
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/util/concurrent/Executor", "execute", "(Ljava/lang/Runnable;)V", true);
                    mv.visitInsn(ACONST_NULL);
                    mv.visitInsn(ARETURN);
                });
        assertEquals(List.of("com/torrenex/agent/base/callee/PM22Callee.__ejt_i_patch_fluent", "java/util/concurrent/Executor.execute"),
                patch(ApacheHttpPatches.fluentAsyncPatch(), async, "execute"));
    }

    @Test
    void classesOfAnotherShapeStayAsTheyAre() throws Exception {
        // two submit calls, and a release that ends the call itself
        byte[] invocation = target("org/jboss/resteasy/client/jaxrs/internal/ClientInvocation", "submit", "()Ljava/util/concurrent/Future;", ACC_PUBLIC,
                mv -> submit(mv, 2));
        assertEquals(List.of("java/util/concurrent/ExecutorService.submit", "java/util/concurrent/ExecutorService.submit"),
                patch(AsyncPatches.executorSubmitPatch(), invocation, "submit"));
        byte[] allocation = target("okhttp3/internal/connection/StreamAllocation", "release", "()V", ACC_PUBLIC, mv -> release(mv, true));
        assertNull(patch(OkHttpPatches.streamAllocationPatch(), allocation, "release"));
        // a class of the boot loader, which does not see the agent's callees
        allocation = target("okhttp3/internal/connection/StreamAllocation", "release", "()V", ACC_PUBLIC, mv -> release(mv, false));
        assertNull(new PatchTransformer(null, OkHttpPatches.streamAllocationPatch()).transform(null, "okhttp3/internal/connection/StreamAllocation",
                null, null, allocation));
    }

    public static int entered;
    public static int exited;

    @Test
    void nativeMethodIsWrappedUnderThePrefix() throws Exception {
        byte[] bytes = target("NativeOwner", "twice", "(I)I", ACC_PUBLIC | ACC_STATIC | ACC_NATIVE, null);
        String recorder = ClassPatchesTest.class.getName().replace('.', '/');
        NativePrefixAdapter.MethodHooks hooks = new NativePrefixAdapter.MethodHooks() {
            @Override
            protected void onMethodStart(GeneratorAdapter ga) {
                count(ga, "entered");
            }

            @Override
            protected void onMethodEnd(GeneratorAdapter ga) {
                count(ga, "exited");
            }

            private void count(GeneratorAdapter ga, String field) {
                ga.visitFieldInsn(GETSTATIC, recorder, field, "I");
                ga.visitInsn(ICONST_1);
                ga.visitInsn(IADD);
                ga.visitFieldInsn(PUTSTATIC, recorder, field, "I");
            }

            @Override
            protected boolean isEnabled() {
                return true;
            }
        };
        ClassReader cr = new ClassReader(bytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        cr.accept(new NativePrefixAdapter(cw, true) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return name.equals("twice") ? wrapMethod(access, name, descriptor, signature, exceptions, hooks)
                        : super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, ClassReader.EXPAND_FRAMES);
        byte[] patched = cw.toByteArray();

        Class<?> owner = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("NativeOwner", patched, 0, patched.length);
            }
        }.define();
        assertTrue(java.lang.reflect.Modifier.isNative(owner.getDeclaredMethod("__ejt_nmp_twice", int.class).getModifiers()));
        assertEquals(0, owner.getDeclaredMethod("twice", int.class).getModifiers() & ACC_NATIVE);
        entered = exited = 0;
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> owner.getMethod("twice", int.class).invoke(null, 2));
        // no library binds the prefixed native here: its link error leaves through the wrapper's handler
        assertTrue(e.getCause() instanceof UnsatisfiedLinkError && e.getCause().getMessage().contains("__ejt_nmp_twice"), e.getCause().toString());
        assertEquals(1, entered);
        assertEquals(1, exited);
    }
}
