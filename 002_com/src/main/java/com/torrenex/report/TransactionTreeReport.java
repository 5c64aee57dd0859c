/*
 * Writes a transaction tree under the given name through the inherited writeTree, with details
 * included only if setIncludeDetails(true) was called before writing.
 */
package com.torrenex.report;

import com.torrenex.data.transactions.TransactionTree;

public class TransactionTreeReport extends AbstractReportWriter<TransactionTreeReport> {
    private TransactionTree tree;
    private boolean includeDetails;

    public TransactionTreeReport(String name, TransactionTree tree) {
        super(name);
        this.tree = tree;
    }

    public TransactionTreeReport setIncludeDetails(boolean includeDetails) {
        this.includeDetails = includeDetails;
        return this;
    }

    @Override
    protected void writeContent() {
        writeTree(tree, includeDetails);
    }
}
