package com.torrenex.data.sampling;

import java.io.Serializable;

/**
 * The position of a sample among the stored ones.
 */
public interface SampleCursor extends Serializable {

	boolean isDataAvailable();

	long getTime();
}
