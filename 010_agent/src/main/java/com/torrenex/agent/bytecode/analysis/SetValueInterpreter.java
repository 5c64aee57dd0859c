package com.torrenex.agent.bytecode.analysis;

import com.torrenex.agent.bytecode.Interpreter;
import com.torrenex.agent.bytecode.Type;
import com.torrenex.agent.bytecode.tree.FieldInsn;
import com.torrenex.agent.bytecode.tree.Instruction;
import com.torrenex.agent.bytecode.tree.InvokeDynamicInsn;
import com.torrenex.agent.bytecode.tree.InvokeInsn;
import com.torrenex.agent.bytecode.tree.LdcInsn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Interpreter that tracks, for each value, its size in slots and the set of instructions that may
 * have produced it.
 */
public class SetValueInterpreter extends ValueInterpreter implements Interpreter {
    public SetValueInterpreter() {
        // Public constructor rejects subclasses. A subclass must use the protected constructor.
        this(589824);
        if (getClass() != SetValueInterpreter.class) {
            throw new IllegalStateException();
        }
    }

    protected SetValueInterpreter(int api) {
        super(api);
    }

    public SizedValue newTypeValue(Type type) {
        // void produces no value, so null is returned. A null type stands for an uninitialized
        // slot of size 1.
        if (type == Type.VOID_TYPE) {
            return null;
        }
        return new SizedValue(type == null ? 1 : type.getSize());
    }

    public SizedValue newOperationValue(Instruction insn) {
        final int size;
        // long and double constants take two slots; everything else pushed here takes one.
        switch (insn.getOpcode()) {
        case 9: // LCONST_0
        case 10: // LCONST_1
        case 14: // DCONST_0
        case 15: // DCONST_1
            size = 2;
            break;
        case 18: // LDC
            LdcInsn ldcInsn = (LdcInsn) insn;
            Object cst = ldcInsn.cst;
            // An LDC of a Long or Double takes two slots, any other constant one.
            size = cst instanceof Long || cst instanceof Double ? 2 : 1;
            break;
        case 178: // GETSTATIC
            FieldInsn fiinsn = (FieldInsn)insn;
            size = Type.getType(fiinsn.desc).getSize();
            break;
        default:
            size = 1;
        }
        return new SizedValue(size, insn);
    }

    /**
     * copyOperation lands here. The copy keeps the source size but records the copying
     * instruction.
     */
    public SizedValue newUnaryValue(Instruction insn, SizedValue value) {
        return new SizedValue(value.getSize(), insn);
    }

    /**
     * unaryOperation lands here. The listed opcodes yield long or double and take two slots;
     * GETFIELD takes the size of the field's descriptor.
     */
    public SizedValue newFieldValue(Instruction insn, SizedValue value) {
        final int size;
        switch (insn.getOpcode()) {
        case 117: // LNEG
        case 119: // DNEG
        case 133: // I2L
        case 135: // I2D
        case 138: // L2D
        case 140: // F2L
        case 141: // F2D
        case 143: // D2L
            size = 2;
            break;
        case 180: // GETFIELD
            FieldInsn fiinsn = (FieldInsn)insn;
            size = Type.getType(fiinsn.desc).getSize();
            break;
        default:
            size = 1;
        }
        return new SizedValue(size, insn);
    }

    public SizedValue newBinaryValue(Instruction insn, SizedValue value1, SizedValue value2) {
        final int size;
        // Array loads and arithmetic yielding long or double take two slots. Every other binary
        // result takes one.
        switch (insn.getOpcode()) {
        case 47: // LALOAD
        case 49: // DALOAD
        case 97: // LADD
        case 99: // DADD
        case 101: // LSUB
        case 103: // DSUB
        case 105: // LMUL
        case 107: // DMUL
        case 109: // LDIV
        case 111: // DDIV
        case 113: // LREM
        case 115: // DREM
        case 121: // LSHL
        case 123: // LSHR
        case 125: // LUSHR
        case 127: // LAND
        case 129: // LOR
        case 131: // LXOR
            size = 2;
            break;
        default:
            size = 1;
        }
        return new SizedValue(size, insn);
    }

    public SizedValue newTernaryValue(Instruction insn, SizedValue value1, SizedValue value2, SizedValue value3) {
        // Ternary operations always yield a size 1 value.
        return new SizedValue(1, insn);
    }

    public SizedValue newInvokeValue(Instruction insn, List<? extends SizedValue> values) {
        final int size;
        final int op = insn.getOpcode();
        // MULTIANEWARRAY yields a one-slot array reference. Every other n-ary instruction is cast
        // to an invoke and sized by its return type.
        if (op == 197) { // MULTIANEWARRAY
            size = 1;
        } else if (op == 186) { // INVOKEDYNAMIC
            InvokeDynamicInsn iinsn = (InvokeDynamicInsn)insn;
            size = Type.getReturnType(iinsn.desc).getSize();
        } else {
            InvokeInsn minsn = (InvokeInsn)insn;
            size = Type.getReturnType(minsn.desc).getSize();
        }
        return new SizedValue(size, insn);
    }

    /**
     * No operand checks are made, and returnOperation relies on this doing nothing.
     */
    public void checkBinaryOperation(Instruction insn, SizedValue value1, SizedValue value2) {
    }

    @SuppressWarnings("unchecked")
    public SizedValue mergeValues(SizedValue v1, SizedValue v2) {
        // When union hands back v1's own set and the sizes agree, v1 itself is returned, so no new
        // value is created.
        if (v1.insns instanceof MergeableSet && v2.insns instanceof MergeableSet) {
            Set<Instruction> merged = (Set)((MergeableSet)v1.insns).union((MergeableSet)v2.insns);
            if (merged == v1.insns && v1.size == v2.size) {
                return v1;
            } else {
                // Differing sizes collapse to the smaller one, e.g. 2 and 1 give 1.
                return new SizedValue(Math.min(v1.size, v2.size), merged);
            }
        }
        // A new union is built only if the sizes differ or v2 holds an instruction v1 lacks.
        // Otherwise v1 is returned unchanged.
        if (v1.size != v2.size || !isSubset(v1.insns, v2.insns)) {
            Set<Instruction> union = new HashSet<Instruction>();
            union.addAll(v1.insns);
            union.addAll(v2.insns);
            return new SizedValue(Math.min(v1.size, v2.size), union);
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
    public Value join(Value value1, Value value2) {
        return mergeValues((SizedValue) value1, (SizedValue) value2);
    }

    @Override
    public void returnOperation(Instruction insn, Value value, Value expected) throws AnalyzerException {
        checkBinaryOperation(insn, (SizedValue) value, (SizedValue) expected);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Value naryOperation(Instruction insn, List values) throws AnalyzerException {
        return newInvokeValue(insn, values);
    }

    @Override
    public Value ternaryOperation(Instruction insn, Value value1, Value value2, Value value3) throws AnalyzerException {
        return newTernaryValue(insn, (SizedValue) value1, (SizedValue) value2, (SizedValue) value3);
    }

    @Override
    public Value binaryOperation(Instruction insn, Value value1, Value value2) throws AnalyzerException {
        return newBinaryValue(insn, (SizedValue) value1, (SizedValue) value2);
    }

    @Override
    public Value unaryOperation(Instruction insn, Value value) throws AnalyzerException {
        return newFieldValue(insn, (SizedValue) value);
    }

    @Override
    public Value copyOperation(Instruction insn, Value value) throws AnalyzerException {
        return newUnaryValue(insn, (SizedValue) value);
    }

    @Override
    public Value newOperation(Instruction insn) throws AnalyzerException {
        return newOperationValue(insn);
    }

    @Override
    public Value newEmptyValue(Type type) {
        return newTypeValue(type);
    }
}
