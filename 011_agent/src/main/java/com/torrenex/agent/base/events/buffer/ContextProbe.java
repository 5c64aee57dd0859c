/*
 * Pairs a probe2 probe with a fixed index used for callee naming; the three-argument constructor
 * also stores an owning ProbeContext and hands it to the target. With an owner, activity and class
 * targeting defer to it; without one, both checks return true.
 */
package com.torrenex.agent.base.events.buffer;

public class ContextProbe extends AbstractProbe {
    private ProbeContext owner;
    private int index;

    public ContextProbe(com.torrenex.agent.base.probe2.AbstractProbe target, int index) {
        super(target);
        this.index = index;
    }

    public ContextProbe(com.torrenex.agent.base.probe2.AbstractProbe target, ProbeContext owner, int index) {
        this(target, index);
        this.owner = owner;
        target.setContext(owner);
    }

    @Override
    public boolean isActive() {
        return owner == null || owner.isActive();
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean isTargetClass(final String internalName) {
        return owner == null || owner.isTargetClass(internalName);
    }
}
