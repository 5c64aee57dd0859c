package com.torrenex.agent.patch.library;

import com.torrenex.agent.base.util.InstrumentedLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * What the class patches share: scans of a class before it is patched, and visitors that patch chosen
 * methods at chosen call sites.
 */
public class PatchHelper {

    /**
     * The invocations in the body of method, in their order; null when the class has no such method.
     */
    public static List<InvokeRef> collectInvocations(final ClassReader cr, final MethodRef method) {
        return collectInvocationsByMethod(cr, Collections.singleton(method)).get(method);
    }

    /**
     * The invocations in the body of each of the methods that the class has.
     */
    public static Map<MethodRef, List<InvokeRef>> collectInvocationsByMethod(final ClassReader cr, final Set<MethodRef> methods) {
        final Map<MethodRef, List<InvokeRef>> result = new HashMap<>();
        cr.accept(new ClassVisitor(Opcodes.ASM9) {

            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                    final String[] exceptions) {
                for (final MethodRef method : methods) {
                    if (method.matches(name, descriptor, access)) {
                        final List<InvokeRef> invocations = new ArrayList<>();
                        result.put(method, invocations);
                        return new MethodVisitor(Opcodes.ASM9) {

                            @Override
                            public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
                                    final boolean itf) {
                                invocations.add(new InvokeRef(opcode & ~0x100, owner, name, descriptor));
                            }
                        };
                    }
                }
                return null;
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return result;
    }

    public static boolean matchesInvocation(final int opcode, final String owner, final String name, final String desc, final int opcode2,
            final String owner2, final String name2, final String desc2) {
        return opcode == opcode2 && owner.equals(owner2) && name.equals(name2) && desc.equals(desc2);
    }

    /**
     * Pushes the library whose accessor the hook takes.
     */
    public static void pushLibrary(final MethodVisitor mv, final InstrumentedLibrary library) {
        final String type = Type.getInternalName(InstrumentedLibrary.class);
        mv.visitFieldInsn(Opcodes.GETSTATIC, type, library.name(), "L" + type + ";");
    }

    /**
     * Records the fields and methods that the class declares as it passes them on.
     */
    public static class MethodScanVisitor extends ClassVisitor {

        private final Set<MethodRef> fields = new HashSet<>();

        private final Set<MethodRef> methods = new HashSet<>();

        public MethodScanVisitor(final ClassVisitor cv) {
            super(Opcodes.ASM9, cv);
        }

        @Override
        public FieldVisitor visitField(final int access, final String name, final String descriptor, final String signature,
                final Object value) {
            fields.add(new MethodRef(name, descriptor, (access & Opcodes.ACC_STATIC) != 0));
            return super.visitField(access, name, descriptor, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                final String[] exceptions) {
            methods.add(new MethodRef(name, descriptor, (access & Opcodes.ACC_STATIC) != 0));
            return super.visitMethod(access, name, descriptor, signature, exceptions);
        }

        /**
         * Fields come before the methods in a class file, so while a method is visited all fields are known.
         */
        public boolean hasField(final String name, final String desc, final boolean isStatic) {
            return fields.contains(new MethodRef(name, desc, isStatic));
        }

        public boolean hasMethod(final MethodRef method) {
            return methods.contains(method);
        }
    }

    /**
     * Hands each of the given methods to wrapMatchingMethod; the others pass unchanged.
     */
    public abstract static class MethodMatchVisitor extends MethodScanVisitor {

        private final MethodRef[] matched;

        public MethodMatchVisitor(final ClassVisitor cv, final MethodRef... matched) {
            super(cv);
            this.matched = matched;
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String descriptor, final String signature,
                final String[] exceptions) {
            final MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            for (final MethodRef method : matched) {
                if (method.matches(name, descriptor, access)) {
                    final MethodVisitor wrapped = wrapMatchingMethod(mv, method);
                    return wrapped != null ? wrapped : mv;
                }
            }
            return mv;
        }

        /**
         * The visitor of the patched method, or null to leave it as it is.
         */
        protected abstract MethodVisitor wrapMatchingMethod(MethodVisitor mv, MethodRef methodRef);
    }

    /**
     * Lets beforeCall and afterCall write code through adapter around the calls of the given invocations,
     * at every such call or only at the first.
     */
    public static class CallSiteVisitor extends MethodVisitor {

        protected final MethodVisitor adapter;

        private final boolean everyCall;

        private final InvokeRef[] invocations;

        private boolean patched;

        public CallSiteVisitor(final MethodVisitor mv, final boolean everyCall, final InvokeRef... invocations) {
            super(Opcodes.ASM9, mv);
            this.adapter = mv;
            this.everyCall = everyCall;
            this.invocations = invocations;
        }

        @Override
        public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor, final boolean itf) {
            InvokeRef call = null;
            if (everyCall || !patched) {
                for (final InvokeRef invocation : invocations) {
                    if (matchesInvocation(invocation.opcode, invocation.owner, invocation.name, invocation.desc, opcode & ~0x100, owner, name,
                            descriptor)) {
                        call = invocation;
                    }
                }
            }
            final boolean leavesValueOnStack = Type.getReturnType(descriptor) != Type.VOID_TYPE;
            if (call != null) {
                patched = true;
                beforeCall(call, leavesValueOnStack);
            }
            super.visitMethodInsn(opcode, owner, name, descriptor, itf);
            if (call != null) {
                afterCall(call, leavesValueOnStack);
            }
        }

        /**
         * The call's arguments are on the stack.
         */
        protected void beforeCall(final InvokeRef mi, final boolean leavesValueOnStack) {
        }

        /**
         * The call's result, if any, is on the stack.
         */
        protected void afterCall(final InvokeRef mi, final boolean leavesValueOnStack) {
        }
    }
}
