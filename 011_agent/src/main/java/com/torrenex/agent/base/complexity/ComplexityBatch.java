package com.torrenex.agent.base.complexity;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The data points that one complexity method collected while recording was on.
 */
public class ComplexityBatch {

	private final String className;
	private final String methodName;
	private final String signature;
	private final long chunkSize;
	private final List<DataPoint> dataPoints;

	public ComplexityBatch(String className, String methodName, String signature, long chunkSize, List<DataPoint> dataPoints) {
		this.className = className;
		this.methodName = methodName;
		this.signature = signature;
		this.chunkSize = chunkSize;
		this.dataPoints = dataPoints;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getSignature() {
		return signature;
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}

	/**
	 * The method, the chunk size, the number of points and the points.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeUTF(className);
		out.writeUTF(methodName);
		out.writeUTF(signature);
		out.writeLong(chunkSize);
		out.writeInt(dataPoints.size());
		for (DataPoint dataPoint : dataPoints) {
			dataPoint.write(out);
		}
	}
}
