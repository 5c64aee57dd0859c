/*
 * Forwards RMI events from instrumented RMI and JDK transport methods to a single RmiProbe held in
 * a public static field. Each hook copies that field into a local and returns at once when it is
 * null. Otherwise it makes one probe call, first casting some arguments to concrete RMI or
 * reflection types. Any Throwable from a cast or the call is passed to onError through the field,
 * so the instrumented method goes on unless onError itself throws. The invoke and dispatch hooks
 * come as enter/exit pairs, so the probe gets a start and an end event for each.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.RmiProbe;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

// Static entry points called from instrumented RMI code; each forwards to the installed probe.
public class PM32Callee {
	
	/**
	 * While this is null, every hook in the class returns without doing any work. It is assigned
	 * from outside this class.
	 */
	public static RmiProbe probe;

	
	public static void __ejt_i_enter_releaseInputStream(java.lang.Class pSc, 
		java.lang.Object pSmiri)
		throws java.lang.Throwable
	{
		// Reading the field once keeps the null test and the probe call on the same object, even
		// if another thread replaces the field in between.
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		// Catching every Throwable here keeps a probe failure out of the RMI call being traced and
		// reports it to onError instead.
		try {
			probe.onReadSplit(pSc, pSmiri);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_getInputStream(java.lang.Class pSc, 
		java.lang.Object pSmiri)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// No cast is done on this path, so the probe gets both arguments exactly as the
			// instrumented code passed them.
			probe.wrapInput(pSc, pSmiri);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_logCallException(java.lang.Class pSc, 
		java.lang.Object pSmiri, 
		java.lang.Object pSexThrowable)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The third argument is cast to Throwable. A non-Throwable value raises
			// ClassCastException, which the catch below reports like any other probe error.
			probe.onError(pSc, pSmiri, (Throwable)pSexThrowable);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_executeCall(java.lang.Class pSc, 
		java.lang.Object pSmiri)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// A call object that is not a StreamRemoteCall fails this cast, so onWriteHeader is
			// skipped and the exception goes to onError.
			probe.onWriteHeader(pSc, (StreamRemoteCall)pSmiri);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_invoke(java.lang.Class pSc, 
		java.lang.Object pSref, 
		java.lang.Object pSmiri, 
		java.lang.Object pSmethod)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The last argument is cast to Method before onCallStart runs; onCallEnd in the exit
			// hook below is its matching end event.
			probe.onCallStart(pSc, pSref, pSmiri, (Method)pSmethod);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	/**
	 * Exit counterpart of the invoke hook. It passes only the Class, so onCallEnd gets no call
	 * arguments.
	 */
	public static void __ejt_i_exit_invoke(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.onCallEnd(pSc);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_tcpGetInputStream(java.lang.Class pSc, 
		java.lang.Object pScnx)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The connection object goes through uncast; ensurePushback does any type checks it
			// needs.
			probe.ensurePushback(pSc, pScnx);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_getOutputStream(java.lang.Class pSc, 
		java.lang.Object pSref, 
		boolean pSreuse)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The boolean flag is passed through unchanged.
			probe.wrapOutput(pSc, pSref, pSreuse);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_init(java.lang.Class pSc, 
		java.lang.Object pSthis, 
		java.lang.Object pScnx, 
		int pSid)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The connection is cast to Connection and the int id is passed as is. A wrong type
			// fails the cast and is reported through onError.
			probe.onConnection(pSc, pSthis, (Connection)pScnx, pSid);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_logCall(java.lang.Class pSc, 
		java.lang.Object pSsuc, 
		java.lang.Object pSmStub)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.onMethodArgument(pSc, pSsuc, pSmStub);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_dispatch(java.lang.Class pSc, 
		java.lang.Object pSa, 
		java.lang.Object pSb, 
		java.lang.Object pSd)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Dispatch start event. onCallFinish in the matching exit hook below closes it.
			probe.onServerCall(pSc, pSa, pSb, pSd);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_dispatch(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		RmiProbe probe = PM32Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.onCallFinish(pSc);
		} catch(Throwable pThrowable) {
			PM32Callee.probe.onError(pThrowable);  
		} 
	}

}
