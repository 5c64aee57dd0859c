/*
 * A named node holding one value, with a parent link plus enter and open operations that take a
 * context.
 */
package com.torrenex.agent.probe2;

public interface ProbeNode {
    String getName();

    void enter(ProbeContext context, String value);

    Object getValue();

    void setValue(Object value);

    ProbeNode open(ProbeContext context);

    ProbeNode getParent();
}
