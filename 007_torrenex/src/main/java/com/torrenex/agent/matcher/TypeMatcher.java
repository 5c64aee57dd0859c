/*
 * Models a type as a node linked to a parent and an array of children, with bit flags recording
 * whether the node is defined, intercepted or has uncertain superclasses. resolve answers, in
 * three states, whether a given name can be reached from a node through these links, treating a
 * node that is not intercepted as having unknown links. accept runs a visitor over the same graph
 * in depth-first order, and isFullyDefined checks that every reachable node is intercepted.
 * PartialMatchInfo is an inner object tied to its owning node that carries an interception count
 * and a set of uncertain superclass names.
 */
package com.torrenex.agent.matcher;

import java.util.HashSet;
import java.util.Set;

public class TypeMatcher {
    private String name;
    private TypeMatcher parent;
    private TypeMatcher[] children;
    private int flags;
    
    private Object[] frameLocals, frameStack;
    
    /**
     * Each flag is a separate bit, so the flags combine freely in the flags field; the constructor
     * can set INTERCEPTED at once.
     */
    public static final int FLAG_DEFINED = 1;
    public static final int FLAG_SUPERCLASSES_UNSURE = 2;
    public static final int FLAG_INTERCEPTED = 4;

    public TypeMatcher(String name, boolean intercepted) {
        this.name = name;
        if (intercepted)
            markIntercepted();
    }
    
    public void setParent(TypeMatcher parent) {
        this.parent = parent;
    }

    public TypeMatcher getParent() {
        return parent;
    }
    
    public void setChildren(TypeMatcher[] children) {
        this.children = children;
    }
    
    public void setSuperclassesUnsure(boolean unsure) {
        if (unsure)
            flags |= FLAG_SUPERCLASSES_UNSURE;
        else
            flags &= ~FLAG_SUPERCLASSES_UNSURE;
    }
    
    public boolean isSuperclassesUnsure() {
        return (flags & FLAG_SUPERCLASSES_UNSURE) > 0;
    }

    public void markIntercepted() {
        flags |= FLAG_INTERCEPTED;
    }
    
    public boolean isIntercepted() {
        return (flags & FLAG_INTERCEPTED) > 0;
    }

    public boolean isDefined() {
        return (flags & FLAG_DEFINED) > 0;
    }

    public void markDefined() {
        flags |= FLAG_DEFINED;
    }

    public void setFrameLocals(Object[] frameLocals) {
        this.frameLocals = frameLocals;
    }

    public void setFrameStack(Object[] frameStack) {
        this.frameStack = frameStack;
    }

    public String getName() {
        return name;
    }
    
    public TypeMatcher[] getChildren() {
        return children;
    }
    
    public Object[] getFrameLocals() {
        return frameLocals;
    }
    
    public Object[] getFrameStack() {
        return frameStack;
    }

    /**
     * The visitor's current node stays set to this start node for the whole walk, while visit gets
     * each node in turn.
     */
    public boolean accept(final MatchVisitor visitor) {
        visitor.setCurrent(this);
        return acceptRecursive(visitor);
    }
    
    /**
     * Visits this node, then the whole parent chain, then each child's subtree, and stops at the
     * first false. No visited set is kept, so a node reachable by two paths is visited once per
     * path.
     */
    protected boolean acceptRecursive(final MatchVisitor visitor) {
        if (!visitor.visit(this))
            return false;
        
        if (parent != null && !parent.acceptRecursive(visitor))
            return false;
        
        if (children != null) {
            for (TypeMatcher child : children) {
                if (!child.acceptRecursive(visitor))
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns TRUE if any reachable node has the given name, and UNDEFINED if a node without the
     * intercepted flag was reached along the way. For example, if A is intercepted and its parent
     * B is not, and neither has the name, B gives UNDEFINED and so does A; if B were intercepted
     * with no links, A would give FALSE.
     */
    public MatchResult resolve(String potential) {
        if (potential.equals(name))
            return MatchResult.TRUE; // return directly if found
        
        // The name check comes first, so a node that is not intercepted can still answer TRUE for
        // its own name.
        if (!isIntercepted())
            return MatchResult.UNDEFINED;
        
        MatchResult result = MatchResult.FALSE; // assume false unless TRUE or UNDEFINED
        if (parent != null) {
            result = parent.resolve(potential);
            
            if (result == MatchResult.TRUE) // return directly if found
                return MatchResult.TRUE;
        }
        
        if (children != null) {
            for (TypeMatcher child : children) {
                MatchResult childResult = child.resolve(potential);
                if (childResult == MatchResult.TRUE) { // rest are not needed
                    return MatchResult.TRUE;
                } else if (childResult == MatchResult.UNDEFINED)
                    result = MatchResult.UNDEFINED;
            }
        }
        
        return result;
    }
    
    public PartialMatchInfo newPartialInfo() {
        return new PartialMatchInfo();
    }
    
    /**
     * Only the intercepted flag counts here, not the defined flag; a single node that is not
     * intercepted anywhere in the reachable graph makes the result false.
     */
    public boolean isFullyDefined() {
        if (!isIntercepted())
            return false;
        
        if (parent != null && !parent.isFullyDefined())
            return false;
        
        if (children != null) {
            for (TypeMatcher child : children) {
                if (!child.isFullyDefined())
                    return false;
            }
        }
        
        return true;
    }
    
    public static enum MatchResult {
        TRUE,
        FALSE,
        UNDEFINED
    }
    
    /**
     * As an inner class, each instance keeps a reference to the TypeMatcher that created it, which
     * getOwner returns.
     */
    public class PartialMatchInfo {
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
        
        public TypeMatcher getOwner() {
            return TypeMatcher.this;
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
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PartialMatchInfo that = (PartialMatchInfo) o;

            if (interceptionCount != that.interceptionCount) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return interceptionCount;
        }
    }
    
    public static abstract class MatchVisitor {
        protected TypeMatcher current;
        
        public void setCurrent(TypeMatcher current) {
            this.current = current;
        }
        
        public abstract boolean visit(TypeMatcher currentMatcher);
    }
}
