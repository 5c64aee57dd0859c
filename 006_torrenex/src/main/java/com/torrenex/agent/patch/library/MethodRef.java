package com.torrenex.agent.patch.library;

/**
 * A member of the patched class by name, descriptor and whether it is static.
 */
public class MethodRef {

    public final String name;

    public final String desc;

    public final boolean isStatic;

    public MethodRef(final String name, final String desc, final boolean isStatic) {
        this.name = name;
        this.desc = desc;
        this.isStatic = isStatic;
    }

    public boolean matches(final String name, final String desc, final int access) {
        return this.name.equals(name) && this.desc.equals(desc) && ((access & 8) != 0) == isStatic; // ACC_STATIC
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof MethodRef && ((MethodRef) o).matches(name, desc, isStatic ? 8 : 0);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + desc.hashCode();
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
