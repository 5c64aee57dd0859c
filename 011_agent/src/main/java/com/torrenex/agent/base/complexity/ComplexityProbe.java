package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.callback.ComputeLongCallback;
import com.torrenex.agent.base.complexity.ComplexityRegistry.Lookup;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectHashMap;
import com.torrenex.agent.impl.util.collection.primitive.LongIterator;
import com.torrenex.agent.runtime.util.collections.primitive.LongObjectMap;
import java.util.Iterator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.GuardedBy;

/**
 * Collects call durations by input value for one intercepted method and turns them into batches.
 */
class ComplexityProbe {

	/**
	 * Set the system property to true to print script failures. Otherwise they silently yield -1.
	 */
	private final static boolean debugComplexity = Boolean.getBoolean("jprofiler.debugComplexity");
	/** Maximum number of distinct inputs to record. Default is 100000. */
	private final static int maxRecording = Integer.getInteger("jprofiler.maxComplexityRecording", 100000);
	/** Maximum number of data points sent without combining them into buckets. Default is 750. */
	private final static int maxDataPoints = Integer.getInteger("jprofiler.maxComplexityDataPoints", 750);
	/** Number of buckets used when there are too many data points. Default is 500. */
	private final static int bucketCount = Integer.getInteger("jprofiler.complexityBuckets", 500);

	private final String scriptName;
	private final int compiledId;
	private final String className;
	private final String methodName;
	private final String signature;
	/** Recorded durations by input value */
	@GuardedBy("inputToData")
	private final LongObjectHashMap<Bucket> data = new LongObjectHashMap<Bucket>();

	public ComplexityProbe(String scriptName, int compiledId, String className, String methodName, String signature) {
		this.scriptName = scriptName;
		this.compiledId = compiledId;
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
	}

	/**
	 * Getter for className.
	 * @return className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Getter for methodName.
	 * @return methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Getter for signature.
	 * @return signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Computes the input value which is to be counted for complexity.
	 * @param clazz the class passed to the script
	 * @param lookup the lookup for the script callback
	 * @param value the first argument
	 * @param arguments the further arguments
	 * @return the computed value, or -1 if there is none
	 */
	public long invoke(Class clazz, Lookup lookup, Object value, Object[] arguments) {
		// The callback is looked up on every call. A missing one yields -1.
		ComputeLongCallback delegate = lookup.lookupProbe(scriptName, compiledId);
		if (delegate != null) {
			// Any Throwable from the script becomes -1, so the profiled method never sees it.
			try {
				return delegate.computeLongArgs(GlobalContextStore.getInstance(), clazz, value, arguments);
			} catch (Throwable t) {
				if (debugComplexity) {
					t.printStackTrace();
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Computes the input value which is to be counted for complexity.
	 * @param clazz the class passed to the script
	 * @param lookup the lookup for the script callback
	 * @param arc1 the argument
	 * @param arc2 the argument
	 * @param arc3 the argument
	 * @param arc4 the argument
	 * @param arc5 the argument
	 * @param arc6 the argument
	 * @return the computed value, or -1 if there is none
	 */
	public long invoke(Class clazz, Lookup lookup, Object arc1, Object arc2, Object arc3, Object arc4, Object arc5, Object arc6) {
		ComputeLongCallback delegate = lookup.lookupProbe(scriptName, compiledId);
		if (delegate != null) {
			try {
				return delegate.computeLong(GlobalContextStore.getInstance(), clazz, arc1, arc2, arc3, arc4, arc5, arc6);
			} catch (Throwable t) {
				if (debugComplexity) {
					t.printStackTrace();
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Records complexity.
	 * @param input the input value
	 * @param durationInNanos the method execution duration in nanoseconds
	 */
	public void record(long input, long durationInNanos) {
		// Every read and write of data locks on the map itself.
		synchronized (data) {
			Bucket getExisting = data.get(input);
			if (getExisting != null) {
				getExisting.add(durationInNanos);
			} else if (data.size() < maxRecording) {
				data.put(input, new Bucket(durationInNanos));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ComplexityConfiguration{");
		sb.append("scriptName='").append(scriptName).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Returns all data gathered so far and clears it. A chunk size of 1 means one point per input.
	 */
	public ComplexityBatch drain() {
		long chunkSize = 1;
		List<DataPoint> dataPoints = new ArrayList<DataPoint>();
		try {
			synchronized (data) {
				// Up to maxDataPoints inputs are sent as they are. Beyond that, inputs are merged
				// into equal-width chunks.
				if (data.size() <= maxDataPoints) {
					Iterator<LongObjectMap.Entry<Bucket>> items = data.entryIterator();
					while (items.hasNext()) {
						LongObjectMap.Entry<Bucket> element = items.next();
						dataPoints.add(new DataPoint(element.getLongKey(), element.getValue()));
					}
				} else {
					long min = Long.MAX_VALUE;
					long max = Long.MIN_VALUE;
					LongIterator keys = data.keyIterator();
					while (keys.hasNext()) {
						long key = keys.next();
						min = Math.min(min, key);
						max = Math.max(max, key);
					}
					long distance = max - min;
					// Example: keys from 0 to 10000 with 500 buckets give a chunk size of 20. A
					// result below 2 is raised to 2.
					chunkSize = Math.round(distance / (double) bucketCount);
					if (chunkSize < 2) {
						chunkSize = 2;
					}
					// The extra slot holds max. In the example, 10000/20 = 500, and that is the
					// last of 501 slots.
					DataPoint[] chunks = new DataPoint[(int) (distance / chunkSize + 1)];
					Iterator<LongObjectMap.Entry<Bucket>> items = data.entryIterator();
					while (items.hasNext()) {
						LongObjectMap.Entry<Bucket> inputData = items.next();
						int at = (int) ((inputData.getLongKey() - min) / chunkSize);
						if (chunks[at] == null) {
							// A chunk is labelled with the lowest input it can hold.
							chunks[at] = new DataPoint(min + (at * chunkSize));
						}
						chunks[at].add(inputData.getValue());
					}
					// Empty slots are dropped.
					for (DataPoint dp : chunks) {
						if (dp != null) {
							dataPoints.add(dp);
						}
					}
				}
				// Not reached if an exception occurs earlier. In that case the data is kept and
				// the batch may be partial.
				data.clear();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return new ComplexityBatch(className, methodName, signature, chunkSize, dataPoints);
	}

	/**
	 * Call count and summed nanoseconds for one input. For example, three calls of 10, 20 and 30
	 * give count 3 and total 60.
	 */
	public static class Bucket {

		int count = 1;
		long total;

		public Bucket(long firstEntry) {
			total = firstEntry;
		}

		public void add(long input) {
			count++;
			total += input;
		}

	}
}
