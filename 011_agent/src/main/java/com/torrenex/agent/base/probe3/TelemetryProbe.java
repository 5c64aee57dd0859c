/*
 * Fills a probe's telemetry values by calling static no-argument methods on the probe class and
 * converting each returned Number into a long, using the entry's unit and scale. It also builds
 * event-type keys, and optional colors, from an enum. Subclasses supply the class through
 * getProbeClass and fill the list returned by getTelemetries, which fillTelemetryData indexes in
 * parallel with the data array.
 */
package com.torrenex.agent.base.probe3;

import com.torrenex.agent.base.conversion.NumberConverter;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.probe2.custom.config.TelemetryEntry;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

abstract public class TelemetryProbe extends AbstractProbe implements TelemetryFiller
{
	private final List<TelemetryEntry> telemetries = new ArrayList<TelemetryEntry>();
	private boolean classNotFoundPrinted = false;
	public TelemetryProbe()
	{
		super(true);
	}

	@Override
	public final void fillTelemetryData(ProbeContext ctx, long data[])
	{
		try
		{
			// The probe class is looked up only when there is at least one slot to fill.
			Class<?> cls = data.length > 0 ? getProbeClass() : null;
			for (int i = 0; i < data.length; i++)
			{
				// Slot i is filled from entry i, so data must not be longer than the telemetry
				// list.
				TelemetryEntry telemetry = telemetries.get(i);
				Method method = telemetry.resolveMethod(cls);
				if (method != null)
				{
					try
					{
						// Invoked with a null receiver, so the method must be static; a null
						// result leaves the slot unchanged.
						Number v = (Number) method.invoke(null, Reflect.NO_ARGS);
						if (v != null)
							data[i] = NumberConverter.convert(v, telemetry.getUnit(), telemetry.getScale());
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only the first missing class is printed for each probe instance, so repeated fills
			// do not flood the output.
			if (!classNotFoundPrinted)
			{
				classNotFoundPrinted = true;
				e.printStackTrace();
			}
		}
	}

	public List<TelemetryEntry> getTelemetries()
	{
		return telemetries;
	}

	@Nullable
	protected abstract Class getProbeClass() throws ClassNotFoundException;
	
	/**
	 * A null or non-enum class gives the single key "Event" with id 0. An enum gives one key per
	 * constant, using its toString, with ids 0 to n-1: an enum with three constants returns {0, 1,
	 * 2}.
	 */
	public static int[] configureCustomTypes(ProbeDescriptor p, Class<?> c)
	{
		if (c == null || !c.isEnum())
		{
			p.addKeys(new String[] {"Event"});
			return new int[] {0};
		}

		Method colorMethod = null;
		try
		{
			colorMethod = c.getMethod("getColor");
			Reflect.makeAccessible(colorMethod);
			// Only a primitive int return type is accepted; a method returning Integer is
			// rejected.
			if (colorMethod.getReturnType() != Integer.TYPE)
				colorMethod = null;
		}
		catch (NoSuchMethodException e)
		{
			colorMethod = null;
		}
		Object consts[] = c.getEnumConstants();
		int[] ids = new int[consts.length];
		String keys[] = new String[consts.length];
		int settingIds[] = new int[consts.length];
		for (int i = 0; i < consts.length; i++)
		{
			Object o = consts[i];
			keys[i] = o.toString();
			if (colorMethod != null)
			{
				try
				{
					Integer color = (Integer) colorMethod.invoke(o, Reflect.NO_ARGS);
					if (color != null)
					{
						settingIds[i] = color.intValue();
					}
					else
					{
						System.err.println("JProfiler> ERROR: getColor returned null for enum constant " + o);
						// Clearing colorMethod skips the color lookup for the remaining constants
						// and stops setting ids from being added for any of them.
						colorMethod = null;
					}
				}
				catch (InvocationTargetException ite)
				{
					Throwable t = ite;
					// The target's own exception is printed instead of the reflective wrapper.
					if (t.getCause() != null)
						t = t.getCause();
					System.err.println("JProfiler> ERROR: could not invoke getColor for enum constant " + o + ":");
					t.printStackTrace();
					colorMethod = null;
				}
				catch (Throwable t)
				{
					if (t.getCause() != null)
						t = t.getCause();
					System.err.println("JProfiler> ERROR: could not invoke getColor for enum constant " + o + ": " + t.toString());
					colorMethod = null;
				}
			}
			// The id equals the constant's position, which matches its ordinal for an enum.
			ids[i] = i;
		}
		p.addKeys(keys);
		if (colorMethod != null)
			p.addSettingIds(settingIds);
		return ids;
	}
}
