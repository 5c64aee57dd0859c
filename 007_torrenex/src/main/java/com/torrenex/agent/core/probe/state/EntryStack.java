package com.torrenex.agent.core.probe.state;

import com.torrenex.agent.core.probe.entry.BaseEntry;

/**
 * The nesting of a probe's intercepted calls on each thread: only the outermost call records an entry.
 */
public class EntryStack {

	public static class EntryFrame {
		private int depth;
		public BaseEntry entry;

		/**
		 * True only for the outermost call.
		 */
		public boolean enter() {
			return depth++ == 0;
		}

		public void setEntry(BaseEntry entry) {
			this.entry = entry;
		}
	}

	private final ThreadLocal<EntryFrame> frames = new ThreadLocal<EntryFrame>() {
		@Override
		protected EntryFrame initialValue() {
			return new EntryFrame();
		}
	};

	public EntryFrame get() {
		return frames.get();
	}

	/**
	 * Leaves a call; the outermost one takes the entry, inner ones give null.
	 */
	public BaseEntry clear() {
		EntryFrame frame = frames.get();
		if (frame.depth > 0 && --frame.depth == 0) {
			BaseEntry entry = frame.entry;
			frame.entry = null;
			return entry;
		}
		return null;
	}
}
