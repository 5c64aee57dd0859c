package com.torrenex.agent.patch.library;

/**
 * A method invocation: its opcode, owner, name and descriptor.
 */
public class InvokeRef {

    public final int opcode;

    public final String owner;

    public final String name;

    public final String desc;

    public InvokeRef(final int opcode, final String owner, final String name, final String desc) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof InvokeRef && PatchHelper.matchesInvocation(opcode, owner, name, desc, ((InvokeRef) o).opcode,
                ((InvokeRef) o).owner, ((InvokeRef) o).name, ((InvokeRef) o).desc);
    }

    @Override
    public int hashCode() {
        return (owner.hashCode() * 31 + name.hashCode()) * 31 + desc.hashCode();
    }

    @Override
    public String toString() {
        return owner + "." + name + desc;
    }
}
