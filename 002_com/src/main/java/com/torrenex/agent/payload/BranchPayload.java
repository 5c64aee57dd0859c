package com.torrenex.agent.payload;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.recorder.PayloadContext;

import java.util.Collection;
import java.util.List;

/**
 * A payload made from a probe's call tree node that has child nodes; the children become its inner
 * payloads.
 */
public class BranchPayload extends LeafPayload {

    @Override
    public BranchPayload init(MetricsNode node, String exceptionMessage) {
        super.init(node, exceptionMessage);
        return this;
    }

    /**
     * Adds the nodes as inner payloads, each to the equal one already here, else as a copy if the
     * context admits another; nodes with children of their own become branches.
     */
    public void addChildren(Collection<? extends MetricsNode> children, LeafPayload leafPayload, PayloadContext context) {
        if (children == null) {
            return;
        }
        for (MetricsNode child : children) {
            LeafPayload payload;
            if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                BranchPayload branch = new BranchPayload().init(child, null);
                branch.addChildren(child.getChildren(), leafPayload, context);
                payload = branch;
            } else {
                payload = leafPayload.init(child, null);
            }
            addSecondary(payload, context);
        }
    }

    private void addSecondary(Payload payload, PayloadContext context) {
        List<Payload> secondary = getSecondaryPayloads();
        int index = secondary == null ? -1 : secondary.indexOf(payload);
        if (index >= 0) {
            secondary.get(index).add(payload);
        } else if (context.admit(secondary == null ? 0 : secondary.size())) {
            addChild(payload.copy());
        }
    }

    @Override
    public Payload copy() {
        return copyInto(new BranchPayload());
    }
}
