package com.torrenex.agent.base;

/**
 * What the native agent hands to the probe registry with a dump or recording request.
 */
public class Notifications {

	/**
	 * A probe that is told about dumps and recordings: it counts the notifications until reset.
	 */
	public static class Probe {
		private final String name;
		private int count;

		public Probe(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public synchronized void notifyProbe() {
			count++;
		}

		public synchronized int getCount() {
			return count;
		}

		public synchronized void reset() {
			count = 0;
		}
	}
}
