/*
 * Sends web service client and server events from instrumented code to a WebServiceProbe held in a
 * public static field. Every hook takes a local copy of the field and returns if it is null.
 * Otherwise it makes one probe call and sends any Throwable to onError through the field. The
 * three invoke variants share beginInvoke and endInvoke and differ only in the string literal they
 * pass. This lets one probe method serve all three while still telling them apart. The exit hooks
 * for handle, the invoke variants and invocationHandler receive only the Class and pair with their
 * enter hooks.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.probes.WebServiceProbe;

import java.lang.reflect.Method;

// Static entry points called from instrumented web service code; each forwards to the installed probe.
public class PM33Callee {
	
	/**
	 * Null means no probe is installed, and every hook then returns right away.
	 */
	public static WebServiceProbe probe;

	
	public static void __ejt_i_exit_getPort(java.lang.Object pSreturn, 
		java.lang.Class pSc, 
		java.lang.Object pSservice, 
		java.lang.Object pSseiClass)
		throws java.lang.Throwable
	{
		// The single read keeps the null check and the probe call on the same reference.
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This exit hook receives the intercepted method's return value first, then calls
			// afterCreateDispatch. The last argument is cast to Class, and a non-Class value is
			// caught below and reported.
			probe.afterCreateDispatch(pSreturn, pSc, pSservice, (Class)pSseiClass);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_handle(java.lang.Class pSc, 
		java.lang.Object pSthis, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Enter side of handle. afterAsyncCall in the exit hook below is its closing event.
			probe.captureCorrelation(pSc, pSthis, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_handle(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.afterAsyncCall(pSc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_createDispatch(java.lang.Object pSreturn, 
		java.lang.Class pSc, 
		java.lang.Object pSbindingId)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The return value, the Class and the binding id are passed to afterGetPort without
			// any cast.
			probe.afterGetPort(pSreturn, pSc, pSbindingId);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_invoke_invokeAsync(java.lang.Class pSc, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The literal names the variant. The enter and exit hooks of one variant pass the same
			// string, so each beginInvoke can be matched with its endInvoke.
			probe.beginInvoke("invokeAsync", pSc, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_invoke_invokeAsync(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// This string must match the one passed to beginInvoke above for the probe to pair the
			// two events.
			probe.endInvoke("invokeAsync", pSc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_executeHttp(java.lang.Class pSc, 
		java.lang.Object pSthis, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// The instrumented object and its context argument both reach injectRequestHeader
			// unchanged.
			probe.injectRequestHeader(pSc, pSthis, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_invoke_invokeOneWay(java.lang.Class pSc, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Same beginInvoke path as the other variants; only the literal differs.
			probe.beginInvoke("invokeOneWay", pSc, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_invoke_invokeOneWay(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.endInvoke("invokeOneWay", pSc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_invoke_invoke(java.lang.Class pSc, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Same beginInvoke path; the literal is the plain method name.
			probe.beginInvoke("invoke", pSc, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_invoke_invoke(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			probe.endInvoke("invoke", pSc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_addHeader(java.lang.Class pSc, 
		java.lang.Object pSmc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Only the Class and the context argument are passed on to injectCorrelationHeader.
			probe.injectCorrelationHeader(pSc, pSmc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_enter_invocationHandler(java.lang.Class pSc, 
		java.lang.Object pSq, 
		java.lang.Object pSm, 
		java.lang.Object pSa)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Only the last argument is cast, to Method; the two before it stay plain Objects.
			probe.onInvokeBegin(pSc, pSq, pSm, (Method)pSa);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}
	public static void __ejt_i_exit_invocationHandler(java.lang.Class pSc)
		throws java.lang.Throwable
	{
		WebServiceProbe probe = PM33Callee.probe;
		if(probe == null) {
			return;
		}
		
		try {
			// Exit counterpart of the invocationHandler hook. Like the other exits, it gets only
			// the Class.
			probe.afterInvoke(pSc);
		} catch(Throwable pThrowable) {
			PM33Callee.probe.onError(pThrowable);  
		} 
	}

}
