/*
 * Relays remote-call context events from instrumented application server code to a
 * ContextPropagationHook held in a public static field. Each hook copies the field into a local,
 * does nothing when it is null, and otherwise makes one hook call. Any Throwable goes to onError
 * through the field. The client send hooks share beginRemoteCall and endRemoteCall and pass a
 * literal naming the send kind. The wlServer and jbServer exits both call onReturn, and the lookup
 * pair brackets its call with suppress and unsuppress.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.appserver.ContextPropagationHook;

// Static entry points called from instrumented application server code; each forwards to the installed probe.
public class PM34Callee {
	
	/**
	 * When this is null, every hook below is a no-op. It is assigned from outside this class.
	 */
	public static ContextPropagationHook probe;

	
	public static void __ejt_i_enter_wlServer(java.lang.Class pSwlClass, 
		java.lang.Object pSthis, 
		java.lang.Object pSp)
		throws java.lang.Throwable
	{
		// Taking a local copy means a concurrent change to the field cannot turn a passed null
		// check into a null call.
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The three arguments are passed through uncast to applyIncomingAbbrev.
			probe.applyIncomingAbbrev(pSwlClass, pSthis, pSp);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_wlServer(java.lang.Class pSwlClass)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This exit shares onReturn with the jbServer exit. Only the Class is passed, so the
			// hook cannot tell the two apart by method.
			probe.onReturn(pSwlClass);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_client_sendReceive(java.lang.Class pSc, 
		java.lang.Object pSp)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The literal identifies the send kind. Its exit hook passes the same string to
			// endRemoteCall so the two can be paired.
			probe.beginRemoteCall("sendReceive", pSc, pSp);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_client_sendReceive(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This must be the same literal as the enter hook above for start and end to match.
			probe.endRemoteCall("sendReceive", pSc);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_jbServer(java.lang.Class pSc, 
		java.lang.Object pSthis, 
		java.lang.Object pSqueue)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The third argument is cast to Object[]; null passes the cast. Any other type throws
			// ClassCastException, which skips onIncomingArgs and is reported through onError.
			probe.onIncomingArgs(pSc, pSthis, (Object[])pSqueue);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_jbServer(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Same onReturn call as the wlServer exit.
			probe.onReturn(pSnoop);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_wlWriteMsgAbbrevs(java.lang.Class pSwlClass, 
		java.lang.Object pSois, 
		java.lang.Object pSa)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The stream and the other argument are passed uncast to injectAbbrev.
			probe.injectAbbrev(pSwlClass, pSois, pSa);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_jbClient(java.lang.Class pSc, 
		java.lang.Object pSthis, 
		java.lang.Object pSpackager)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Client-side start event. completeRemoteCall in the exit hook below ends it.
			probe.injectContext(pSc, pSthis, pSpackager);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_jbClient(java.lang.Class pSnoop)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.completeRemoteCall(pSnoop);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_client_sendAsync(java.lang.Class pSc, 
		java.lang.Object pSm)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Same beginRemoteCall path as sendReceive, tagged with a different literal.
			probe.beginRemoteCall("sendAsync", pSc, pSm);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_client_sendAsync(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This literal matches the sendAsync enter hook.
			probe.endRemoteCall("sendAsync", pSc);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_wlLookup(java.lang.Class pSwlClass, 
		java.lang.Object pS2itcpsearchreq)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// suppress here and unsuppress in the exit hook bracket the lookup. If the field is
			// null when the exit hook runs, unsuppress is not called for that lookup.
			probe.suppress(pSwlClass, pS2itcpsearchreq);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_wlLookup(java.lang.Class pSwlClass)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Closes the bracket opened by suppress in the enter hook.
			probe.unsuppress(pSwlClass);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_client_sendOneWay(java.lang.Class pSc, 
		java.lang.Object pSm)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Same beginRemoteCall path, tagged sendOneWay.
			probe.beginRemoteCall("sendOneWay", pSc, pSm);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_client_sendOneWay(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		ContextPropagationHook probe = PM34Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This literal matches the sendOneWay enter hook.
			probe.endRemoteCall("sendOneWay", pSc);
		} catch(Throwable pThrowable) {
			PM34Callee.probe.onError(pThrowable);  
		} 
	}

}
