package com.torrenex.agent.payload;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.recorder.PayloadContext;

/**
 * A payload made from a probe's call tree node: the probe type, the node's description, its calls and
 * their time in nanoseconds (the node holds microseconds), keyed by the error message if the call
 * failed. One instance is initialised anew for each node; the tree keeps copies.
 */
public class LeafPayload extends Payload {

    public LeafPayload init(MetricsNode node, String exceptionMessage) {
        PayloadContext context = PayloadContext.getInstance();
        set(node.getTypeCode(), context.intern(node.getDescription()),
                (node.getRunTime() + node.getWaitTime()) * 1000L, node.getCount(), context.intern(exceptionMessage));
        setOtherServer(null);
        return this;
    }

    @Override
    public Payload copy() {
        return copyInto(new LeafPayload());
    }
}
