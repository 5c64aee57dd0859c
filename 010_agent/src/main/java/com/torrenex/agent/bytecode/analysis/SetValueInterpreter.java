package com.torrenex.agent.bytecode.analysis;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Interpreter that tracks, for each value, its size in slots and the set of instructions that may
 * have produced it.
 */
public class SetValueInterpreter extends Interpreter<SourceValue> implements Opcodes {
    public SetValueInterpreter() {
        // Public constructor rejects subclasses. A subclass must use the protected constructor.
        this(ASM9);
        if (getClass() != SetValueInterpreter.class) {
            throw new IllegalStateException();
        }
    }

    protected SetValueInterpreter(int api) {
        super(api);
    }

    public SourceValue newTypeValue(Type type) {
        // void produces no value, so null is returned. A null type stands for an uninitialized
        // slot of size 1.
        if (type == Type.VOID_TYPE) {
            return null;
        }
        return new SourceValue(type == null ? 1 : type.getSize());
    }

    public SourceValue newOperationValue(AbstractInsnNode insn) {
        final int size;
        // long and double constants take two slots; everything else pushed here takes one.
        switch (insn.getOpcode()) {
        case LCONST_0:
        case LCONST_1:
        case DCONST_0:
        case DCONST_1:
            size = 2;
            break;
        case LDC:
            LdcInsnNode ldcInsn = (LdcInsnNode) insn;
            Object cst = ldcInsn.cst;
            // An LDC of a Long or Double takes two slots, any other constant one.
            size = cst instanceof Long || cst instanceof Double ? 2 : 1;
            break;
        case GETSTATIC:
            FieldInsnNode fiinsn = (FieldInsnNode)insn;
            size = Type.getType(fiinsn.desc).getSize();
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }

    /**
     * copyOperation lands here. The copy keeps the source size but records the copying
     * instruction.
     */
    public SourceValue newCopyValue(AbstractInsnNode insn, SourceValue value) {
        return new SourceValue(value.getSize(), insn);
    }

    /**
     * unaryOperation lands here. The listed opcodes yield long or double and take two slots;
     * GETFIELD takes the size of the field's descriptor.
     */
    public SourceValue newUnaryValue(AbstractInsnNode insn, SourceValue value) {
        final int size;
        switch (insn.getOpcode()) {
        case LNEG:
        case DNEG:
        case I2L:
        case I2D:
        case L2D:
        case F2L:
        case F2D:
        case D2L:
            size = 2;
            break;
        case GETFIELD:
            FieldInsnNode fiinsn = (FieldInsnNode)insn;
            size = Type.getType(fiinsn.desc).getSize();
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }

    public SourceValue newBinaryValue(AbstractInsnNode insn, SourceValue value1, SourceValue value2) {
        final int size;
        // Array loads and arithmetic yielding long or double take two slots. Every other binary
        // result takes one.
        switch (insn.getOpcode()) {
        case LALOAD:
        case DALOAD:
        case LADD:
        case DADD:
        case LSUB:
        case DSUB:
        case LMUL:
        case DMUL:
        case LDIV:
        case DDIV:
        case LREM:
        case DREM:
        case LSHL:
        case LSHR:
        case LUSHR:
        case LAND:
        case LOR:
        case LXOR:
            size = 2;
            break;
        default:
            size = 1;
        }
        return new SourceValue(size, insn);
    }

    public SourceValue newTernaryValue(AbstractInsnNode insn, SourceValue value1, SourceValue value2, SourceValue value3) {
        // Ternary operations always yield a size 1 value.
        return new SourceValue(1, insn);
    }

    public SourceValue newInvokeValue(AbstractInsnNode insn, List<? extends SourceValue> values) {
        final int size;
        final int op = insn.getOpcode();
        // MULTIANEWARRAY yields a one-slot array reference. Every other n-ary instruction is cast
        // to an invoke and sized by its return type.
        if (op == MULTIANEWARRAY) {
            size = 1;
        } else if (op == INVOKEDYNAMIC) {
            InvokeDynamicInsnNode iinsn = (InvokeDynamicInsnNode)insn;
            size = Type.getReturnType(iinsn.desc).getSize();
        } else {
            MethodInsnNode minsn = (MethodInsnNode)insn;
            size = Type.getReturnType(minsn.desc).getSize();
        }
        return new SourceValue(size, insn);
    }

    /**
     * No operand checks are made, and returnOperation relies on this doing nothing.
     */
    public void checkReturnOperation(AbstractInsnNode insn, SourceValue value1, SourceValue value2) {
    }

    public SourceValue mergeValues(SourceValue v1, SourceValue v2) {
        // A new union is built only if the sizes differ or v2 holds an instruction v1 lacks.
        // Otherwise v1 is returned unchanged.
        if (v1.size != v2.size || !isSubset(v1.insns, v2.insns)) {
            Set<AbstractInsnNode> union = new HashSet<AbstractInsnNode>();
            union.addAll(v1.insns);
            union.addAll(v2.insns);
            return new SourceValue(Math.min(v1.size, v2.size), union);
        } else {
            return v1;
        }
    }

    private static <E> boolean isSubset(Set<E> set1, Set<E> set2) {
        // A smaller set cannot contain a larger one, so containsAll is skipped.
        if (set1.size() < set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }

    @Override
    public SourceValue merge(SourceValue value1, SourceValue value2) {
        return mergeValues(value1, value2);
    }

    @Override
    public void returnOperation(AbstractInsnNode insn, SourceValue value, SourceValue expected) throws AnalyzerException {
        checkReturnOperation(insn, value, expected);
    }

    @SuppressWarnings("unchecked")
    @Override
    public SourceValue naryOperation(AbstractInsnNode insn, List<? extends SourceValue> values) throws AnalyzerException {
        return newInvokeValue(insn, values);
    }

    @Override
    public SourceValue ternaryOperation(AbstractInsnNode insn, SourceValue value1, SourceValue value2, SourceValue value3) throws AnalyzerException {
        return newTernaryValue(insn, value1, value2, value3);
    }

    @Override
    public SourceValue binaryOperation(AbstractInsnNode insn, SourceValue value1, SourceValue value2) throws AnalyzerException {
        return newBinaryValue(insn, value1, value2);
    }

    @Override
    public SourceValue unaryOperation(AbstractInsnNode insn, SourceValue value) throws AnalyzerException {
        return newUnaryValue(insn, value);
    }

    @Override
    public SourceValue copyOperation(AbstractInsnNode insn, SourceValue value) throws AnalyzerException {
        return newCopyValue(insn, value);
    }

    @Override
    public SourceValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
        return newOperationValue(insn);
    }

    @Override
    public SourceValue newValue(Type type) {
        return newTypeValue(type);
    }
}
