/*
 * Per-probe context that is also a Recorder: it starts, ends and releases nodes, reports the
 * current node and whether it is active, and passes data into and out of nodes as Arguments.
 */
package com.torrenex.agent.probe2;

public interface ProbeContext extends Recorder {
    ProbeNode startNode(String type);

    ProbeNode startNode(String type, Object parent);

    boolean accepts(Class classToLoad, String className);

    boolean matches(String type, String qualifier, String name, String signature);

    void endNode(ProbeNode node);

    void releaseNode(ProbeNode node);

    ProbeNode currentNode();

    boolean isActive();

    Arguments enter(ProbeNode node, Object data);

    Arguments exit(ProbeNode node, Object data);

    Arguments enterAt(ProbeNode node, int index, Object data);

    void markAt(Object parent, int pos);

    String describe(Object o);
}
