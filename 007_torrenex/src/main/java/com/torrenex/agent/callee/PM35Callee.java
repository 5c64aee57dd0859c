/*
 * Forwards MongoDB driver operations from instrumented code to a tracer held in a public static
 * field, with one enter hook and one exit hook per operation. Each hook reads the field into a
 * MongoDbTracer local, returns when it is null, and otherwise calls one trace or end method. Any
 * Throwable goes to onError on that same local. The four queryOp variants all go to traceFind and
 * onFindEnd with an integer tag from 0 to 3, so one probe method handles them and can match each
 * start with its end. The exit hooks pass only the Class.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.MongoDbTracer;
import com.torrenex.agent.api.OtherOperationsHook;

// Static entry points called from instrumented MongoDB driver code; each forwards to the installed probe.
public class PM35Callee {
	
	/**
	 * A null value here turns every hook in this class into an immediate return.
	 */
	public static OtherOperationsHook probe;

	
	public static void __ejt_i_enter_findAndModify(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSstartTime, 
		boolean pSerror)
		throws java.lang.Throwable
	{
		// One read of the field serves the null check, the trace call and the error report.
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The boolean flag goes to traceFindAndModify along with the two object arguments,
			// unchanged.
			probe.traceFindAndModify(pSc, pSshouldApply, pSstartTime, pSerror);
		} catch(Throwable pThrowable) {
			// The error is reported on the local copy, not by reading the field again. The probe
			// that failed gets the report, and a field that became null in the meantime is never
			// dereferenced.
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_findAndModify(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for findAndModify, called with the Class only.
			probe.onFindAndModifyEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_aggregate(java.lang.Class pSc, 
		java.lang.Object pSq, 
		java.lang.Object pSp)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Start event for aggregate. onAggregateEnd in the exit hook below closes it.
			probe.traceAggregate(pSc, pSq, pSp);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_aggregate(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.onAggregateEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_queryOp_3(java.lang.Class pSnoop, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 3 marks this queryOp variant. Its exit hook passes the same 3, so the probe can
			// pair the two calls.
			probe.traceFind(3, pSnoop, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_queryOp_3(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The 3 here must equal the tag in the enter hook above.
			probe.onFindEnd(3, pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_queryOp_2(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 2 for this variant, repeated in its exit hook.
			probe.traceFind(2, pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_queryOp_2(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Matches tag 2 in the enter hook.
			probe.onFindEnd(2, pSc);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_queryOp_1(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 1 for this variant, repeated in its exit hook.
			probe.traceFind(1, pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_queryOp_1(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Matches tag 1 in the enter hook.
			probe.onFindEnd(1, pSc);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_queryOp_0(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Tag 0 for this variant, repeated in its exit hook.
			probe.traceFind(0, pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_queryOp_0(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Matches tag 0 in the enter hook.
			probe.onFindEnd(0, pSc);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_mapReduce(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Start event for mapReduce; both object arguments are passed uncast.
			probe.traceMapReduce(pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_mapReduce(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for mapReduce.
			probe.onMapReduceEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_command(java.lang.Class pSc, 
		java.lang.Object pSshouldApply, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Start event for command. onCommandEnd in the exit hook below closes it.
			probe.traceCommand(pSc, pSshouldApply, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_command(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.onCommandEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_insert(java.lang.Class pSc, 
		java.lang.Object pSdocument, 
		java.lang.Object pSmongoOpts)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The options argument is cast to java.util.List, and null passes the cast. Any other
			// type throws ClassCastException, which skips traceInsert and is sent to onError.
			probe.traceInsert(pSc, pSdocument, (java.util.List)pSmongoOpts);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_insert(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for insert.
			probe.onInsertEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_group(java.lang.Class pSc, 
		java.lang.Object pScommand, 
		java.lang.Object pSdetails)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Start event for group; the command and details objects are passed uncast.
			probe.traceGroup(pSc, pScommand, pSdetails);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_group(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for group.
			probe.onGroupEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_bulk(java.lang.Class pSc, 
		java.lang.Object pSshould_apply, 
		java.lang.Object pSrequests)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Start event for bulk writes; the requests object is passed without a cast.
			probe.traceBulkWrite(pSc, pSshould_apply, pSrequests);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_bulk(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for bulk writes.
			probe.onBulkWriteEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_go(java.lang.Class pSnoop, 
		java.lang.Object pSnoop2, 
		java.lang.Object pSservers, 
		java.lang.Object pSreference)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// All four arguments go to traceQuery unchanged.
			probe.traceQuery(pSnoop, pSnoop2, pSservers, pSreference);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_go(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		MongoDbTracer probe = PM35Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// End event for the go hook above.
			probe.onQueryEnd(pSnoop);
		} catch(Throwable pThrowable) {
			probe.onError(pThrowable);  
		} 
	}

}
