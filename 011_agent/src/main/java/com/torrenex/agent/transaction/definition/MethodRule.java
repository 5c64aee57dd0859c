/*
 * Models a rule node linked to one parent and to child nodes, carrying a name and three flag bits:
 * confirmed, implementing-only and intercepted. Queries walk that graph recursively. accept drives
 * a Visitor over the node, its parent side and its children. isFullyIntercepted demands the
 * intercepted bit on every node reached, and matchClassName looks for a node with the given name.
 * PartiallyDefinedInfo pairs a counter with a set of superclass names for one rule.
 */
package com.torrenex.agent.transaction.definition;

import java.util.HashSet;
import java.util.Set;

public class MethodRule {
    private String name;
    private MethodRule parent;
    private MethodRule[] children;
    /**
     * Bit set of the FLAG_ constants; a new rule starts with no bits set, or with FLAG_INTERCEPTED
     * when it is constructed as intercepted.
     */
    private int flags;
    private Object[] tags;
    private Object[] extras;

    public static final int FLAG_CONFIRMED = 1;
    public static final int FLAG_IMPLEMENTING_ONLY = 1 << 1;
    public static final int FLAG_INTERCEPTED = 1 << 2;

    /**
     * A non-static inner class, so each info is tied to the rule that created it and reports that
     * rule as its owner.
     */
    public class PartiallyDefinedInfo {
        private int interceptionCount;
        private Set<String> unsureSuperclasses = new HashSet<>();

        public Set<String> getUnsureSuperclasses() {
            return unsureSuperclasses;
        }

        public int getInterceptionCount() {
            return interceptionCount;
        }

        public void setInterceptionCount(int interceptionCount) {
            this.interceptionCount = interceptionCount;
        }

        public MethodRule getOwner() {
            return MethodRule.this;
        }

        @Override
        public String toString() {
            return "PartiallyDefinedInfo{" +
                    "name=" + getOwner().getName() +
                    ", classInterceptionCount=" + interceptionCount +
                    ", unsureSuperclasses=" + unsureSuperclasses +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only the runtime class and interceptionCount, matching hashCode. The
            // owner and unsureSuperclasses are ignored, so infos of different rules with equal
            // counts are equal.
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PartiallyDefinedInfo that = (PartiallyDefinedInfo) o;
            if (interceptionCount != that.interceptionCount) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return interceptionCount;
        }
    }

    public MethodRule(String name, boolean intercepted) {
        this.name = name;
        if (intercepted) {
            markIntercepted();
        }
    }

    public void setParent(MethodRule parent) {
        this.parent = parent;
    }

    public void setChildren(MethodRule[] children) {
        this.children = children;
    }

    public void setImplementingOnly(boolean implementingOnly) {
        if (implementingOnly) {
            flags |= FLAG_IMPLEMENTING_ONLY;
        } else {
            flags &= ~FLAG_IMPLEMENTING_ONLY;
        }
    }

    public boolean isImplementingOnly() {
        return (flags & FLAG_IMPLEMENTING_ONLY) > 0;
    }

    public void markIntercepted() {
        flags |= FLAG_INTERCEPTED;
    }

    public boolean isIntercepted() {
        return (flags & FLAG_INTERCEPTED) > 0;
    }

    public boolean isConfirmed() {
        return (flags & FLAG_CONFIRMED) > 0;
    }

    public void markConfirmed() {
        flags |= FLAG_CONFIRMED;
    }

    public void setTags(Object[] tags) {
        this.tags = tags;
    }

    public void setExtras(Object[] extras) {
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public MethodRule[] getChildren() {
        return children;
    }

    public Object[] getTags() {
        return tags;
    }

    public Object[] getExtras() {
        return extras;
    }

    public boolean accept(Visitor visitor) {
        // current is the node that accept was called on, and it stays that node while the visitor
        // sees every node reached.
        visitor.setCurrent(this);
        return acceptVisitor(visitor);
    }

    protected boolean acceptVisitor(Visitor visitor) {
        // A false from visit stops the whole walk, because each level returns false at once. The
        // order is this node, then the parent and everything its own walk reaches, then each child
        // in array order.
        if (!visitor.visit(this)) {
            return false;
        }
        if (parent != null && !parent.acceptVisitor(visitor)) {
            return false;
        }
        if (children != null) {
            for (MethodRule child : children) {
                if (!child.acceptVisitor(visitor)) {
                    return false;
                }
            }
        }
        return true;
    }

    public PartiallyDefinedInfo createInfo() {
        return new PartiallyDefinedInfo();
    }

    public boolean isFullyIntercepted() {
        // True only if this node, its parent chain and all nodes reached through children are
        // intercepted; a node with no parent and no children depends on its own bit alone.
        if (!isIntercepted()) {
            return false;
        }
        if (parent != null && !parent.isFullyIntercepted()) {
            return false;
        }
        if (children != null) {
            for (MethodRule child : children) {
                if (!child.isFullyIntercepted()) {
                    return false;
                }
            }
        }
        return true;
    }

    public MatchResult matchClassName(String className) {
        if (className.equals(name)) {
            return MatchResult.TRUE;
        }
        // A non-intercepted node with another name answers UNDEFINED without looking at its parent
        // or children.
        if (!isIntercepted()) {
            return MatchResult.UNDEFINED;
        }
        // The result starts as FALSE. A non-TRUE answer from the parent replaces it, and any child
        // answering UNDEFINED turns it to UNDEFINED. Example: an intercepted "a.C" asked for
        // "a.B", with one non-intercepted child "a.D", gives UNDEFINED.
        MatchResult result = MatchResult.FALSE;
        if (parent != null) {
            result = parent.matchClassName(className);
            if (result == MatchResult.TRUE) {
                return MatchResult.TRUE;
            }
        }
        if (children != null) {
            for (MethodRule child : children) {
                MatchResult childResult = child.matchClassName(className);
                if (childResult == MatchResult.TRUE) {
                    return MatchResult.TRUE;
                }
                if (childResult == MatchResult.UNDEFINED) {
                    result = MatchResult.UNDEFINED;
                }
            }
        }
        return result;
    }

    public static enum MatchResult {
        TRUE, FALSE, UNDEFINED
    }

    public static abstract class Visitor {
        protected MethodRule current;

        public void setCurrent(MethodRule current) {
            this.current = current;
        }

        public abstract boolean visit(MethodRule rule);
    }
}
