/*
 * Reports allocations to a native registration method, and each entry point does nothing unless
 * trackingEnabled is set; array allocations are walked so that nested sub-arrays are reported too.
 */
package com.torrenex.agent.base;

public class AllocationTracker
{
	static boolean trackingEnabled = false;

	private static final Class CLASS_TYPE = Class.class;

	static void warmUp()
	{
		boolean oldValue = trackingEnabled;
		// Calling into NativeAllocationHooks loads it and runs its static initializer, which
		// registers the natives; tracking is cleared around this first call and its earlier value
		// restored.
		trackingEnabled = false;
		NativeAllocationHooks.registerAllocation0(new Object(), Object.class);
		trackingEnabled = oldValue;
	}

	public static void onAllocation(Object instance)
	{
		if (trackingEnabled)
		{
			Class clazz = instance.getClass();
			// Objects whose class is exactly Class are not reported.
			if (clazz != CLASS_TYPE)
			{
				NativeAllocationHooks.registerAllocation0(instance, clazz);
			}
		}
	}

	public static void onExactAllocation(Object instance)
	{
		if (trackingEnabled)
		{
			NativeAllocationHooks.registerAllocation0(instance, instance.getClass());
		}
	}

	public static void onArrayAllocation(Object array, int[] dimensions)
	{
		if (trackingEnabled)
		{
			onNestedAllocation(array, dimensions.length);
		}
	}

	public static void onNestedAllocation(Object array, int dimensions)
	{
		if (trackingEnabled)
		{
			// Sub-arrays are reported before the outer array: for new int[2][3], the two rows are
			// reported at dimension 1 and then the outer array, three calls in all.
			if (dimensions > 1)
			{
				Object[] tmpArray = (Object[]) array;
				for (Object element : tmpArray)
				{
					onNestedAllocation(element, dimensions - 1);
				}
			}
			NativeAllocationHooks.registerAllocation0(array, array.getClass());
		}
	}

	public static boolean isTrackingEnabled()
	{
		return trackingEnabled;
	}

	static class NativeAllocationHooks
	{
		static
		{
			try
			{
				NativeAgentMethods.register(NativeAllocationHooks.class, 17);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}

		static native void registerAllocation0(Object instance, Class clazz);
	}
}
