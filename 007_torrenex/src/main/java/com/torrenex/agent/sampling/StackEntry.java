package com.torrenex.agent.sampling;

import com.torrenex.agent.calltree.OverdueRecord;
import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.policy.PolicyHandler;
import com.torrenex.agent.tree.CallTree;
import com.torrenex.annotation.ReentryInhibition;

import java.lang.annotation.Annotation;
import java.util.IdentityHashMap;

import net.jcip.annotations.GuardedBy;

/**
 * One open transaction on a ThreadTracker stack. init resets every field, so an instance can be
 * reinitialised.
 */
public class StackEntry
{
    /**
     * Scope markers stored in reentryType are negative, 0 is the default, and idFor gives
     * annotations positive ids starting at 1.
     */
    private static final int DEFAULT_ID = 0;
    private static final int GROUP_ID = -1;
    private static final int DEV_OPS_ID = -2;
    private static final int ALL_ID = -3;

    @GuardedBy("devOpsAnnotationIds") private static final IdentityHashMap<Annotation, Integer> annotationIds = new IdentityHashMap<Annotation, Integer>();
    @GuardedBy("devOpsAnnotationIds") private static int nextAnnotationId = 1;

	long startTime;
	long overdueAfter;
	CallTree tree;
	PolicyHandler policyHandler;
	boolean sampled;
	TransactionDef transactionDef;
	boolean splitTree;
	boolean recordingSuppressed;
	private String reentryGroup;
	private int reentryType;
	private boolean devOpsEntry;
	
	int entryCount;

	boolean overdue;
	OverdueRecord overdueRecord;
	String usedError;

	public StackEntry init(long start,long overdueDistance,CallTree callTree,PolicyHandler handler,boolean sampledFlag, TransactionDef transactionDef, boolean splitTreeFlag, boolean suppressAlways, String group, int devOpsId)
	{
	    startTime = start;
		overdueAfter = overdueDistance;
		tree = callTree;
		policyHandler = handler;
		sampled = sampledFlag;
		this.transactionDef = transactionDef;
		splitTree = splitTreeFlag;
		this.recordingSuppressed = suppressAlways;
		this.reentryGroup = group;
		this.reentryType = devOpsId;
		devOpsEntry = transactionDef != null && transactionDef.getTransactionType() == TransactionType.DEVOPS;
		// Starts at 1. Each reentry adds one, and releaseEntry removes one.
		entryCount = 1;
		overdue = false;
		overdueRecord = null;
		usedError = null;
		return this;
	}

	public PolicyHandler getPolicyHandler()
	{
		return policyHandler;
	}

	public boolean isSampled()
	{
		return sampled;
	}

	public boolean releaseEntry()
	{
		// Returns true on the last release, and on any release below zero.
		return --entryCount <= 0;
	}

	/**
	 * False means the call is a reentry and has been counted. True means a new transaction should
	 * be pushed. name must not be null.
	 */
	public boolean isReentrant(String name, TransactionDef def, String groupName, int devOpsId) {
		if (matchesReentry(def, groupName, devOpsId)) {
			this.entryCount++;
			return false;
		} else if (tree != null && name.equals(tree.getName())) {
			this.entryCount++;
			return false;
		}

		return true;
	}

	/**
	 * Determines if a {@link com.torrenex.agent.config.transactions.TransactionDef} is already contained in the
	 * current transactions. We have to consider the re-entrancy rules specified for the DEV_OPS type,
	 * if the stored devOps id is a negative value. If it is greater than 0, we're looking for the exact instance.
	 *
	 * @param def the transaction definition to check for
	 * @param groupName the transaction group name to check for
	 * @param devOpsId the devOpsId to check for
	 * @return if this invocation is a reentry
	 */
	protected boolean matchesReentry(TransactionDef def, String groupName, int devOpsId) {
		if (this.devOpsEntry) {
			// A positive id from idFor matches only the same annotation.
			if (this.reentryType > 0) {
				return devOpsId == this.reentryType;
			}
			// A devOps entry whose reentryType is 0 matches nothing.
			switch (this.reentryType) {
				case ALL_ID:
					return true;
				case DEV_OPS_ID:
					return def != null && TransactionType.DEVOPS == def.getTransactionType();
				case GROUP_ID:
					// Group names are compared by reference.
					return def != null && this.reentryGroup != null && this.reentryGroup == resolveGroup(def, groupName);
			}
		} else if (this.transactionDef != null) {
			// Non-devOps entries follow the inhibition setting of their own definition.
			switch (this.transactionDef.getNaming().getReentryInhibition()) {
				case ALL:
					return true;
				case TYPE:
					return def != null && this.transactionDef.getTransactionType() == def.getTransactionType();
				case GROUP:
					return def != null && this.transactionDef.getUsedGroup() == resolveGroup(def, groupName);
				case DEF:
					return this.transactionDef == def;
			}
		}
		return false;
	}

	/**
	 * Resolves the group name. For {@link com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef}s
	 * we can only return the group name that was determined at runtime, otherwise the fixed group name.
	 *
	 * @param def the transaction definition to resolve the group name for
	 * @param groupName the groupname determined at runtime (might be null)
	 * @return the resolved group name
	 */
	protected String resolveGroup(TransactionDef def, String groupName) {
		if (def instanceof DevOpsAnnotatedTransactionDef) {
			return groupName;
		} else {
			return def.getUsedGroup();
		}
	}

	public String getUsedError()
	{
		return usedError;
	}

	public void setUsedError(String usedError)
	{
		this.usedError = usedError;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public boolean isOverdue()
	{
		return overdue;
	}

	public void setOverdue(boolean overdue)
	{
		this.overdue = overdue;
	}

	public CallTree getTree()
	{
		return tree;
	}

	@Override
	public String toString() {
		return "StackEntry{" +
				"startTime=" + startTime +
				", overdue=" + overdue +
				", tree=" + tree +
				", entryCount=" + entryCount +
				'}';
	}

	public OverdueRecord getOverdueRecord()
	{
		return overdueRecord;
	}

    /**
     * The number that stands for the entry method of a call rule: the hashes of class and method name.
     */
    public static long encode(String entryClass, String entryMethod) {
        return ((long) entryClass.hashCode() << 32) | (entryMethod.hashCode() & 0xffffffffL);
    }

    public static Integer idFor(ReentryInhibition scope, Annotation sourceAnnotation) {
        switch (scope) {
            case GROUP:
                return GROUP_ID;
            case DEV_OPS:
                return DEV_OPS_ID;
            case ALL:
                return ALL_ID;
            case ANNOTATION:
                // Identity-keyed, so equal but distinct annotation instances get different ids.
                synchronized (annotationIds) {
                    Integer id = annotationIds.get(sourceAnnotation);
                    if (id == null) {
                        id = nextAnnotationId++;
                        annotationIds.put(sourceAnnotation, id);
                    }
                    return id;
                }
        }
        // Scopes not listed above fall back to DEFAULT_ID; a null scope throws in the switch.
        return DEFAULT_ID;
    }
}
