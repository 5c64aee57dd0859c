package com.torrenex.server.data;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.core.engine.recording.timing.TimingCollector;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.JdbcTask;
import com.torrenex.server.core.ServerContext;
import com.torrenex.server.db.SqlDialect;
import com.torrenex.transactions.cursor.BaseTransactionCursor;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the transaction data that the server stores: per interval and data type one table, with one row
 * per VM and granule that holds the granule's data (a transaction tree or end-user data) in Java
 * serialized form. Also names the VMs in the trees.
 */
@Singleton
public class VmDescriptions extends JdbcTask {

	/**
	 * Receives the stored trees of a cursor's window: getTree gives the tree into which the tree of a
	 * VM's granule is merged, or null to skip it, and finishTree is called after each merge.
	 */
	public abstract static class TreeCollector {

		/**
		 * The first granule of the window that held data, and the one after the last.
		 */
		public static class Range {
			private final int start;
			private final int end;

			Range(int start, int end) {
				this.start = start;
				this.end = end;
			}

			public int getStart() {
				return start;
			}

			public int getEnd() {
				return end;
			}
		}

		private Range range;

		public abstract TransactionTree getTree(long vmId, boolean latest);

		/**
		 * Where the times of the merged granules go; none by default.
		 */
		protected TimingCollector getTiming(long vmId, boolean latest) {
			return null;
		}

		protected void finishTree(long vmId, boolean latest) throws SQLException {
		}

		/**
		 * Null when no tree was merged.
		 */
		public Range getRange() {
			return range;
		}

		void addGranule(int index) {
			range = range == null ? new Range(index, index + 1) : new Range(Math.min(range.start, index), Math.max(range.end, index + 1));
		}
	}

	private interface RowHandler {
		void handle(long vmId, long time, Object data) throws Exception;
	}

	@Inject
	private ServerContext serverContext;

	/**
	 * Creates the tables of each interval and data type unless they exist.
	 */
	@Override
	public void postConstruct() {
		runUpdate(Target.DATA, new JdbcUpdate("error creating the transaction data tables") {
			@Override
			public void run(Connection connection) throws Exception {
				try (Statement statement = connection.createStatement()) {
					for (TransactionDataInterval interval : TransactionDataInterval.values()) {
						for (TransactionDataType type : TransactionDataType.values()) {
							SqlDialect.getInstance().createTable(statement, interval.getTableName(type)
									+ " (vm_id BIGINT NOT NULL, start_time BIGINT NOT NULL, data MEDIUMBLOB NOT NULL, PRIMARY KEY (vm_id, start_time))");
						}
					}
				}
			}
		});
	}

	/**
	 * A pooled VM by its pool, another by its name.
	 */
	public static String describe(VM vm) {
		return vm.getType() == VmType.POOLED ? getGroupPath(vm) : vm.getVerbose();
	}

	public static String getGroupPath(VM vm) {
		return vm.getGroupName();
	}

	/**
	 * The name under which the calls from the site's VM are shown.
	 */
	public String getCallSiteName(CallSite site, boolean grouped) {
		VM vm = serverContext.getVm(site.getVmId());
		if (vm == null) {
			return "Called from <unknown>";
		}
		return "Called from " + (grouped || vm.getType() == VmType.POOLED ? describe(vm) : vm.getDisplayHierarchyPath());
	}

	/**
	 * The MIN or MAX of the granule start times from "from" to "to", both included, of the VM or the VMs
	 * of a group; null when there is none.
	 */
	public Long queryDataTime(final String function, final long from, final long to, TransactionDataInterval interval,
			TransactionDataType type, VM vm) {
		final List<Long> ids = vmIds(Collections.singleton(vm));
		final String sql = "SELECT " + function + "(start_time) FROM " + interval.getTableName(type) + " WHERE start_time BETWEEN ? AND ?"
				+ vmCondition(ids);
		return ids.isEmpty() ? null : runQuery(Target.DATA, new JdbcQuery<Long>("error querying " + interval.getTableName(type)) {
			@Override
			public Object run(Connection connection) throws Exception {
				try (PreparedStatement statement = prepare(connection, sql, from, to, ids); ResultSet result = statement.executeQuery()) {
					result.next();
					long time = result.getLong(1);
					return result.wasNull() ? null : time;
				}
			}
		});
	}

	/**
	 * Merges the trees of the VMs, of a group all its VMs, in the cursor's window into the collector's
	 * trees; with mergePolicies the nodes that differ only by policy become one.
	 */
	public void collectForVms(Collection<VM> vms, BaseTransactionCursor cursor, boolean mergePolicies, TreeCollector collector) {
		collect(vmIds(vms), cursor, mergePolicies, collector);
	}

	/**
	 * The same for all VMs.
	 */
	public void collectForCursor(BaseTransactionCursor cursor, boolean mergePolicies, TreeCollector collector) {
		collect(null, cursor, mergePolicies, collector);
	}

	private void collect(List<Long> ids, final BaseTransactionCursor cursor, final boolean mergePolicies, final TreeCollector collector) {
		final long granule = TransactionDataInterval.getInterval(cursor.getInterval(), cursor.isLatest()).getMillis();
		readRows(TransactionDataType.TRANSACTION, cursor, ids, (vmId, time, data) -> {
			TransactionTree tree = collector.getTree(vmId, cursor.isLatest());
			if (tree != null) {
				merge(tree, (TransactionTree) data, mergePolicies);
				TimingCollector timing = collector.getTiming(vmId, cursor.isLatest());
				if (timing != null) {
					timing.add(time);
				}
				collector.addGranule((int) ((time - cursor.getStartTime()) / granule));
				collector.finishTree(vmId, cursor.isLatest());
			}
		});
	}

	private static void merge(TransactionTree target, TransactionTree source, boolean mergePolicies) {
		target.addData(source);
		target.addCallSites(source.getCallSites());
		for (TransactionTree child : source.children()) {
			String policy = mergePolicies ? PolicyType.NORMAL.getKey() : child.getPolicyTypeString();
			merge(target.getOrCreateChild(new TransactionTree(child.getName(), child.getTransactionType(), policy)), child, mergePolicies);
		}
	}

	/**
	 * The end-user data of the cursor's VM or group in its window, the pages of the same name added up;
	 * null when there is none.
	 */
	public EndUserData getEndUserData(TransactionCursor cursor) {
		BaseTransactionCursor base = (BaseTransactionCursor) cursor;
		EndUserData result = new EndUserData();
		readRows(TransactionDataType.END_USER, base, vmIds(Collections.singleton(base.getVm())), (vmId, time, data) -> {
			for (EndUserTransaction transaction : ((EndUserData) data).getTransactions()) {
				result.add(transaction);
			}
		});
		return result.getTransactions().isEmpty() ? null : result;
	}

	/**
	 * Hands each row of the cursor's window to the handler, in the order of time; ids null means all VMs.
	 */
	private void readRows(TransactionDataType type, BaseTransactionCursor cursor, final List<Long> ids, final RowHandler handler) {
		if (ids != null && ids.isEmpty()) {
			return;
		}
		String table = TransactionDataInterval.getInterval(cursor.getInterval(), cursor.isLatest()).getTableName(type);
		final String sql = "SELECT vm_id, start_time, data FROM " + table + " WHERE start_time BETWEEN ? AND ?" + vmCondition(ids)
				+ " ORDER BY start_time";
		final long from = cursor.getStartTime();
		final long to = from + cursor.getInterval().getTimeExtent() - 1;
		runQuery(Target.DATA, new JdbcQuery<Void>("error reading " + table) {
			@Override
			public Object run(Connection connection) throws Exception {
				try (PreparedStatement statement = prepare(connection, sql, from, to, ids); ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						try (ObjectInputStream in = new ObjectInputStream(result.getBinaryStream(3))) {
							handler.handle(result.getLong(1), result.getLong(2), in.readObject());
						}
					}
				}
				return null;
			}
		});
	}

	private static String vmCondition(List<Long> ids) {
		return ids == null ? "" : " AND vm_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
	}

	private static PreparedStatement prepare(Connection connection, String sql, long from, long to, List<Long> ids) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setLong(1, from);
		statement.setLong(2, to);
		for (int i = 0; ids != null && i < ids.size(); i++) {
			statement.setLong(3 + i, ids.get(i));
		}
		return statement;
	}

	/**
	 * The ids of the VMs, a group standing for the known VMs that it holds.
	 */
	private List<Long> vmIds(Collection<VM> vms) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (VM vm : vms) {
			if (vm.isGroupNode()) {
				for (VM known : serverContext.getVms()) {
					if (!known.isGroupNode() && known.isIncluded(vm.getQualifiedIdentifier())) {
						ids.add(known.getId());
					}
				}
			} else {
				ids.add(vm.getId());
			}
		}
		return new ArrayList<Long>(ids);
	}
}
