/*
 * Contract for the component that records probe data. Registration calls for sources, methods and
 * metrics return long ids. Transactions are started or looked up as TraceNode values that may be
 * null, and phases and completion take MetricsNode data. Values and sessions are stored or found
 * by id or name, and flush ends the set of operations.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.base.descriptors.ProbeVersion;
import com.torrenex.agent.base.probe2.AbbrevCodec;
import com.torrenex.agent.base.probe2.TraceNode;

import javax.annotation.Nullable;

public interface ProbeBackend {

	boolean isActive();

	long registerSource(ProbeVersion version, int extraFlags, boolean sampled);

	long registerSourceSampled(ProbeVersion version, int extraFlags, boolean sampled,
			boolean verbose);

	long registerMethod(int sourceTypeId, String methodName, int returnTypeFlag, boolean sampled);

	/**
	 * May return null, so a caller has to check the node before handing it to completeTransaction.
	 */
	@Nullable
	TraceNode startTransaction(boolean verbose, boolean callArgs, int obtainRef);

	@Nullable
	TraceNode findTransaction(boolean sampled, boolean recordedArgAvail, int returnPresence);

	void beginPhase(MetricsNode callNode, int isLast);

	void completeTransaction(TraceNode probeNode, MetricsNode callNode, int attrNames);

	long currentTimeNanos();

	long registerMetricSampled(String metricName, int unit, boolean millis, boolean trace);

	long registerMetric(String metricName, int unit, boolean millis);

	boolean storeValue(long valueId, Object object);

	boolean storeValueIfAbsent(long keyId, Object key, boolean logNewSession);

	/**
	 * Annotated nullable; createIfNeeded is a request, so callers still check the result for null.
	 */
	@Nullable
	AbbrevCodec findSession(String sessionId, String sessionManagerName, boolean createIfNeeded);

	void flush();
}
