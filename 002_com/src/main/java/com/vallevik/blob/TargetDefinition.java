/*
 * Holds what a probe expects for one intercepted method: which of its enter, exit and exception
 * handlers are used, whether the instance is passed on exit, the value kinds each handler
 * receives, and the kind of any return value. It is built either from an interception definition
 * or from an annotation entry. applyFlags sets the usage flags and may leave an UNKNOWN return
 * kind, which the constructor must resolve before validateReturnType runs. equals and hashCode let
 * the generator merge duplicates by name.
 */
package com.vallevik.blob;

import com.torrenex.agent.base.probe2.instrument.Intercept;
import com.torrenex.agent.base.probe2.instrument.ValueKind;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.Arrays;

import org.objectweb.asm.Type;

class TargetDefinition {
    String name;
    boolean enterUsed;
    boolean exitUsed;
    boolean exceptionUsed;
    boolean passThisForExit;
    ValueKind[] enterTypes;
    ValueKind[] exitTypes;
    /**
     * null means the exit handler gets no return value; UNKNOWN is only a placeholder between
     * applyFlags and validateReturnType.
     */
    ValueKind returnType;

    TargetDefinition(InterceptionDefinition methodDefinition) {
        // The name is set first because applyFlags and resolveTypes put it into their error
        // messages.
        this.name = methodDefinition.getTargetMethodName();
        applyFlags(methodDefinition.getFlags());
        this.enterTypes = resolveTypes(methodDefinition.getEnterParameterIndices(), methodDefinition.getSignature());
        this.exitTypes = resolveTypes(methodDefinition.getExitParameterIndices(), methodDefinition.getSignature());
        // The return kind is read from the signature only when the flags asked for one; without a
        // signature it stays UNKNOWN and validation fails.
        if (this.returnType!=null && methodDefinition.getSignature()!=null) {
            this.returnType = toGenericType(Type.getReturnType(methodDefinition.getSignature()));
        }
        validateReturnType();
    }

    /**
     * Null indices stand for one object value and an empty array for none. Otherwise each index
     * picks a parameter of the descriptor: for example, indices {1} on (ILjava/lang/String;)V give
     * OBJECT, while an index past the parameter count throws ArrayIndexOutOfBoundsException.
     */
    private ValueKind[] resolveTypes(int[] args, String descriptor) {
        ValueKind[] types;
        if (args==null) {
            types = new ValueKind[] { ValueKind.OBJECT };
        } else if (args.length==0) {
            types = new ValueKind[0];
        } else if (descriptor!=null) {
            Type[] enterArguments = Type.getArgumentTypes(descriptor);
            types = new ValueKind[args.length];
            for (int i=0; i<args.length; i++) {
                types[i] = toGenericType(enterArguments[args[i]]);
            }
        } else {
            throw new ProbeException("undefined types for "+this.name);
        }
        return types;
    }

    private ValueKind toGenericType(Type type) {
        ValueKind genericType;
        // Arrays and references collapse to OBJECT; primitives and void map by their descriptor.
        if (type.getSort()!=Type.ARRAY && type.getSort()!=Type.OBJECT) {
            genericType  = ValueKind.fromDescriptor(type.getDescriptor());
        } else {
            genericType = ValueKind.OBJECT;
        }
        return genericType;
    }

    // flag bits as defined for intercepted methods
    private void applyFlags(long flags) {
        // Setting both 0x800 and 0x4000 is rejected before any field is assigned.
        if ((flags & 0x800)>0 && (flags & 0x4000)>0) {
            throw new ProbeException("invalid flags for " + this.name);
        }
        this.enterUsed = (flags & 0x400)==0;
        this.exitUsed = (flags & 0x800)==0;
        // Either 0x1000 or 0x4000 turns the exception handler off.
        this.exceptionUsed = (flags & 0x5000)==0;
        // Example: flags 0 give UNKNOWN, so a return kind must be supplied later; flags 0x100, or
        // 0x800 which turns exit off, give null.
        this.returnType = (flags & 0x100)==0 && exitUsed ? ValueKind.UNKNOWN : null;
        this.passThisForExit = (flags & 0x10000)>0;
    }

    /**
     * An entry of the probe's {@link com.torrenex.agent.base.probe2.instrument.Intercepts}: its enter handler
     * gets no values beyond the class and the object, its exit handler its argument kinds.
     */
    TargetDefinition(Intercept methodDefinition) {
        this.name = methodDefinition.name();
        applyFlags(methodDefinition.flags());
        this.enterTypes = new ValueKind[0];
        // A non-VOID argType replaces the parameter list with that single kind.
        this.exitTypes = methodDefinition.argType()==ValueKind.VOID ? methodDefinition.parameters() : new ValueKind[] { methodDefinition.argType() };
        if (this.returnType==ValueKind.UNKNOWN) {
            this.returnType = methodDefinition.returnType();
        }
        validateReturnType();
    }

    private void validateReturnType() {
        // UNKNOWN still present here means no source supplied a kind; VOID is normalized to null
        // so that equals treats both forms alike.
        if (this.returnType==ValueKind.UNKNOWN) {
            throw new ProbeException("undefined return type for "+this.name);
        }
        if (this.returnType==ValueKind.VOID) {
            this.returnType = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this==o) return true;
        if (o==null || getClass()!=o.getClass()) return false;
        TargetDefinition that = (TargetDefinition) o;
        if (enterUsed!=that.enterUsed) return false;
        if (exceptionUsed!=that.exceptionUsed) return false;
        if (exitUsed!=that.exitUsed) return false;
        if (passThisForExit!=that.passThisForExit) return false;
        if (!Arrays.equals(enterTypes, that.enterTypes)) return false;
        if (!Arrays.equals(exitTypes, that.exitTypes)) return false;
        if (!name.equals(that.name)) return false;
        if (returnType!=that.returnType) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31*result+(enterUsed ? 1 : 0);
        result = 31*result+(exitUsed ? 1 : 0);
        result = 31*result+(exceptionUsed ? 1 : 0);
        result = 31*result+(passThisForExit ? 1 : 0);
        result = 31*result+(enterTypes!=null ? Arrays.hashCode(enterTypes) : 0);
        result = 31*result+(exitTypes!=null ? Arrays.hashCode(exitTypes) : 0);
        result = 31*result+(returnType!=null ? returnType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TargetDefinition{" +
                "name='" + name + '\'' +
                ", enterUsed=" + enterUsed +
                ", exitUsed=" + exitUsed +
                ", exceptionUsed=" + exceptionUsed +
                ", passThisForExit=" + passThisForExit +
                ", enterTypes=" + Arrays.toString(enterTypes) +
                ", exitTypes=" + Arrays.toString(exitTypes) +
                ", returnType=" + returnType +
                '}';
    }
}
