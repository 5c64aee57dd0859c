/*
 * Writes a call tree as nested report objects by walking it with a visitor that receives the
 * report's sort flag. The pre-visit step opens an object for each node except the root, writes its
 * fields and opens a "children" array if the node has children. The post-visit step closes them in
 * reverse order, so the two steps must stay paired. The root gets no object of its own, so its
 * "children" array sits directly in the report's named root object. Writers that report themselves
 * as hierarchical get labelled entries for four special class names, while flat writers get method
 * rows only.
 */
package com.torrenex.report;

import com.torrenex.report.writer.ReportBuilder;

import java.util.concurrent.TimeUnit;

public class CallTreeReport extends ReportBuilder<CallTreeReport> {
    private com.torrenex.agent.calltree.CallTreeNode root;

    public CallTreeReport(String name, com.torrenex.agent.calltree.CallTreeNode root) {
        super(name);
        this.root = root;
        // Call times are reported in milliseconds unless a caller overrides this later with
        // setTimeUnit; writeDocument then adds a "timeUnit" attribute because the unit differs
        // from nanoseconds.
        setTimeUnit(TimeUnit.MILLISECONDS);
    }

    @Override
    protected void writeContent() {
        // The cast in each callback assumes every visited node is a CallTreeNode, and it resolves
        // the method overloads below.
        root.visit(isSorted(), new com.torrenex.agent.tree.TreeNode.Visitor() {
            @Override
            public boolean preVisit(com.torrenex.agent.tree.TreeNode node) throws Exception {
                return enter((com.torrenex.agent.calltree.CallTreeNode) node);
            }

            @Override
            public void postVisit(com.torrenex.agent.tree.TreeNode node) throws Exception {
                exit((com.torrenex.agent.calltree.CallTreeNode) node);
            }

            public boolean enter(com.torrenex.agent.calltree.CallTreeNode node) throws Exception {
                // Skipping the root's object keeps the hierarchy one level shallower, and the exit
                // step applies the same root test so begin and end calls stay balanced.
                if (node != root) {
                    writer.beginObject();
                    String name = node.getClassName();
                    if (isHierarchical()) {
                        boolean showTime = true;
                        boolean showInherent = true;
                        // These four class names are written as special entries rather than as
                        // className/methodName/lineNumber; every other name goes to the default
                        // branch.
                        switch (name) {
                        case ".policy_detection":
                            writer.writeNamedString("type",
                                    "Unsampled time before policy violation");
                            showInherent = false;
                            break;
                        case ".filtered":
                            writer.writeNamedString("type",
                                    "Time in fully filtered methods");
                            showInherent = false;
                            break;
                        case ".below":
                            writer.writeNamedString("type",
                                    "Transaction duration below sampling threshold");
                            // The below-threshold entry carries no "time" or "inherent" field at
                            // all, while the two entries above keep "time" but drop "inherent".
                            showTime = false;
                            break;
                        case ".remote_vm":
                            writer.writeNamedString("remoteVm", node.getMethodName());
                            break;
                        default:
                            writer.writeNamedString("className", node.getClassName())
                                    .writeNamedString("methodName", node.getMethodName())
                                    .writeNamedLong("lineNumber", node.getLine());
                        }
                        // Times are converted from nanoseconds with truncation, so 1,999,999 ns
                        // becomes 1 in milliseconds.
                        if (showTime && includeTimes) {
                            writer.writeNamedLong("time",
                                    convertTime(node.getTime()));
                            if (showInherent) {
                                writer.writeNamedLong("inherent",
                                        convertTime(node.getSelfTime()));
                            }
                        }
                    } else {
                        // In flat output the three special entries write no cells; CsvWriter
                        // prints nothing for an object with no pending cells, so those nodes
                        // produce no row. With CsvWriter only nodes directly under the root become
                        // rows, because rows are taken only from the first array opened.
                        switch (name) {
                        case ".policy_detection":
                        case ".filtered":
                        case ".below":
                            break;
                        default:
                            writer.writeNamedString("className", node.getClassName())
                                    .writeNamedString("methodName", node.getMethodName())
                                    .writeNamedLong("lineNumber", node.getLine());
                            if (includeTimes) {
                                writer.writeNamedLong("time",
                                        convertTime(node.getTime()))
                                        .writeNamedLong("inherent",
                                                convertTime(node.getSelfTime()));
                            }
                        }
                    }
                }
                // The children array is opened here and closed in exit under the same test, so the
                // child count must not change while the node is being visited.
                if (node.getChildCount() > 0) {
                    writer.beginNamedArray("children");
                }
                return true;
            }

            public void exit(com.torrenex.agent.calltree.CallTreeNode node) throws Exception {
                if (node.getChildCount() > 0) {
                    writer.endArray();
                }
                if (node != root) {
                    writer.endObject();
                }
            }
        });
    }
}
