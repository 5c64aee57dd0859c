package com.torrenex.server;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.core.remote.site.CallSite;
import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.hotspots.TransactionCursorProvider;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.database.DatabaseManager;
import com.torrenex.server.core.ServerContext;
import com.torrenex.transactions.cursor.BaseTransactionCursor;
import com.torrenex.transactions.cursor.CallSiteCursor;
import com.torrenex.transactions.cursor.OriginCursor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.torrenex.data.transactions.TransactionTreeInterval.MINUTE;
import static com.torrenex.data.transactions.TransactionTreeInterval.TEN_MINUTE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Transaction trees stored for two VMs: vmA's transaction Order.save calls vmB from call site 1:7, where
 * the incoming call runs Store.put > Store.flush and Audit.log. vmA has data in the minutes N-12, N-1 and N,
 * vmB in N-1 and N; N is the current minute, so the latest ten-minute window [N-9, N] holds N-1 and N.
 */
class TransactionDataTest {

	private static final long MIN = 60000;
	private static final String NORMAL = PolicyType.NORMAL.getKey();
	private static final CallSite SITE = new CallSite(1, 7);
	private static final int PERSISTENCE = -14;

	@TempDir
	static Path install;

	static ServerTestSupport.Running server;
	static TransactionCursorProvider provider;
	static VM vmA = new VM(VmType.NAMED, 1, 1, "vmA", "web");
	static VM vmB = new VM(VmType.NAMED, 2, 2, "vmB", "backend");
	static VM vmC = new VM(VmType.NAMED, 3, 3, "vmC", "backend");
	static long n;

	@BeforeAll
	static void storeTrees() throws Exception {
		server = ServerTestSupport.run(ServerTestSupport.settings(install));
		provider = server.get(TransactionCursorProvider.class);
		for (VM vm : List.of(vmA, vmB, vmC)) {
			server.get(ServerContext.class).addVm(vm);
		}
		n = MINUTE.getFloorStartTime(System.currentTimeMillis());
		store(TransactionDataType.TRANSACTION, vmA, n - 12 * MIN, treeA(5));
		store(TransactionDataType.TRANSACTION, vmA, n - MIN, treeA(2));
		store(TransactionDataType.TRANSACTION, vmA, n, treeA(1));
		store(TransactionDataType.TRANSACTION, vmB, n - MIN, treeB(2, true));
		store(TransactionDataType.TRANSACTION, vmB, n, treeB(1, false));
		store(TransactionDataType.END_USER, vmA, n - MIN, endUser(new EndUserTransaction("/index", 2, 100, 2, 300)));
		store(TransactionDataType.END_USER, vmB, n, endUser(new EndUserTransaction("/index", 1, 40, 1, 200),
				new EndUserTransaction("/cart", 1, 10, 1, 50)));
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static TransactionTree treeA(int calls) {
		TransactionTree root = new TransactionTree();
		node(node(root, "/order", TransactionType.WEB, calls, 50 * calls), "Order.save", TransactionType.POJO, calls, 20 * calls)
				.addCallSites(Set.of(SITE));
		return root;
	}

	/**
	 * The incoming call, with the calls and times of the stores below it and, in the first minute, of
	 * Audit.log; Store.flush records a query with a statement inside, Audit.log another query.
	 */
	private static TransactionTree treeB(int calls, boolean audit) {
		TransactionTree root = new TransactionTree();
		TransactionTree remote = node(root, SITE.toString(), TransactionType.REMOTE, calls, 15 * calls + (audit ? 15 : 0));
		TransactionTree put = node(remote, "Store.put", TransactionType.POJO, calls, 15 * calls + (audit ? 10 : 0));
		Payload query = payload("Customer query", "Customer", calls, 4 * calls);
		Payload statement = new Payload();
		statement.set(-1, "SELECT", 3 * calls, calls, null);
		query.addChild(statement);
		node(put, "Store.flush", TransactionType.POJO, calls, 5 * calls).addPayload(query);
		if (audit) {
			node(remote, "Audit.log", TransactionType.POJO, 1, 5).addPayload(payload("Order query", "Order", 1, 3));
		}
		return root;
	}

	private static TransactionTree node(TransactionTree parent, String name, TransactionType type, long calls, long time) {
		TransactionTree node = parent.getOrCreateChild(new TransactionTree(name, type, NORMAL));
		node.addCount(calls);
		node.addTime(time);
		return node;
	}

	private static Payload payload(String description, String key, long calls, long time) {
		Payload payload = new Payload();
		payload.set(PERSISTENCE, description, time, calls, key);
		return payload;
	}

	private static EndUserData endUser(EndUserTransaction... pages) {
		EndUserData data = new EndUserData();
		for (EndUserTransaction page : pages) {
			data.add(page);
		}
		return data;
	}

	private static void store(TransactionDataType type, VM vm, long time, Serializable data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		try (Connection connection = server.get(DatabaseManager.class).getConnection(false);
				PreparedStatement statement = connection.prepareStatement("INSERT INTO " + TransactionDataInterval.MINUTE.getTableName(type)
						+ " (vm_id, start_time, data) VALUES (?, ?, ?)")) {
			statement.setLong(1, vm.getId());
			statement.setLong(2, time);
			statement.setBytes(3, bytes.toByteArray());
			statement.execute();
		}
	}

	private static TransactionTree child(TransactionTree parent, String name) {
		for (TransactionTree child : parent.children()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		throw new AssertionError(name + " not below " + parent.getName() + ": " + names(parent));
	}

	private static List<String> names(TransactionTree parent) {
		List<String> names = new ArrayList<>();
		parent.children().forEach(child -> names.add(child.getName()));
		names.sort(null);
		return names;
	}

	private static void assertNode(TransactionTree node, long calls, long time) {
		assertEquals(calls, node.getCount(), node.getName());
		assertEquals(time, node.getTime(), node.getName());
	}

	/**
	 * The calls at the calling VM's transactions that a cursor of the called VM leads to.
	 */
	private static TransactionTree callerTree(BaseTransactionCursor cursor) {
		return child(provider.getTreeData(cursor, false, false).getTransactionTree(), "/order");
	}

	@Test
	void seekNextPreviousAndRebase() {
		BaseTransactionCursor latest = (BaseTransactionCursor) provider.newCursor(vmA, MINUTE, TransactionDataType.TRANSACTION);
		assertEquals(n, latest.getStartTime());
		assertTrue(latest.isLatest() && latest.isDataAvailable());

		BaseTransactionCursor previous = (BaseTransactionCursor) provider.previousCursor(latest);
		assertEquals(n - MIN, previous.getStartTime());
		assertEquals(0, previous.getGap());
		BaseTransactionCursor oldest = (BaseTransactionCursor) provider.previousCursor(previous);
		assertEquals(n - 12 * MIN, oldest.getStartTime());
		assertEquals(10 * MIN, oldest.getGap());
		assertFalse(((BaseTransactionCursor) provider.previousCursor(oldest)).isDataAvailable());

		assertEquals(n - MIN, provider.nextCursor(oldest).getStartTime());
		assertTrue(((BaseTransactionCursor) provider.nextCursor(previous)).isLatest());

		// the stored minute nearest to N-11 is N-12
		BaseTransactionCursor seek = (BaseTransactionCursor) provider.seekCursor(vmA, MINUTE, TransactionDataType.TRANSACTION, n - 11 * MIN + 30000);
		assertEquals(n - 12 * MIN, seek.getStartTime());
		assertFalse(seek.isLatest());

		BaseTransactionCursor rebased = (BaseTransactionCursor) provider.rebaseCursor(oldest, vmA, TEN_MINUTE);
		assertEquals(TEN_MINUTE.getFloorStartTime(n - 12 * MIN), rebased.getStartTime());
		assertTrue(rebased.isDataAvailable());
		BaseTransactionCursor rebasedLatest = (BaseTransactionCursor) provider.rebaseCursor(latest, vmB, TEN_MINUTE);
		assertTrue(rebasedLatest.isLatest());
		assertEquals(n - 9 * MIN, rebasedLatest.getStartTime());

		BaseTransactionCursor empty = (BaseTransactionCursor) provider.newCursor(vmC, MINUTE, TransactionDataType.TRANSACTION);
		assertFalse(empty.isDataAvailable());
		assertThrows(IllegalArgumentException.class, () -> provider.nextCursor(new OriginCursor().filter(new TransactionTree(), latest)));
	}

	@Test
	void treeAndFlatTreeMergedAcrossVmsAndIntervals() {
		TransactionCursor all = provider.newCursor(null, TEN_MINUTE, TransactionDataType.TRANSACTION);
		TransactionTree tree = provider.getTreeData(all, true, true).getTransactionTree();
		assertEquals(List.of("/order", "Audit.log", "Store.put"), names(tree));
		assertNode(child(tree, "/order"), 3, 150);
		assertNode(child(child(tree, "/order"), "Order.save"), 3, 60);
		assertNode(child(child(tree, "Store.put"), "Store.flush"), 3, 15);

		TransactionTree flat = provider.getFlatTreeData(all, true, true).getTransactionTree();
		assertEquals(List.of("/order", "Audit.log", "Order.save", "Store.flush", "Store.put"), names(flat));
		assertNode(child(flat, "/order"), 3, 90);
		assertNode(child(child(flat, "Order.save"), "/order"), 3, 60);
		assertNode(child(child(flat, "Store.flush"), "Store.put"), 3, 15);
	}

	@Test
	void hotspotsWithBackTraces() {
		TransactionCursor cursorB = provider.newCursor(vmB, TEN_MINUTE, TransactionDataType.TRANSACTION);
		ProbeHotspots hotspots = provider.getHotspots(cursorB, false, PERSISTENCE);
		assertEquals(2, hotspots.getEntries().size());
		ProbeHotspots.PrimaryEntry customer = hotspots.getEntries().stream().filter(e -> e.getDescription().equals("Customer query"))
				.findFirst().orElseThrow();
		assertEquals(3, customer.getCount());
		assertEquals(12, customer.getTime());
		ProbeHotspots.SecondaryEntry statement = customer.getSecondaryEntries().iterator().next();
		assertEquals("SELECT", statement.getDescription());
		assertEquals(3, statement.getCount());
		assertEquals(9, statement.getTime());

		TransactionTree calledFrom = child(child(child(customer.getBacktraceTree(), "Store.flush"), "Store.put"), "Called from web/vmA");
		assertNode(calledFrom, 3, 12);
		assertNode(child(callerTree((BaseTransactionCursor) hotspots.getOriginCursor(calledFrom)), "Order.save"), 3, 12);
	}

	@Test
	void transactionsAndTheirDataPerTypeAndEndUserData() {
		TransactionCursor all = provider.newCursor(null, TEN_MINUTE, TransactionDataType.TRANSACTION);
		assertEquals(Set.of(new TransactionInfo("/order", TransactionType.WEB), new TransactionInfo("Order.save", TransactionType.POJO),
				new TransactionInfo("Store.put", TransactionType.POJO), new TransactionInfo("Store.flush", TransactionType.POJO),
				new TransactionInfo("Audit.log", TransactionType.POJO)), provider.getTransactions(all));

		BaseTransactionCursor cursorB = (BaseTransactionCursor) provider.newCursor(vmB, TEN_MINUTE, TransactionDataType.TRANSACTION);
		ProbeHotspots orders = provider.getTransactionData(cursorB, false, false, PERSISTENCE, "Order");
		assertEquals(List.of("Order query"), orders.getEntries().stream().map(ProbeHotspots.Entry::getDescription).toList());

		EndUserData endUser = provider.getEndUserData(provider.newCursor(null, TEN_MINUTE, TransactionDataType.END_USER));
		EndUserTransaction index = endUser.getTransactions().stream().filter(t -> t.getName().equals("/index")).findFirst().orElseThrow();
		assertEquals(3, index.getTransactionCount());
		assertEquals(500, index.getDuration());
		assertEquals(2, endUser.getTransactions().size());
		assertEquals(1, provider.getEndUserData(provider.newCursor(vmA, TEN_MINUTE, TransactionDataType.END_USER)).getTransactions().size());
		assertNull(provider.getEndUserData(provider.newCursor(vmC, TEN_MINUTE, TransactionDataType.END_USER)));
	}

	@Test
	void crossVmCallsResolvedToTheCallingTransactions() {
		BaseTransactionCursor cursorA = (BaseTransactionCursor) provider.newCursor(vmA, TEN_MINUTE, TransactionDataType.TRANSACTION);
		TransactionTree save = child(child(provider.getTreeData(cursorA, false, false).getTransactionTree(), "/order"), "Order.save");
		TransactionTree called = provider.getTreeData(new CallSiteCursor(cursorA, save.getCallSites()), false, false).getTransactionTree();
		assertEquals(List.of("backend/vmB"), names(called));
		assertNode(child(child(called, "backend/vmB"), "Store.put"), 3, 55);

		BaseTransactionCursor cursorB = (BaseTransactionCursor) provider.newCursor(vmB, TEN_MINUTE, TransactionDataType.TRANSACTION);
		TransactionTreeData treeB = provider.getTreeData(cursorB, false, false);
		TransactionTree calledFrom = child(treeB.getTransactionTree(), "Called from web/vmA");
		assertNode(child(callerTree(treeB.getGroupCursor(calledFrom)), "Order.save"), 3, 60);
		assertNode(child(callerTree(treeB.getOriginCursor(calledFrom)), "Order.save"), 3, 60);

		// the parent path Store.flush > Store.put narrows the calls to the inherent time of Store.flush
		TransactionTreeData flatB = provider.getFlatTreeData(cursorB, false, false);
		TransactionTree pathEnd = child(child(child(flatB.getTransactionTree(), "Store.flush"), "Store.put"), "Called from web/vmA");
		assertNode(child(callerTree(flatB.getOriginCursor(pathEnd)), "Order.save"), 3, 15);
	}
}
