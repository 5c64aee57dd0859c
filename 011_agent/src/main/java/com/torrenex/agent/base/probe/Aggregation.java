package com.torrenex.agent.base.probe;

/**
 * Denotes the type of aggregation performed on the object ids specified with {@link Probes#addMetric(String, String[], ControlObjectType, Aggregation)}.
 */
public enum Aggregation {
	
		TIMES("Times"),
		
		COUNT("Counts"),
		
		THROUGHPUT("Throughput");
		
		private final String label;
		
		Aggregation(String label) {
			this.label = label;
		}
		
		/**
		 * Labels differ from constant names, for example COUNT prints as Counts, so use name()
		 * with valueOf.
		 */
		@Override
		public String toString() {
			return label;
		}
}
