package com.torrenex.data.transactions;

import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.util.Comparables;
import com.torrenex.transactions.cursor.AggregateCursor;
import com.torrenex.transactions.cursor.BaseTransactionCursor;
import com.torrenex.transactions.cursor.HotspotCursor;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The hotspots of one probe type: each payload with its calls and time summed over the transactions, the
 * payloads recorded inside it, and the back traces of the transactions in which it was recorded.
 */
public class ProbeHotspots extends AbstractTransactionData {

	/**
	 * Ordered by description.
	 */
	public abstract static class Entry implements Serializable, Comparable<Entry> {
		private int type;
		private String description;
		private String serverDescription;
		private long count;
		private long time;

		void set(int type, String description, String serverDescription, long count, long time) {
			this.type = type;
			this.description = description;
			this.serverDescription = serverDescription;
			this.count = count;
			this.time = time;
		}

		void add(long count, long time) {
			this.count += count;
			this.time += time;
		}

		public int getType() {
			return type;
		}

		public String getDescription() {
			return description;
		}

		public String getServerDescription() {
			return serverDescription;
		}

		/**
		 * The description with the server that the payload went to, as in "description (server)", where it
		 * has one.
		 */
		public String getFullDescription() {
			return serverDescription == null || serverDescription.isEmpty() ? description : description + " (" + serverDescription + ")";
		}

		public long getCount() {
			return count;
		}

		public long getTime() {
			return time;
		}

		@Override
		public int compareTo(Entry o) {
			return Comparables.compare(description, o.description);
		}
	}

	public static class PrimaryEntry extends Entry {
		private final TransactionTree backtraceTree = new TransactionTree();
		private final Map<SecondaryEntry, SecondaryEntry> secondaryEntries = new LinkedHashMap<SecondaryEntry, SecondaryEntry>();

		public PrimaryEntry(Payload payload) {
			set(payload.getType(), payload.getDescription(), payload.getServerDescription(), payload.getCount(), payload.getTime());
		}

		/**
		 * Adds the calls and time of an equal payload.
		 */
		public void add(Payload payload) {
			add(payload.getCount(), payload.getTime());
		}

		/**
		 * Adds the entry's calls and time to the equal secondary entry, which is made when missing; the
		 * argument itself is not kept.
		 */
		public void addSecondary(SecondaryEntry entry) {
			SecondaryEntry existing = secondaryEntries.get(entry);
			if (existing == null) {
				existing = new SecondaryEntry();
				existing.set(entry.getType(), entry.getDescription(), entry.getServerDescription(), 0, 0);
				secondaryEntries.put(existing, existing);
			}
			existing.add(entry.getCount(), entry.getTime());
		}

		/**
		 * The root of the back traces: below it the nodes that recorded the payload, below each its
		 * callers, nearest first.
		 */
		public TransactionTree getBacktraceTree() {
			return backtraceTree;
		}

		public Collection<SecondaryEntry> getSecondaryEntries() {
			return secondaryEntries.keySet();
		}
	}

	/**
	 * A payload recorded inside a hotspot's payload. Equal by type, description and server.
	 */
	public static class SecondaryEntry extends Entry {

		/**
		 * Takes the payload's values, so that one entry can be reused for many payloads.
		 */
		public SecondaryEntry init(Payload payload) {
			set(payload.getType(), payload.getDescription(), payload.getServerDescription(), payload.getCount(), payload.getTime());
			return this;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SecondaryEntry)) {
				return false;
			}
			SecondaryEntry that = (SecondaryEntry) o;
			return getType() == that.getType() && Objects.equals(getDescription(), that.getDescription())
					&& Objects.equals(getServerDescription(), that.getServerDescription());
		}

		@Override
		public int hashCode() {
			return Objects.hash(getType(), getDescription(), getServerDescription());
		}
	}

	private final List<PrimaryEntry> entries;
	private final int type;

	public ProbeHotspots(List<PrimaryEntry> entries, int type, Map<TransactionTree, AggregateCursor> groupItems,
			BaseTransactionCursor transactionCursor, long[] times, int rangeStart, int rangeEnd, boolean mergePolicies) {
		super(groupItems, transactionCursor, times, rangeStart, rangeEnd, mergePolicies);
		this.entries = entries;
		this.type = type;
	}

	public List<PrimaryEntry> getEntries() {
		return entries;
	}

	/**
	 * The probe type.
	 */
	public int getType() {
		return type;
	}

	@Override
	protected AggregateCursor createGroupOriginCursor(TransactionTree group) {
		return new HotspotCursor(this, group, transactionCursor, mergePolicies);
	}
}
