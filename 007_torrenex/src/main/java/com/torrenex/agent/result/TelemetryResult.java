/*
 * Collects JVM and probe telemetry in a singleton and transfers it to the reading side.
 * getInstance starts a daemon thread that samples once a second and adds the values into
 * MetricData sums. write makes that thread emit the latest raw samples, custom @Telemetry values,
 * memory totals, averages of the sums and queued events; computing the averages resets the sums.
 * read parses the same stream into plain fields, measurements, fixed metric arrays and events.
 * metricsByName and events are shared between the thread and writers and guarded by synchronizing
 * on them.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.cache.CalleeBackend;
import com.torrenex.agent.cache.CalleeProbe;
import com.torrenex.agent.callee.TransactionProbeCallee;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.core.MemorySampler.MemorySample;
import com.torrenex.agent.monitor.PayloadCollector;
import com.torrenex.agent.probe2.Unit;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.telemetry.model.TelemetryDescriptor;
import com.torrenex.agent.util.SampleCollector;
import com.torrenex.annotation.Telemetry;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelemetryResult extends TransferResult
{
	/**
	 * Slots in the thread's own MetricData: slot 0 holds the SampleCollector.KIND_CPU sample, slot
	 * 1 the sample of kind 8.
	 */
	public static final int SLOT_COUNT = 2;
	private static final int MAX_SAMPLES = 100;
	private static TelemetryResult instance;
	private TelemetryThread telemetryThread;
	private long totalCpuTime;
	private long userCpuTime;
	private long blockedTime;
	private long waitedTime;
	private long allocatedBytes;
	private List<Measurement> measurements;
	private final Map<String, MetricData> metricsByName = new HashMap<String, MetricData>();
	private final List<TelemetryEvent> events = new ArrayList<TelemetryEvent>();
	private final Map<String, CustomTelemetry> customTelemetries = Collections.synchronizedMap(new HashMap<String, CustomTelemetry>());

	/**
	 * Synchronized so concurrent first calls create exactly one instance and one thread.
	 */
	public static synchronized TelemetryResult getInstance()
	{
		if (instance == null)
		{
			instance = new TelemetryResult();
			instance.startThread();
		}
		return instance;
	}

	private void startThread()
	{
		telemetryThread = new TelemetryThread();
		telemetryThread.start();
	}

	@Override
	public void read(final SerializationContext serializationContext, final DataInputStream dataInputStream) throws IOException
	{
		measurements = new ArrayList<Measurement>();
		while (dataInputStream.readBoolean())
		{
			final Measurement measurement = new Measurement(dataInputStream, serializationContext.getVersion());
			measurements.add(measurement);
		}
		totalCpuTime = dataInputStream.readLong();
		userCpuTime = dataInputStream.readLong();
		blockedTime = dataInputStream.readLong();
		waitedTime = dataInputStream.readLong();
		allocatedBytes = dataInputStream.readLong();
		while (dataInputStream.readBoolean())
		{
			final String name = dataInputStream.readUTF();
			final long[] values = new long[dataInputStream.readInt()];
			for (int i=0; i<values.length; i++)
			{
				values[i] = dataInputStream.readLong();
			}
			metricsByName.put(name, new FixedMetricData(values));
		}
		while (dataInputStream.readBoolean())
		{
			final TelemetryEvent event = new TelemetryEvent();
			event.read(serializationContext, dataInputStream);
			events.add(event);
		}
	}

	@Override
	public void write(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
	{
		// Uses the singleton's thread, not this object's telemetryThread, whichever instance write
		// is called on.
		instance.telemetryThread.writeTelemetry(serializationContext, dataOutputStream);
	}

	public List<TelemetryEvent> getEvents()
	{
		return events;
	}

	/**
	 * Events queue until the next write, which sends and clears them under the same lock.
	 */
	public void addEvent(final String eventName, final LogCategory kind, final boolean error)
	{
		synchronized (events)
		{
			events.add(new TelemetryEvent(eventName, kind, error));
		}
	}

	public long getTotalCpuTime()
	{
		return totalCpuTime;
	}

	public long getUserCpuTime()
	{
		return userCpuTime;
	}

	public long getBlockedTime()
	{
		return blockedTime;
	}

	public long getWaitedTime()
	{
		return waitedTime;
	}

	public long getAllocatedBytes()
	{
		return allocatedBytes;
	}

	public Map<String, MetricData> getMetrics()
	{
		return metricsByName;
	}

	public List<Measurement> getMeasurements()
	{
		return measurements;
	}

	/**
	 * The loop sees the volatile flag at its next check, after at most one second of sleep.
	 */
	public void stop()
	{
		telemetryThread.stopRequested = true;
	}

	public static class Measurement
	{
		private int id;
		private String name;
		private long value;

		/**
		 * version is not used; each measurement is id, name and value, matching the kind, name and
		 * value that writeTelemetry emits per sample.
		 */
		public Measurement(final DataInput dataInput, final int version) throws IOException
		{
			this.id = dataInput.readInt();
			this.name = dataInput.readUTF();
			this.value = dataInput.readLong();
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public long getValue()
		{
			return value;
		}
	}

	/**
	 * Holds averages already computed by the sender; computeAverages returns them unchanged, and
	 * none of the running sums are allocated.
	 */
	private static class FixedMetricData extends MetricData
	{
		private FixedMetricData(final long[] values)
		{
			average = values;
		}

		@Override
		public long[] computeAverages()
		{
			return average;
		}
	}

	public static class MetricData
	{
		/**
		 * Latest raw value per slot; Long.MIN_VALUE marks a slot with no value this round, which
		 * accumulate skips.
		 */
		long[] currentValues;
		long[] averageSum;
		int[] averageDivider;
		long[] average;
		/**
		 * Multiplier applied to each slot's average: 1 by default, 100 for BYTES series with
		 * non-zero kind.
		 */
		int[] weights;

		protected MetricData()
		{
		}

		public MetricData(final int count, final List<TelemetryDescriptor> series)
		{
			this.currentValues = new long[count];
			this.averageDivider = new int[count];
			this.averageSum = new long[count];
			this.average = new long[count];
			this.weights = new int[count];
			Arrays.fill(this.weights, 1);
			if (series != null)
			{
				for (int i = 0; i < series.size(); i++)
				{
					final TelemetryDescriptor telemetry = series.get(i);
					// The descriptor's own index picks the slot, so it has to be below count.
					if (telemetry.getKind() != 0 && telemetry.getUnit() == Unit.BYTES)
					{
						this.weights[telemetry.getIndex()] = 100;
					}
				}
			}
		}

		/**
		 * Averages each slot over the rounds accumulated since the previous call, then clears sums
		 * and dividers. Example: rounds 10, 20, 30 with weight 1 give 60/3 = 20, and with weight
		 * 100 give 6000/3 = 2000. A slot with no rounds reports Long.MIN_VALUE. The returned array
		 * is reused and overwritten by the next call.
		 */
		public synchronized long[] computeAverages()
		{
			for (int i = 0; i < currentValues.length; i++)
			{
				if (averageDivider[i] == 0)
				{
					average[i] = Long.MIN_VALUE;
				}
				else
				{
					average[i] = (averageSum[i] * weights[i]) / averageDivider[i];
				}
				// reset averages
				averageSum[i] = 0;
				averageDivider[i] = 0;
			}
			return average;
		}

		/**
		 * Synchronized with computeAverages, so one round's additions cannot interleave with a
		 * reset.
		 */
		public synchronized void accumulate()
		{
			for (int i = 0; i < currentValues.length; i++)
			{
				if (currentValues[i] > Long.MIN_VALUE)
				{
					averageDivider[i]++;
					averageSum[i] += currentValues[i];
				}
			}
		}

		@Override
		public String toString()
		{
			return "Data{" +
					"currentValues=" + Arrays.toString(currentValues) +
					", averageSum=" + Arrays.toString(averageSum) +
					", averageDivider=" + Arrays.toString(averageDivider) +
					", average=" + Arrays.toString(average) +
					'}';
		}
	}

	private class TelemetryThread extends Thread
	{
		private SampleCollector sampler = new SampleCollector().start();
		private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		private volatile boolean stopRequested;
		private MetricData metricData = new MetricData(SLOT_COUNT, null);
		/**
		 * Raw values from the latest collect; null before the first round, in which case
		 * writeTelemetry emits no sample records.
		 */
		private long[] lastValues;

		private TelemetryThread()
		{
			super(AgentLog.threadGroup, "_torrenex_telemetry");
			setDaemon(true);
		}

		@Override
		public void run()
		{
			while (!stopRequested)
			{
				// Index i of lastValues corresponds to index i of sampler.getSamples(); both this
				// loop and writeTelemetry rely on that pairing.
				lastValues = sampler.collect(false);
				for (int i = 0; i < lastValues.length; i++)
				{
					final int kind = sampler.getSamples().get(i).getKind();
					if (kind == SampleCollector.KIND_CPU)
					{
						metricData.currentValues[0] = lastValues[i];
					}
					else if (kind == 8)
					{
						metricData.currentValues[1] = lastValues[i];
					}
				}
				metricData.accumulate();

				// Fetched once per round and passed to every probe's collector.
				final long[] values = AgentRegistry.getInstance().getCurrentValues();
				synchronized (metricsByName)
				{
					for (final CalleeProbe probe : TransactionProbeCallee.getProbeContexts())
					{
						// Unconfigured or disabled probes are skipped and keep any existing entry;
						// configured probes that are inactive or lack a PayloadCollector backend
						// have their entry removed.
						if (probe.getConfig() != null && probe.getState() != ProbeState.DISABLED)
						{
							final CalleeBackend backend = probe.getBackend();
							if (probe.isActive() && backend instanceof PayloadCollector)
							{
								final int count = probe.getConfig().getCount();
								if (count > 0)
								{
									MetricData md = metricsByName.get(probe.getName());
									// A probe whose count changed gets a fresh MetricData,
									// discarding its accumulated sums.
									if (md == null || md.currentValues.length != count)
									{
										md = new MetricData(count, probe.getConfig().getSeries());
										metricsByName.put(probe.getName(), md);
									}
									final long[] currentValues = md.currentValues;
									// Slots start at Long.MIN_VALUE, so slots the collector leaves
									// unset are skipped by accumulate. If the collector throws,
									// the stack trace is printed and whatever it did set is still
									// accumulated.
									Arrays.fill(currentValues, Long.MIN_VALUE);
									try
									{
										((PayloadCollector)backend).collect(currentValues, values);
									}
									catch (Throwable t)
									{
										t.printStackTrace();
									}
									md.accumulate();
								}
							}
							else
							{
								metricsByName.remove(probe.getName());
							}
						}
					}
				}
				try
				{
					// Sampling period is one second; an interrupt only prints its stack trace and
					// the loop carries on.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Layout matches read. First come true-prefixed sample records and custom values, then
		 * false. Next are five longs: total memory, free memory, the two slot averages and the
		 * thread count, stored by read in that order. Then come true-prefixed metric arrays,
		 * false, true-prefixed events, false.
		 */
		private void writeTelemetry(final SerializationContext serializationContext, final DataOutputStream dataOutputStream) throws IOException
		{
			if (lastValues != null)
			{
				for (int i = 0; i < lastValues.length; i++)
				{
					final MemorySample sample = sampler.getSamples().get(i);
					final int kind = sample.getKind();
					// CPU and kind-8 samples are reported only through the averaged slots, not as
					// raw records.
					if (kind != SampleCollector.KIND_CPU && kind != 8)
					{
						dataOutputStream.writeBoolean(true);
						dataOutputStream.writeInt(sample.getKind());
						dataOutputStream.writeUTF(sample.getName());
						dataOutputStream.writeLong(lastValues[i]);
					}
				}
			}
			if (!customTelemetries.isEmpty())
			{
				// Iterates over an array snapshot so addCustomTelemetry can run concurrently with
				// this loop.
				for (final Object o : customTelemetries.values().toArray())
				{
					final CustomTelemetry telemetry = (CustomTelemetry)o;
					try
					{
						// The annotated method is invoked with no target, i.e. as a static method,
						// and its result is scaled by 100; e.g. 1.234 becomes 123 and 5 becomes
						// 500. A null or non-Number result or a throwing method is logged, and
						// nothing is written for that entry because all writes come after the
						// value is computed.
						final Number value = (Number)telemetry.method.invoke(null);
						final long l;
						if (value instanceof Double || value instanceof Float)
							l = (long)(value.doubleValue() * 100);
						else
							l = value.longValue() * 100;
						dataOutputStream.writeBoolean(true);
						dataOutputStream.writeInt(10);
						dataOutputStream.writeUTF(telemetry.name);
						dataOutputStream.writeLong(l);
					}
					catch (Throwable t)
					{
						AgentLog.error(t);
					}
				}
			}
			dataOutputStream.writeBoolean(false);
			final Runtime runtime = Runtime.getRuntime();
			dataOutputStream.writeLong(runtime.totalMemory());
			dataOutputStream.writeLong(runtime.freeMemory());
			// Averages here and per metric reset the sums, so each write reports the mean since
			// the previous write.
			final long[] averages = metricData.computeAverages();
			dataOutputStream.writeLong(averages[0]);
			dataOutputStream.writeLong(averages[1]);
			dataOutputStream.writeLong(threadMXBean.getThreadCount());
			synchronized (metricsByName)
			{
				for (final Map.Entry<String, MetricData> metric : metricsByName.entrySet())
				{
					dataOutputStream.writeBoolean(true);
					dataOutputStream.writeUTF(metric.getKey());
					final long[] values = metric.getValue().computeAverages();
					dataOutputStream.writeInt(values.length);
					for (final long value : values)
					{
						dataOutputStream.writeLong(value);
					}
				}
			}
			dataOutputStream.writeBoolean(false);
			synchronized (events)
			{
				for (final TelemetryEvent event : events)
				{
					dataOutputStream.writeBoolean(true);
					event.write(serializationContext, dataOutputStream);
				}
				// Cleared under the lock right after sending, so each event goes out in exactly
				// one write.
				events.clear();
			}
			dataOutputStream.writeBoolean(false);
		}
	}

	private static class CustomTelemetry
	{
		Method method;
		Telemetry annotation;
		String name;

		private CustomTelemetry(final Method method, final Telemetry annotation)
		{
			this.method = method;
			this.annotation = annotation;

			// Tabs inside value and line become spaces, so the tab joining them is the only one;
			// e.g. value "Heap" and line "used" give "Heap", a tab, "used".
			this.name = annotation.value().replace('\t', ' ');
			if (!annotation.line().isEmpty())
			{
				this.name += '\t' + annotation.line().replace('\t', ' ');
			}
		}

		@Override
		public String toString()
		{
			return "CustomTelemetry{" +
					"method=" + method +
					", telemetry=" + annotation +
					'}';
		}
	}

	/**
	 * Keyed by the composed name, so a later method with the same value and line replaces the
	 * earlier one.
	 */
	public void addCustomTelemetry(final Method method, final Telemetry telemetry)
	{
		final CustomTelemetry t = new CustomTelemetry(method, telemetry);
		customTelemetries.put(t.name, t);
	}
}
