package com.torrenex.agent.core;

import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.trigger.ThresholdRegistry;
import com.torrenex.agent.util.SampleCollector;

import java.util.List;

/**
 * Torrenex memory sampling thread.
 * 
 * Memory is sampled once every 1000ms.
 */
public class MemorySampler extends Thread {

	/** Memory sample collector. */
	private static SampleCollector collector = new SampleCollector();
	/**
	 * This flag is static and starts true, so only the first sampler to run passes the collected
	 * samples to the native side.
	 */
	private static boolean initialized = true;


	/**
	 * Create instance that either consider the thresholds or not
	 * 
	 * @param name the name of this thread
	 * @param issuePeriodicSnapshotsOnly if true, thresholds are not checked and sampling ends
	 *        once the evaluation of a sample returns false
	 */
	public MemorySampler(String name, boolean issuePeriodicSnapshotsOnly) {
		super(name);
		this.recordOnly = issuePeriodicSnapshotsOnly;
		// As a daemon, this thread never keeps the JVM alive.
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
	}

	private boolean recordOnly; 

	/**
	 * Run the sampling loop
	 */
	public void run() {
		if (initialized) {
			initialized = false;
			reportSamples();
		}
		int retry = 1;
		// start() runs once, before the first collect.
		for (collector.start();;) {
			try {
				long[] values = collector.collect(true);
				Runtime rt = Runtime.getRuntime();
				long t = rt.totalMemory();
				long f = rt.freeMemory();
				long m = rt.maxMemory();
				// usage stays -1 when maxMemory reports no limit (Long.MAX_VALUE). Example:
				// t=512MB, f=128MB, m=1024MB gives used=384MB and usage=37, because integer
				// division drops the .5. The product 100*used is computed in long.
				int usage = -1;
				if (m != Long.MAX_VALUE) {
					long used = t - f;
					usage = (int) (100 * used / m); 
				}
					
				boolean reportDirect = evaluateMemory(t, f, values);
				
				// delegate information to trigger for detection 
				if (!recordOnly) {
					ThresholdRegistry.checkThresholds(usage, collector.getState());
				
					// report under the session lock
					synchronized (ProbeControl.getSession().lock) {
						if (reportDirect) {
							ProbeControl.sample();
						}
					}
				} else if (!reportDirect) {
					// record-only sampling stops once the evaluation returns false
					return;
				}
			} catch (Throwable t) {
				// keep sampling
			} finally {
				try {
					// The sleep is in finally, so failed iterations also wait 1000 ms.
					Thread.sleep(1000);
					
					// start the JMX server once the delay count is reached
					if (!recordOnly) {
						// retry counts the sleeps from 1. The JMX server starts once, after sleep
						// number mBeanDelay (with 3, about 3 s in). retry then becomes
						// mBeanDelay+1 and stops counting, so the server is never started again.
						// With mBeanDelay below 1 it never starts.
						if ( retry == AgentConstants.mBeanDelay) {
							AgentControl.startJmxServer();
							retry += 1;
						} else if ( retry < AgentConstants.mBeanDelay) {
							retry += 1;
						}
					}
				} catch (Throwable e) {
					// ignored
				}
			}
		}
	}
	
	/**
	 * Passes the samples collected so far to the native side.
	 */
	private void reportSamples() {
		// Splits the samples into three parallel arrays, where index i describes the same sample
		// in each. Nothing is written when the list is empty.
		List<MemorySample> samples = collector.getSamples();
		if (samples.size() > 0) {
			String[] nameTable = new String[samples.size()];
			int[] kindTable = new int[samples.size()];
			long[] valueTable = new long[samples.size()];
			for (int i = 0; i < samples.size(); i++) {
				MemorySample sample = samples.get(i);
				nameTable[i] = sample.name;
				kindTable[i] = sample.kind;
				valueTable[i] = sample.value;
			}
			writeSamples(nameTable, kindTable, valueTable);
		}
	}

	/**
	 * Evaluate the recording of a memory sample.
	 * 
	 * @param totalMem
	 * @param freeMem
	 * @param values
	 */
	private native boolean evaluateMemory(long totalMem, long freeMem, long[] values);

	/**
	 * Write bulk samples to the native side.
	 * 
	 * @param nameTable the sample names
	 * @param sampleList the sample kinds
	 * @param valueList the sample values
	 */
	public native void writeSamples(String[] nameTable, int[] sampleList, long[] valueList);


	/**
	 * A named sample with its kind and value.
	 */
	public static class MemorySample {
		String name;
		int kind;
		long value;

		/**
		 * Create on with the initial values
		 * 
		 * @param name
		 * @param kind
		 * @param value
		 */
		public MemorySample(String name, int kind, long value) {
			super();
			this.name = name;
			this.kind = kind;
			this.value = value;
		}
		
		/**
		 * Get the name.
		 * @return Returns the name.
		 */
		public String getName() {
			return name;
		}

		/** 
		 * Get the kind.
		 * @return Returns the kind.
		 */
		public int getKind() {
			return kind;
		}

		/**
		 * Get the value.
		 * @return Returns the value.
		 */
		public long getValue() {
			return value;
		}

	}

    /**
     * Obtain the latest value of the sample collector.
     * 
     * @return the latest value
     */
    public static long latestSampleValue() {
		return collector.latestValue();
	}

}
