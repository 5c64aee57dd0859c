/*
 * Array-backed stack of StackEntry frames that never discards entries: pop only moves the top
 * index, and the next push at that slot reinitializes the same object through init. An entry
 * returned by push or peek therefore stays valid only until its slot is pushed again.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.policy.PolicyHandler;
import com.torrenex.agent.tree.CallTree;

import java.util.Arrays;

/**
 * Stack of frame entries that keeps its entry objects and reinitializes them on push.
 */
class CallFrameStack {
	private StackEntry[] frames = new StackEntry[4];
	private int top = -1;
	
	public StackEntry push(long startTime,
			long overdueThreshold,
			CallTree callTree,
			PolicyHandler handler,
			boolean recordingEnabled,
			TransactionDef tx,
			boolean recordingDetectionEnabled,
			boolean overdueDetectionEnabled,
			String transactionUid,
			int stackSize) {
		top++;
		if (top >= frames.length)
			grow();
		StackEntry frame = frames[top];
		if (frame == null)
			frames[top] = frame = new StackEntry();
		frame.init(startTime, overdueThreshold, callTree, handler, recordingEnabled, tx,
				recordingDetectionEnabled, overdueDetectionEnabled, transactionUid, stackSize);
		return frame;
	}
	
	public void pop() {
		if (top > -1)
			top--;
	}
	
	public StackEntry peek() {
		if (top < 0)
			return null;
		return frames[top];
	}
	
	private void grow() {
		// Grows by half again each time, so capacity goes 4, 6, 9, 13.
		int newSize = frames.length + (frames.length >> 1);
		frames = Arrays.copyOf(frames, newSize);
	}

	public int size() {
		return top + 1;
	}

	/**
	 * Reads the raw slot with no check against size(); positions at or above size() may hold
	 * entries retained from earlier pushes, or null.
	 */
	public StackEntry get(int pos) {
		return frames[pos];
	}
	
	
}
