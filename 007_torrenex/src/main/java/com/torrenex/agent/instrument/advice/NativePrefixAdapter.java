/*
 * Rewrites classes so that each method carries caller-supplied advice, working as an ASM class
 * visitor that feeds a downstream visitor. wrapMethod is the single entry point: it routes
 * ordinary methods to an AdviceAdapter-based visitor and, when wrapping is on, splits a native
 * method into a renamed native declaration plus a generated non-native body that calls it. Both
 * paths call the same MethodAdvice hooks: enter, before-return and exit. When enter advice is
 * present, the exception handler they append needs a stack map frame, which the shared emitFrame
 * and frameTypeOf helpers build. visit must run before wrapMethod because it records the class
 * name that the generated calls use as their owner.
 */
package com.torrenex.agent.instrument.advice;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.GeneratorAdapter;

public class NativePrefixAdapter extends ClassVisitor {
    private static final String THROWABLE_INTERNAL_NAME = "java/lang/Throwable"; 
    
    /**
     * When false, native methods pass through unchanged and receive no advice at all.
     */
    protected boolean wrapNatives;
    /**
     * Internal (slash-separated) name of the class being visited, set in visit and used as the
     * owner of the generated call to the renamed native method.
     */
    private String className;
    
    public NativePrefixAdapter(ClassVisitor cv, boolean wrapNatives) {
        super(Opcodes.ASM9, cv);
        this.wrapNatives = wrapNatives;
    }
    
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        
        // The low 16 bits hold the major version, so this raises any class below Java 5 to Java 5;
        // for example a Java 1.4 class (48) is written as 49.
        if ((version & 0xFFFF) < Opcodes.V1_5) {
            version = Opcodes.V1_5;
        }
        
        super.visit(version, access, name, signature, superName, interfaces);
    }

    protected MethodVisitor wrapMethod(
            final int access, 
            final String name,
            final String descriptor,
            String signature,
            String[] exceptions, 
            MethodAdvice advice) {
        // Three cases: a native method with wrapping on is split in two, a native method with
        // wrapping off is copied untouched, and any other method gets the advice visitor.
        if ((access & Opcodes.ACC_NATIVE) > 0) {
            if (wrapNatives) {
                // The native declaration is kept under the prefixed name with the same descriptor,
                // so the generated body can call it with its original arguments.
                super.visitMethod(access, "__ejt_nmp_" + name, descriptor, signature, exceptions);
                
                // XOR clears the native flag, which is known to be set here, so the wrapper under
                // the original name can have a code body.
                return new PrefixedMethodInvoker(
                        super.visitMethod(access ^ Opcodes.ACC_NATIVE, name, descriptor, signature, exceptions),
                        access,
                        className,
                        name,
                        descriptor,
                        advice);
            } else
                return super.visitMethod(access, name, descriptor, signature, exceptions);
        } else
            return new AdviceMethodVisitor(
                    super.visitMethod(access, name, descriptor, signature, exceptions),
                    access,
                    className,
                    name,
                    descriptor,
                    advice
                    );
    }
    
    /**
     * AdviceAdapter adapted to support "enter" only advice.
     * If you don't need to catch exceptions or register the method return nor neither get data from the stack, only do "enter" advice to avoid added overhead.
     */
    public static abstract class MethodAdvice {
        /**
         * The default hooks do nothing and hasEnterAdvice returns false, so a subclass overrides
         * only what it needs. Without enter advice, no exception handler is emitted and
         * onMethodExit is never called, because both adapters call it only from that handler.
         */
        protected void onMethodEnter(GeneratorAdapter w) {
        }
        
        /** 
         * Always called just before return except athrow.
         */
        protected void onBeforeReturn(GeneratorAdapter w, int opcode) {
        }
        
        protected void onMethodExit(GeneratorAdapter w) {
        }
        
        protected boolean hasEnterAdvice() {
            return false;
        }
        
        /**
         * These two flags decide whether the handler frame built by emitFrame lists the receiver
         * type and the argument types, or leaves those locals out.
         */
        protected boolean needsOwnerInFrame() {
            return false;
        }
        
        protected boolean needsArgsInFrame() {
            return false;
        }
    }
    
    /**
     * Generates the whole body of the wrapper for a native method: enter advice, a call to the
     * renamed native method with the same receiver and arguments, before-return advice, the
     * matching return, and an optional catch-all handler that runs exit advice and rethrows.
     */
    private static class PrefixedMethodInvoker extends GeneratorAdapter {
        private final int access;
        private final String owner;
        private final String name;
        private final String descriptor;
        private final MethodAdvice advice;
        
        private PrefixedMethodInvoker(MethodVisitor mv, int access, String owner, String name, String descriptor, MethodAdvice advice) {
            super(Opcodes.ASM9, mv, access, name, descriptor);
            this.access = access;
            this.owner = owner;
            this.name = name;
            this.descriptor = descriptor;
            this.advice = advice;
        }
        
        @Override
        public void visitEnd() {
            // A native method has no code of its own, so the body is written here in visitEnd,
            // after the class reader has visited everything else for this method.
            mv.visitCode();
            
            Label startLabel = new Label();
            // The start label is placed only when a handler will be emitted, since it marks the
            // start of the protected range.
            if (advice.hasEnterAdvice())
                mv.visitLabel(startLabel);
            
            // The advice receives this GeneratorAdapter, so whatever it emits goes to the same
            // underlying visitor ahead of the call.
            advice.onMethodEnter(this);
            
            if ((access & Opcodes.ACC_STATIC) == 0)
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            
            // loadArgs pushes every parameter in order, with the right load instruction for each
            // type, so the stack matches the descriptor of the renamed method.
            loadArgs();
            
            mv.visitMethodInsn(
                    invokeOpcode(access),
                    owner, 
                    "__ejt_nmp_" + name, 
                    descriptor, 
                    false);
            
            // Picks the return instruction for the result type: for example, a long result gives
            // LRETURN, an object gives ARETURN and void gives RETURN.
            int opcode = Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN);
            advice.onBeforeReturn(this, opcode);
            mv.visitInsn(opcode);
            
            if (advice.hasEnterAdvice()) {
                Label catchLabel = new Label();
                mv.visitLabel(catchLabel);
                
                emitFrame(mv, access, owner, getArgumentTypes(), advice.needsOwnerInFrame(), advice.needsArgsInFrame());
                // The handler starts at the end of the normal code and covers everything from the
                // start label onward; a null type catches any throwable.
                mv.visitTryCatchBlock(startLabel, catchLabel, catchLabel, null);
                
                advice.onMethodExit(this);
                
                // The caught throwable is still on the stack (the frame declares it), so ATHROW
                // rethrows it after the exit advice runs.
                mv.visitInsn(Opcodes.ATHROW);
            }
            
            mv.visitMaxs(0, 0);
            super.visitEnd();
        }
        
        /**
         * A static method is called with INVOKESTATIC, a private one with INVOKESPECIAL and any
         * other with INVOKEVIRTUAL; the call is never marked as an interface call.
         */
        private int invokeOpcode(int access) {
            if ((access & Opcodes.ACC_STATIC) > 0) {
                return Opcodes.INVOKESTATIC;
            } else if ((access & Opcodes.ACC_PRIVATE) > 0)
                return Opcodes.INVOKESPECIAL;
            else
                return Opcodes.INVOKEVIRTUAL;
        }
    }

    /**
     * Applies advice to methods that have bytecode, using AdviceAdapter callbacks for the enter
     * and return points and appending a rethrowing Throwable handler at the end when enter advice
     * exists.
     */
    private static class AdviceMethodVisitor extends AdviceAdapter {
        private final MethodAdvice advice;
        private final String owner;
        
        private Label enterLabel = new Label();
        private Label exitLabel = new Label();
        
        public AdviceMethodVisitor(
                MethodVisitor mv, 
                int access,
                String owner, 
                String name, 
                String desc, 
                MethodAdvice advice) {
            // Passing a GeneratorAdapter as the delegate makes the inherited mv field a
            // GeneratorAdapter, so the casts in the hooks below hold.
            super(Opcodes.ASM9, new GeneratorAdapter(mv, access, name, desc), access, name, desc);
            this.owner = owner;
            this.advice = advice;
        }
        
        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (advice.hasEnterAdvice()) {
                mv.visitLabel(exitLabel);
                
                emitFrame(mv, methodAccess, owner, getArgumentTypes(), advice.needsOwnerInFrame(), advice.needsArgsInFrame());
                mv.visitTryCatchBlock(enterLabel, exitLabel, exitLabel, "java/lang/Throwable");
                
                advice.onMethodExit((GeneratorAdapter)mv);
                // The handler's instructions are written to mv directly rather than through this
                // adapter, so AdviceAdapter does not treat this ATHROW as a method exit.
                mv.visitInsn(Opcodes.ATHROW);
            }
            super.visitMaxs(maxStack, maxLocals);
        }
        
        @Override
        protected final void onMethodEnter() {
            if (advice.hasEnterAdvice())
                mv.visitLabel(enterLabel);
            
            advice.onMethodEnter((GeneratorAdapter)mv);
        }
        
        @Override
        protected final void onMethodExit(int opcode) {            
            // AdviceAdapter reports both returns and ATHROW here; the throw case is skipped so
            // onBeforeReturn sees only normal returns.
            if (opcode != Opcodes.ATHROW)
                advice.onBeforeReturn((GeneratorAdapter)mv, opcode);
        }
    }
    
    /**
     * Builds a full frame for the handler: the operand stack always holds exactly one Throwable.
     * Locals are listed only if the owner or the arguments are needed; for example, an instance
     * method taking (int, String) with both flags set gives [owner, INTEGER, "java/lang/String"]
     * and a count of 3.
     */
    private static void emitFrame(MethodVisitor mv, int access, String owner, Type[] argumentTypes, boolean needsOwner, boolean needsArgs) {
        int varsCount = 0;
        Object[] vars = null;
        if (needsOwner || needsArgs) {
            // Sized for the receiver plus every argument. A static method fills only the argument
            // slots, and varsCount, not the array length, tells the visitor how many entries
            // count.
            vars = new Object[argumentTypes.length + 1];
            if ((access & Opcodes.ACC_STATIC) == 0) // add this for non static methods
                vars[varsCount++] = needsOwner ? owner : Opcodes.TOP;
            
            if (needsArgs) {
                for (Type type : argumentTypes) {
                    vars[varsCount++] = frameTypeOf(type);
                }
            }
        }
        
        mv.visitFrame(Opcodes.F_NEW, varsCount, vars, 1, new Object[]{THROWABLE_INTERNAL_NAME});
    }
    
    /**
     * Maps a type to its verifier frame form: boolean, char, byte and short all verify as INTEGER,
     * while objects and arrays use their internal name, such as "[I" for an int array.
     */
    private static Object frameTypeOf(Type type) {
        switch (type.getSort()) {
        case Type.BOOLEAN:
        case Type.CHAR:
        case Type.BYTE:
        case Type.SHORT:
        case Type.INT:
            return Opcodes.INTEGER;
        case Type.FLOAT:
            return Opcodes.FLOAT;
        case Type.LONG:
            return Opcodes.LONG;
        case Type.DOUBLE:
            return Opcodes.DOUBLE;
        default:
            return type.getInternalName();
        }
    }
}
