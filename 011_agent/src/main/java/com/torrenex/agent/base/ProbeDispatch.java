/*
 * Static entry points that pass an event ID, an anchor class, an event and a payload to
 * ComplexityRegistry.invokeHook, together with zero to five extra objects or an array of them;
 * flush calls ComplexityRegistry.popCall instead.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.complexity.ComplexityRegistry;
import com.torrenex.agent.base.probe2.ProbeRegistry;

/**
 * Every method catches all Throwables and hands them to ProbeRegistry.handleThrowable, so hook
 * failures do not propagate to the caller.
 */
public class ProbeDispatch
{
	public static void fireEvent(int eventID, Class anchorClass, Object event, Object payload)
	{
		try
		{
			// The fixed-arity methods always pass five object slots in the order target, then
			// source1 to source4, and fill unused slots with null; here all five are null.
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, null, null, null, null, null);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void fireEventWithSource(Object target, int eventID, Class anchorClass, Object event, Object payload)
	{
		try
		{
			// Same as fireEvent, except that target fills the first object slot.
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, target, null, null, null, null);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void fireEventWithTwoSources(Object target, Object source1, int eventID, Class anchorClass,
		Object event, Object payload)
	{
		try
		{
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, target, source1, null, null, null);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void fireEventWithThreeSources(Object target, Object source1, Object source2, int eventID,
		Class anchorClass, Object event, Object payload)
	{
		try
		{
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, target, source1, source2, null, null);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
			// Only this method and flush also print the stack trace after handing the throwable to
			// ProbeRegistry.
			t.printStackTrace();
		}
	}

	public static void fireEventWithFourSources(Object target, Object source1, Object source2, Object source3,
		int eventID, Class anchorClass, Object event, Object payload)
	{
		try
		{
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, target, source1, source2, source3, null);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void fireEventWithFiveSources(Object target, Object source1, Object source2, Object source3,
		Object source4, int eventID, Class anchorClass, Object event, Object payload)
	{
		try
		{
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, target, source1, source2, source3, source4);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void fireEventWithArray(Object[] sources, int eventID, Class anchorClass, Object event, Object payload)
	{
		try
		{
			// The array goes in the fifth argument position, in place of the separate target and
			// source objects.
			ComplexityRegistry.invokeHook(eventID, anchorClass, event, payload, sources);
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
		}
	}

	public static void flush()
	{
		try
		{
			ComplexityRegistry.popCall();
		}
		catch (Throwable t)
		{
			ProbeRegistry.handleThrowable(t);
			t.printStackTrace();
		}
	}
}
