package com.torrenex.server;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.common.security.PasswordCodec;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.database.DatabaseManager;
import com.torrenex.rmi.api.RemoteServer;
import com.torrenex.rmi.api.ServerApi;
import com.torrenex.server.core.ServerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.torrenex.data.transactions.TransactionTreeInterval.MINUTE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The session of each of three users as the client gets it at login over RMI, on a server that knows vmA (group
 * web) and vmB (group backend/db) and stores for vmA two heap snapshots, the transactions and end-user pages of
 * the two minutes before the current minute N, and an agent folder.
 */
class SessionTest {

	private static final long MIN = 60000;
	private static final int PERSISTENCE = -14;

	@TempDir
	static Path install;

	static ServerTestSupport.Running server;
	static ServerApi admin;
	static ServerApi profiler;
	static ServerApi viewer;
	static VM vmA = new VM(VmType.NAMED, 1, 1, "vmA", "web");
	static VM vmB = new VM(VmType.NAMED, 2, 2, "vmB", "backend/db");
	static long n;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(install.resolve("agent/lib/linux-x64"));
		Files.writeString(install.resolve("agent/torrenex.jar"), "agent jar");
		Files.writeString(install.resolve("agent/lib/linux-x64/libtorrenex.so"), "native library");
		Map<String, String> settings = ServerTestSupport.settings(install);
		server = ServerTestSupport.run(settings);
		server.get(ServerContext.class).addVm(vmA);
		server.get(ServerContext.class).addVm(vmB);
		n = MINUTE.getFloorStartTime(System.currentTimeMillis());

		storeHeap(n - 3 * MIN, 3, 5);
		storeHeap(n - 2 * MIN, 4, 6);
		storeHeap(n + MIN, 9, 9);
		store(TransactionDataType.TRANSACTION, n - 2 * MIN, order(2, 100, 40, 10));
		store(TransactionDataType.TRANSACTION, n - MIN, order(3, 90, 30, 5));
		store(TransactionDataType.END_USER, n - 2 * MIN, endUser(new EndUserTransaction("/index", 2, 100, 2, 300)));
		store(TransactionDataType.END_USER, n - MIN, endUser(new EndUserTransaction("/index", 1, 40, 1, 200)));

		RemoteServer client = (RemoteServer) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(settings.get("remoteServerPort"))).lookup("server");
		client.initializeSystem("admin", "The Admin", "admin@localhost", PasswordCodec.hash("secret"), List.of(), new SmtpConfig(), new GroupConfig());
		admin = (ServerApi) client.login("admin", "secret", false);
		admin.saveUser(new User("profiler", "A Profiler", PasswordCodec.hash("secret"), "profiler@localhost", AccessLevel.PROFILER));
		admin.saveUser(new User("viewer", "A Viewer", PasswordCodec.hash("secret"), "viewer@localhost", AccessLevel.VIEWER));
		profiler = (ServerApi) client.login("profiler", "secret", false);
		viewer = (ServerApi) client.login("viewer", "secret", false);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * A heap snapshot of vmA: java.lang.String (class id 1) and java.lang.Integer (2) with the counts, each
	 * instance 10 bytes.
	 */
	private static void storeHeap(long time, int strings, int integers) throws Exception {
		HeapData heap = new HeapData();
		heap.addEntry(1, strings, 10 * strings);
		heap.addEntry(2, integers, 10 * integers);
		try (Connection connection = server.get(DatabaseManager.class).getConnection(false); Statement statement = connection.createStatement()) {
			statement.execute("MERGE INTO snapshot_names (id, value) VALUES (1, 'java.lang.String'), (2, 'java.lang.Integer')");
			statement.execute("INSERT INTO snapshot (vm_id, type, start_time) VALUES (" + vmA.getId() + ", 1, " + time + ")", Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = statement.getGeneratedKeys(); DataOutputStream out = new DataOutputStream(new FileOutputStream(nextFile(keys)))) {
				out.writeInt(5);
				heap.store(out);
			}
		}
	}

	private static File nextFile(ResultSet keys) throws Exception {
		keys.next();
		return SnapshotFile.getFile(keys.getLong(1));
	}

	/**
	 * /order with the calls and time, calling Order.save with its time, which runs a query with the time.
	 */
	private static TransactionTree order(long calls, long time, long saveTime, long queryTime) {
		TransactionTree root = new TransactionTree();
		TransactionTree order = root.getOrCreateChild(new TransactionTree("/order", TransactionType.WEB, PolicyType.NORMAL.getKey()));
		order.addCount(calls);
		order.addTime(time);
		TransactionTree save = order.getOrCreateChild(new TransactionTree("Order.save", TransactionType.POJO, PolicyType.NORMAL.getKey()));
		save.addCount(calls);
		save.addTime(saveTime);
		Payload query = new Payload();
		query.set(PERSISTENCE, "Customer query", queryTime, calls, "Customer");
		save.addPayload(query);
		return root;
	}

	private static EndUserData endUser(EndUserTransaction page) {
		EndUserData data = new EndUserData();
		data.add(page);
		return data;
	}

	private static void store(TransactionDataType type, long time, Serializable data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(data);
		}
		try (Connection connection = server.get(DatabaseManager.class).getConnection(false);
				PreparedStatement statement = connection.prepareStatement("INSERT INTO " + TransactionDataInterval.MINUTE.getTableName(type)
						+ " (vm_id, start_time, data) VALUES (?, ?, ?)")) {
			statement.setLong(1, vmA.getId());
			statement.setLong(2, time);
			statement.setBytes(3, bytes.toByteArray());
			statement.execute();
		}
	}

	private static long[] values(TelemetryData data) {
		return data.getRootNode().getData().get(0).getPlainScaledData().stream().mapToLong(value -> value.longValue()).toArray();
	}

	@Test
	void initConfigForAdministratorsOnly() throws Exception {
		ServerInitConfig config = admin.getServerInitConfig();
		List<String> tree = new ArrayList<>();
		config.getVmTree().forEach(vm -> tree.add(vm.getDisplayHierarchyPath()));
		assertEquals(List.of("", "backend", "backend/db", "backend/db/vmB", "web", "web/vmA"), tree);
		assertEquals(List.of(vmB, vmA), admin.getVmTree(false));
		assertNotNull(config.getMailSettings());
		assertEquals(List.of("Default"), config.getTransactionSettings().stream().map(FilterSet::getName).toList());
		assertNotNull(config.getViewConfig());

		for (ServerApi below : List.of(profiler, viewer)) {
			assertEquals("Access level Admin is required for this operation", assertThrows(SecurityException.class, below::getServerInitConfig).getMessage());
		}
		assertThrows(SecurityException.class, () -> viewer.saveUser(new User()));
	}

	@Test
	void heapTelemetryOverTheSnapshotsInTheRange() throws Exception {
		TelemetryData counts = viewer.getHeapTelemetry(vmA, n - 3 * MIN, n, "java.lang.String", HeapViewType.CLASSES, HeapValueType.COUNT);
		assertArrayEquals(new long[] {n - 3 * MIN, n - 2 * MIN}, counts.getTimestamps());
		assertArrayEquals(new long[] {3, 4}, values(counts));
		TelemetryData sizes = viewer.getHeapTelemetry(vmA, n - 3 * MIN, n, "java.lang", HeapViewType.PACKAGES, HeapValueType.SIZE);
		assertArrayEquals(new long[] {80, 100}, values(sizes));
		assertEquals(HeapValueType.SIZE.getTelemetryUnit(), sizes.getRootNode().getTelemetryUnit());
		assertArrayEquals(new long[] {0, 0}, values(viewer.getHeapTelemetry(vmA, n - 3 * MIN, n, "com.acme.Order", HeapViewType.CLASSES, HeapValueType.COUNT)));
		assertEquals(0, viewer.getHeapTelemetry(vmB, n - 3 * MIN, n, "java.lang.String", HeapViewType.CLASSES, HeapValueType.COUNT).getTimestamps().length);
	}

	/**
	 * A transaction counts where it is at the top of the tree; aggregated, wherever it is called; the top
	 * telemetry follows a hotspot of the probe type.
	 */
	@Test
	void transactionTelemetryPerTransactionAggregatedAndTop() throws Exception {
		TransactionInfo order = new TransactionInfo("/order", TransactionType.WEB);
		TransactionInfo save = new TransactionInfo("Order.save", TransactionType.POJO);
		TelemetryData calls = viewer.getTransactionTelemetry(vmA, n - 2 * MIN, n, order, TransactionTreeValueType.COUNT, MINUTE);
		assertArrayEquals(new long[] {n - MIN, n}, calls.getTimestamps());
		assertArrayEquals(new long[] {2, 3}, values(calls));
		assertArrayEquals(new long[] {50, 30},
				values(viewer.getTransactionTelemetry(vmA, n - 2 * MIN, n, order, TransactionTreeValueType.AVERAGE, MINUTE)));
		assertArrayEquals(new long[] {0, 0},
				values(viewer.getTransactionTelemetry(vmA, n - 2 * MIN, n, save, TransactionTreeValueType.COUNT, MINUTE)));
		assertArrayEquals(new long[] {2, 3},
				values(viewer.getAggregatedTransactionTelemetry(vmA, n - 2 * MIN, n, save, TransactionTreeValueType.COUNT, MINUTE)));
		assertArrayEquals(new long[] {40, 30},
				values(viewer.getAggregatedTransactionTelemetry(vmA, n - 2 * MIN, n, save, TransactionTreeValueType.TOTAL, MINUTE)));
		assertArrayEquals(new long[] {10, 5}, values(viewer.getTopTransactionTelemetry(vmA, n - 2 * MIN, n, "Customer query",
				TransactionTreeValueType.TOTAL, PERSISTENCE, MINUTE)));
	}

	@Test
	void endUserTelemetryOfAPage() throws Exception {
		TelemetryData loads = viewer.getEndUserTelemetry(vmA, n - 2 * MIN, n, "/index", EndUserValueType.AVERAGE_PAGE_LOAD_TIMES, MINUTE);
		assertArrayEquals(new long[] {n - MIN, n}, loads.getTimestamps());
		assertArrayEquals(new long[] {150, 200}, values(loads));
		assertArrayEquals(new long[] {67, 80}, values(viewer.getEndUserTelemetry(vmA, n - 2 * MIN, n, "/index", EndUserValueType.OVERHEADS, MINUTE)));
		assertArrayEquals(new long[] {0, 0}, values(viewer.getEndUserTelemetry(vmA, n - 2 * MIN, n, "/cart", EndUserValueType.OVERHEADS, MINUTE)));
	}

	/**
	 * The archive holds the agent folder as it lies in the install folder; a viewer may not download it, and
	 * without the folder there is none.
	 */
	@Test
	void agentDownloadFromTheAgentFolder() throws Exception {
		assertEquals(install.resolve("agent/torrenex.jar").toFile().getCanonicalPath(), viewer.getAgentJarPath());
		ArchiveFile archive = profiler.downloadArchive(ArchiveFileType.ZIP);
		assertEquals("torrenex_agent.zip", archive.getName());
		List<String> entries = new ArrayList<>();
		try (InputStream in = RemoteInputStreamClient.wrap(archive.openStream()); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName() + ": " + new String(zip.readAllBytes()));
			}
		}
		assertEquals(List.of("agent/lib/linux-x64/libtorrenex.so: native library", "agent/torrenex.jar: agent jar"), entries);

		assertThrows(SecurityException.class, () -> viewer.downloadArchive(ArchiveFileType.ZIP));
		Files.move(install.resolve("agent"), install.resolve("agent.moved"));
		try {
			assertThrows(FileNotFoundException.class, () -> admin.downloadArchive(ArchiveFileType.ZIP));
		} finally {
			Files.move(install.resolve("agent.moved"), install.resolve("agent"));
		}
	}
}
