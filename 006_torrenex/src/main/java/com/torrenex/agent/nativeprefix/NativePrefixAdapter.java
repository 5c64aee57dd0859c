/*
 * Rewrites classes with ASM so that each method can carry entry, exit and exception hooks supplied
 * by a MethodHooks subclass. A subclass calls wrapMethod from its own visitMethod. A non-native
 * method gets a NativeWrapperAdvice that places hooks around its existing body. When prefixNatives
 * is set, a native method is renamed with the __ejt_nmp_ prefix, and NativeWrapperCode generates a
 * non-native method under the old name that calls it. visit must run before any wrapMethod call
 * because it records the owner name both wrappers use; when hooks are enabled, each wrapper ends
 * with a handler whose frame comes from emitFrame and which runs onMethodEnd and rethrows.
 */
package com.torrenex.agent.nativeprefix;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;

public class NativePrefixAdapter extends ClassVisitor {

    /**
     * When false, native methods pass through unchanged and only non-native methods receive hook
     * advice.
     */
    protected boolean prefixNatives;

    /**
     * Internal name recorded in visit; it is the owner of the generated call to the prefixed
     * native method and the receiver type in handler frames.
     */
    private String className;

    private static final String THROWABLE_NAME = "java/lang/Throwable";

    public NativePrefixAdapter(final ClassVisitor cv, final boolean prefixNatives) {
        super(589824, cv);
        this.prefixNatives = prefixNatives;
    }

    @Override
    public void visit(final int version, final int access, final String name, final String signature, final String superName,
            final String[] interfaces) {
        className = name;
        // ASM keeps the minor version in the high 16 bits, so the mask below compares only the
        // major version.
        int v = version;
        // class files older than major version 49 are raised to 49
        if ((version & 0xffff) < Opcodes.V1_5) {
            v = Opcodes.V1_5;
        }
        super.visit(v, access, name, signature, superName, interfaces);
    }

    /**
     * Chooses the visitor for one method, with hooks deciding what gets injected. For a native
     * method with prefixNatives set, two methods are emitted: the native one under the prefixed
     * name with its original access, and a same-named one with ACC_NATIVE cleared (XOR works
     * because the bit is known to be set). NativeWrapperCode writes the body of that second
     * method. The wrapper's visitor is the one returned, so any later events from the caller go to
     * the non-native method.
     */
    protected MethodVisitor wrapMethod(final int access, final String name, final String descriptor, final String signature,
            final String[] exceptions, final MethodHooks hooks) {
        MethodVisitor mv;
        if ((access & Opcodes.ACC_NATIVE) > 0) {
            if (prefixNatives) {
                // create native method mv
                mv = super.visitMethod(access, "__ejt_nmp_" + name, descriptor, signature, exceptions);
                // create wrapper method mv
                mv = new NativeWrapperCode(super.visitMethod(access ^ Opcodes.ACC_NATIVE, name, descriptor, signature, exceptions), access, className,
                        name, descriptor, hooks);
            } else {
                mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        } else {
            mv = new NativeWrapperAdvice(super.visitMethod(access, name, descriptor, signature, exceptions), access, className, name, descriptor,
                    hooks);
        }
        return mv;
    }

    /**
     * Writes the whole body of the non-native wrapper in visitEnd, since a native method has no
     * code to visit.
     */
    private static class NativeWrapperCode extends GeneratorAdapter {

        private final int access;

        private final String owner;

        private final String methodName;

        private final String methodDesc;

        private final MethodHooks hooks;

        private NativeWrapperCode(final MethodVisitor mv, final int access, final String owner, final String name, final String desc,
                final MethodHooks hooks) {
            super(589824, mv, access, name, desc);
            this.access = access;
            this.owner = owner;
            this.methodName = name;
            this.methodDesc = desc;
            this.hooks = hooks;
        }

        @Override
        public void visitEnd() {

            // Emitted order: optional start label, start hook, receiver and arguments, the call,
            // exit hook, return, then the optional handler.
            mv.visitCode();
            final Label labelNaNoTry = new Label();
            if (hooks.isEnabled()) {
                mv.visitLabel(labelNaNoTry);
            }

            hooks.onMethodStart(this);

            // load this (for instance methods) and all parameters to the stack
            if ((access & 8) == 0) {
                mv.visitVarInsn(25, 0);
            }
            loadArgs();

            // calls the prefixed native method
            mv.visitMethodInsn(opcodeForFlags(access), owner, "__ejt_nmp_" + methodName, methodDesc, false);
            // getOpcode adapts IRETURN to the return type, for example ARETURN for a reference. onInsn sees it first, so exit code lands ahead of the return.
            int returnOpcode = Type.getReturnType(methodDesc).getOpcode(Opcodes.IRETURN);
            hooks.onInsn(this, returnOpcode);
            mv.visitInsn(returnOpcode);

            // end of no try block / start handler
            if (hooks.isEnabled()) {

                final Label lNaTcb = new Label(); // try catch block end
                mv.visitLabel(lNaTcb);

                // Frame at the handler entry: the stack holds only the caught throwable, and
                // emitFrame derives the locals from the two hook flags.
                emitFrame(mv, access, owner, getArgumentTypes(), hooks.hasEntryHook(), hooks.hasExitHook());

                // A null catch type covers every throwable raised between the start label and the
                // handler, including the native call and the start hook's code.
                mv.visitTryCatchBlock(labelNaNoTry, lNaTcb, lNaTcb, null);

                hooks.onMethodEnd(this);

                mv.visitInsn(Opcodes.ATHROW); // rethrow

            }

            mv.visitMaxs(0, 0);
            super.visitEnd();
        }

        /**
         * Static is checked before private. Static uses INVOKESTATIC, private uses INVOKESPECIAL,
         * and everything else uses INVOKEVIRTUAL.
         */
        private int opcodeForFlags(final int access2) {
            final int opc;
            if ((access2 & Opcodes.ACC_STATIC) > 0) {
                opc = Opcodes.INVOKESTATIC;
            } else if ((access2 & Opcodes.ACC_PRIVATE) > 0) {
                opc = Opcodes.INVOKESPECIAL;
            } else {
                opc = Opcodes.INVOKEVIRTUAL;
            }
            return opc;
        }

    }

    /**
     * Injects hooks into a method that already has code; its downstream visitor is the
     * GeneratorAdapter built in the constructor, which is why mv can be cast to GeneratorAdapter
     * for every hook call.
     */
    private static class NativeWrapperAdvice extends AdviceAdapter {

        private final MethodHooks hooks;

        private final String owner;

        /**
         * Bounds of the protected range; end also serves as the handler's entry point.
         */
        private Label start = new Label();

        private Label end = new Label();

        public NativeWrapperAdvice(final MethodVisitor mv, final int access, final String owner, final String name, final String desc,
                final MethodHooks hooks) {
            super(589824, new GeneratorAdapter(mv, access, name, desc), access, name, desc);
            this.owner = owner;
            this.hooks = hooks;
        }

        @Override
        public void visitMaxs(final int maxStack, final int maxLocals) {
            // visitMaxs arrives after every instruction of the original body, so the handler
            // appended here lies past all of it and the range runs from where onMethodEnter placed
            // start to the end of the body.
            if (hooks.isEnabled()) {
                mv.visitLabel(end);

                emitFrame(mv, methodAccess, owner, getArgumentTypes(), hooks.hasEntryHook(), hooks.hasExitHook());

                mv.visitTryCatchBlock(start, end, end, THROWABLE_NAME);

                hooks.onMethodEnd((GeneratorAdapter) mv);

                // 191 is ATHROW, which rethrows the caught throwable left on the stack once
                // onMethodEnd's code has run.
                mv.visitInsn(191);
            }

            super.visitMaxs(maxStack, maxLocals);
        }

        /**
         * AdviceAdapter calls this at the method's logical start, which in a constructor comes
         * after the super or this constructor call, so the start label and entry hook land there.
         */
        protected final void onMethodEnter() {
            if (hooks.isEnabled()) {
                mv.visitLabel(start);
            }
            hooks.onMethodStart((GeneratorAdapter) mv);
        }

        protected final void onMethodExit(final int opcode) {
            // Only normal returns reach onInsn; ATHROW exits (191) get no exit hook here and, when
            // hooks are enabled, fall inside the handler's range instead.
            if (opcode != 191) {
                hooks.onInsn((GeneratorAdapter) mv, opcode);
            }
        }

        @Override
        public void visitMethodInsn(final int opcodeAndSource, final String owner, final String name, final String desc,
                final boolean itf) {
            // ASM may set bit 0x100 on the opcode; it is cleared for the hooks, while the unmasked
            // value still goes down the chain.
            final int opcode = opcodeAndSource & ~0x100;
            hooks.onMethodInsn(opcode, owner, name, desc, itf);
            super.visitMethodInsn(opcodeAndSource, owner, name, desc, itf);
        }
    }

    /**
     * Builds a full frame (-1, F_NEW) with a single Throwable on the stack. For an instance
     * method, local slot 0 is the class when the first flag is set and TOP otherwise. One entry
     * per parameter follows only when the second flag is set. Example: instance method (IJ)V with
     * only the second flag set gives [TOP, INTEGER, LONG] and 3 locals. With both flags false the
     * array stays null and 0 locals are declared. The array holds the receiver plus every
     * parameter, so it cannot overflow.
     */
    private static void emitFrame(final MethodVisitor mv, final int access, final String clazzName, final Type[] ml,
            final boolean hasTypedArrayParametersToStore, final boolean hasTypedArrayParametersToLoad) {
        Object[] sl = null;
        int i = 0;
        if (hasTypedArrayParametersToStore || hasTypedArrayParametersToLoad) {
            sl = new Object[ml.length + 1];
            if ((access & 8) == 0) {
                sl[i++] = hasTypedArrayParametersToStore ? clazzName : Opcodes.TOP;
            }
            if (hasTypedArrayParametersToLoad) {
                for (final Type t : ml) {
                    sl[i++] = toFrameType(t);
                }
            }
        }
        mv.visitFrame(-1, i, sl, 1, new Object[] { THROWABLE_NAME });
    }

    /**
     * boolean, char, byte and short all become INTEGER, as the verifier treats them. Objects and
     * arrays fall to the default and use the internal name, which for an array is its descriptor.
     */
    private static Object toFrameType(final Type t) {
        Object f;
        switch (t.getSort()) {
            case 1: // boolean
            case 2: // char
            case 3: // byte
            case 4: // short
            case 5: // int
                f = Opcodes.INTEGER; // int
                break;
            case 6: // float
                f = Opcodes.FLOAT;
                break;
            case 7: // long
                f = Opcodes.LONG;
                break;
            case 8: // double
                f = Opcodes.DOUBLE;
                break;
            default:
                f = t.getInternalName();
        }
        return f;
    }

    /**
     * The defaults do nothing and report every flag false, so the wrappers add no start label,
     * handler or frame; subclasses override what they need.
     */
    public static abstract class MethodHooks {

        protected void onMethodStart(final GeneratorAdapter ga) {
            // nop
        }

        protected void onInsn(final GeneratorAdapter ga, final int opcode) {
            // nop
        }

        protected void onMethodEnd(final GeneratorAdapter ga) {
            // nop
        }

        protected void onMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
            // nop
        }

        protected boolean isEnabled() {
            return false;
        }

        protected boolean hasEntryHook() {
            return false;
        }

        protected boolean hasExitHook() {
            return false;
        }

    }

}
