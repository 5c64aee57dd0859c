/*
 * Forwards Cassandra driver execute events from instrumented code to a probe held in a public
 * static field. Each of the two execute variants has an enter hook and an exit hook. They pass the
 * tag 0 or 1 to onInvocation and onCompletion, so the probe can tell the variants apart and pair
 * each start with its end. Every hook returns when the field is null and reports any Throwable to
 * onError on its local copy.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.CassandraBaseProbe;
import com.torrenex.agent.api.TimedCollectorHook;

// Static entry points called from instrumented Cassandra driver code; each forwards to the installed probe.
public class PM36Callee {
	
	/**
	 * While this is null, all four hooks return without work.
	 */
	public static TimedCollectorHook probe;

	
	public static void __ejt_i_enter_execute_1(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		// The local copy is used for both the call and the error report, so a concurrent change to
		// the field does not affect this hook.
		CassandraBaseProbe probe = PM36Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 1 identifies this variant, and its exit hook repeats it.
			probe.onInvocation(1, pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_execute_1(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		CassandraBaseProbe probe = PM36Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Matches tag 1 in the enter hook above.
			probe.onCompletion(1, pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_execute_0(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		CassandraBaseProbe probe = PM36Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 0 identifies this variant, and its exit hook repeats it.
			probe.onInvocation(0, pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_execute_0(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		CassandraBaseProbe probe = PM36Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Matches tag 0 in the enter hook above.
			probe.onCompletion(0, pSc);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}

}
