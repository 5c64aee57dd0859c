package com.torrenex.agent.base.probe2;

/**
 * Uses of a probe that wait until its call site or its type is known to the native agent.
 */
public class DeferredUsages {

	public static class Usage {
		private final int siteId;
		private final int typeId;

		public Usage(int siteId, int typeId) {
			this.siteId = siteId;
			this.typeId = typeId;
		}

		public boolean isSiteDeferred() {
			return siteId != 0;
		}

		public int getSiteId() {
			return siteId;
		}

		public boolean isTypeDeferred() {
			return typeId != 0;
		}

		public int getTypeId() {
			return typeId;
		}
	}
}
