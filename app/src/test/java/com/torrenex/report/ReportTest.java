package com.torrenex.report;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.shared.common.stats.Counter;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.enduser.EndUserTransaction;
import com.torrenex.agent.payload.GroupPayload;
import com.torrenex.agent.payload.Payload;
import com.torrenex.agent.payload.VmPayload;
import com.torrenex.agent.tree.policy.PolicyType;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.report.writer.ReportBuilder;
import com.torrenex.report.writer.ReportBuilder.Format;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import static com.torrenex.agent.config.transactions.TransactionType.WEB;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each report written as JSON, XML and CSV and read back.
 */
class ReportTest {

	private static final int JDBC = TorrenexProbe.JDBC.getProbeType();
	private static final String NORMAL = PolicyType.NORMAL.getKey();

	@Test
	void callTreeAndTransactionTree() throws Exception {
		CallTreeNode root = new CallTreeNode();
		CallTreeNode run = (CallTreeNode) root.getOrCreateChild(new CallTreeNode(null, "com.A", "run", 10));
		CallTreeNode call = (CallTreeNode) run.getOrCreateChild(new CallTreeNode(null, "com.B", "call", 20));
		CallTreeNode filtered = (CallTreeNode) run.getOrCreateChild(new CallTreeNode(null, CallTreeNode.FILTERED, null, 0));
		run.addTime(2_000_000);
		call.addTime(3_000_000);
		filtered.addTime(1_000_000);
		CallTreeReport calls = new CallTreeReport("calltree", root).setSorted(true);

		JsonElement json = json(calls);
		assertEquals("milliseconds", at(json, "timeUnit").getAsString());
		JsonElement a = at(json, "calltree", "children", 0);
		assertEquals("com.A run 10 6 2", text(a, "className", "methodName", "lineNumber", "time", "inherent"));
		assertEquals("Time in fully filtered methods 1", text(at(a, "children", 0), "type", "time"));
		assertFalse(at(a, "children", 0).getAsJsonObject().has("inherent"));
		assertEquals("com.B call 20 3 3", text(at(a, "children", 1), "className", "methodName", "lineNumber", "time", "inherent"));
		Document xml = xml(calls);
		assertEquals("com.A 2", x(xml, "/data/calltree/children/element/@className") + " " + x(xml, "/data/calltree/children/element/@inherent"));
		assertEquals("com.B", x(xml, "/data/calltree/children/element/children/element[2]/@className"));
		// Only the first level makes rows; the special nodes make none.
		assertEquals(List.of(List.of("className", "methodName", "lineNumber", "time", "inherent"), List.of("com.A", "run", "10", "6", "2")),
				csv(calls, Format.CSV));

		TransactionTree tree = new TransactionTree();
		TransactionTree get = tree.getOrCreateChild(new TransactionTree("GET /x", WEB, NORMAL));
		get.addCount(2);
		get.addTimeRecursive(5000);
		get.addPayload(payload(new Payload(), JDBC, "select 1", 3000, 2));
		TransactionTree failed = tree.getOrCreateChild(new TransactionTree("POST /y", WEB, "java.io.IOException"));
		failed.addCount(1);
		failed.addTimeRecursive(1000);
		TransactionTreeReport transactions = new TransactionTreeReport("tree", tree).setSorted(true).setIncludeDetails(true);

		json = json(transactions);
		JsonElement first = at(json, "tree", "children", 0);
		assertEquals("GET /x 5000 2 web", text(first, "name", "time", "count", "type"));
		assertFalse(first.getAsJsonObject().has("policy"));
		assertEquals("select 1 3000 2", text(at(first, "payload", "jdbc", 0), "name", "time", "count"));
		assertEquals("POST /y error java.io.IOException", text(at(json, "tree", "children", 1), "name", "policy", "error"));
		xml = xml(transactions);
		assertEquals("select 1", x(xml, "/data/tree/children/element[1]/payload/jdbc/element/@name"));
		assertEquals("java.io.IOException", x(xml, "/data/tree/children/element[2]/@error"));
		assertEquals(List.of(List.of("name", "time", "count", "type", "policy"), List.of("GET /x", "5000", "2", "web", "normal"),
				List.of("POST /y", "1000", "1", "web", "error: java.io.IOException")), csv(transactions, Format.CSV_SEMI_COLON));
	}

	@Test
	void hotspotsAndPayloads() throws Exception {
		ProbeHotspots.PrimaryEntry select = new ProbeHotspots.PrimaryEntry(payload(new Payload(), JDBC, "select 1", 3000, 2));
		select.add(payload(new Payload(), JDBC, "select 1", 1000, 1));
		select.addSecondary(new ProbeHotspots.SecondaryEntry().init(payload(new Payload(), 42, "custom call", 500, 1)));
		TransactionTree caller = select.getBacktraceTree().getOrCreateChild(new TransactionTree("GET /x", WEB, NORMAL));
		caller.addCount(3);
		caller.addTime(4000);
		ProbeHotspots hotspots = new ProbeHotspots(new ArrayList<>(List.of(select)), JDBC, null, null, null, 0, 0, false);
		HotspotsReport hotspotsReport = new HotspotsReport(hotspots, TorrenexProbe.JDBC);

		JsonElement json = json(hotspotsReport);
		assertEquals("jdbc", at(json, "type").getAsString());
		JsonElement entry = at(json, "hotspots", 0);
		assertEquals("select 1 4000 3", text(entry, "name", "time", "count"));
		assertEquals("custom call", at(entry, "associated", "custom42", 0, "name").getAsString());
		assertEquals("GET /x 3", text(at(entry, "backtraces", "children", 0), "name", "count"));
		Document xml = xml(hotspotsReport);
		assertEquals("custom call", x(xml, "/data/hotspots/element/associated/custom42/element/@name"));
		assertEquals("GET /x", x(xml, "/data/hotspots/element/backtraces/children/element/@name"));
		assertEquals(List.of(List.of("name", "time", "count", "server"), List.of("select 1", "4000", "3", "null")), csv(hotspotsReport, Format.CSV));

		GroupPayload call = payload(new GroupPayload("vm1"), JDBC, "select 2", 700, 1);
		call.setOtherServer("db1");
		call.addChild(payload(new Payload(), TorrenexProbe.MONGO_DB.getProbeType(), "find", 300, 1));
		VmPayload other = payload(new VmPayload("vm2"), TorrenexProbe.MONGO_DB.getProbeType(), "find", 300, 1);
		PayloadReport payloads = new PayloadReport(List.of(other, call), JDBC);

		json = json(payloads);
		assertEquals(1, at(json, "payload").getAsJsonArray().size());
		assertEquals("select 2 700 1 db1 vm1", text(at(json, "payload", 0), "name", "time", "count", "server", "vm"));
		assertEquals("find", at(json, "payload", 0, "associated", "mongo_db", 0, "name").getAsString());
		assertEquals("vm1 find", x(xml(payloads), "/data/payload/element/@vm") + " "
				+ x(xml(payloads), "/data/payload/element/associated/mongo_db/element/@name"));
		assertEquals(List.of(List.of("name", "time", "count", "server", "vm"), List.of("select 2", "700", "1", "db1", "vm1")), csv(payloads, Format.CSV));
	}

	@Test
	void alertsGroupViolationsAndEndUserTransactions() throws Exception {
		VM group = new VM(VmType.GROUP, 2, 0, "a", "");
		VM vm = new VM(VmType.NAMED, 1, 1, "vm1", "a");
		AlertsReport alerts = new AlertsReport(List.of(new Alert(group, 60_000, LogCategory.ERROR, "Down", null),
				new Alert(group, 0, LogCategory.WARNING, "Heap high", vm))).setSorted(true);

		JsonElement json = json(alerts);
		assertEquals("Warning 1970-01-01T00:00:00Z Heap high a/vm1", text(at(json, "alerts", 0), "severity", "time", "description", "lastVm"));
		assertEquals("Error a", text(at(json, "alerts", 1), "severity", "lastVm"));
		assertEquals("Down", x(xml(alerts), "/data/alerts/element[2]/@description"));
		assertEquals(List.of("Error", "1970-01-01T00:01:00Z", "Down", "a"), csv(alerts, Format.CSV).get(2));

		PersistentTelemetryIdentifier heap = new PersistentTelemetryIdentifier("heap", "");
		PersistentTelemetryIdentifier cpu = new PersistentTelemetryIdentifier("cpu", "");
		Group<Map<ThresholdIdentifier, Counter>> root = new Group<>(HashMap.class, null);
		root.getData().put(new ThresholdIdentifier(heap), new Counter(3));
		root.getData().put(new ThresholdIdentifier(cpu, "busy"), new Counter(1));
		root.getData().put(new ThresholdIdentifier(new PersistentTelemetryIdentifier("gone", "")), new Counter(9));
		Group<Map<ThresholdIdentifier, Counter>> child = root.getOrCreateGroupChild(new VmIdentifier("a", VmType.GROUP));
		child.getData().put(new ThresholdIdentifier(heap), new Counter(3));
		child.getVmDataMap().put(vm, Map.of(new ThresholdIdentifier(heap), new Counter(3)));
		GroupReport groups = new GroupReport(root, Map.of("heap", new TelemetryType(heap, "Heap"), "cpu", new TelemetryType(cpu, "CPU")))
				.setSorted(true);

		json = json(groups);
		assertEquals(2, at(json, "group", "violations").getAsJsonArray().size());
		assertEquals("CPU busy 1", text(at(json, "group", "violations", 0), "telemetry", "customName", "count"));
		assertEquals("Heap 3", text(at(json, "group", "violations", 1), "telemetry", "count"));
		assertFalse(at(json, "group", "violations", 1).getAsJsonObject().has("customName"));
		assertEquals("a 3 vm1", text(at(json, "group", "groups", 0), "name") + " " + text(at(json, "group", "groups", 0, "violations", 0), "count")
				+ " " + text(at(json, "group", "groups", 0, "vms", 0), "name"));
		assertEquals("3", x(xml(groups), "/data/group/groups/element[@name='a']/vms/element[@name='vm1']/violations/element/@count"));
		// Flat output: the top group's violations only, each with a custom name.
		assertEquals(List.of(List.of("telemetry", "customName", "count"), List.of("CPU", "busy", "1"), List.of("Heap", "null", "3")),
				csv(groups, Format.CSV));

		EndUserData endUser = new EndUserData();
		endUser.add(new EndUserTransaction("/index", 2, 100_000_000, 4, 800_000_000));
		endUser.add(new EndUserTransaction("/cart", 1, 10_000_000, 0, 0));
		TransactionsReport transactions = new TransactionsReport(endUser).setSorted(true);

		json = json(transactions);
		assertEquals("/cart 1 10 0 0", text(at(json, "transactions", 0), "name", "transactionCount", "transactionDuration", "samples", "duration"));
		assertFalse(at(json, "transactions", 0).getAsJsonObject().has("overhead"));
		// 200 ms a page load, 50 ms of it in the server.
		assertEquals("/index 100 800 75", text(at(json, "transactions", 1), "name", "transactionDuration", "duration", "overhead"));
		assertEquals("75", x(xml(transactions), "/data/transactions/element[2]/@overhead"));
		assertEquals(List.of("/cart", "1", "10", "0", "0", "-1"), csv(transactions, Format.CSV).get(1));
	}

	@Test
	void heapHistogramAndTelemetryData() throws Exception {
		HeapData heap = new HeapData();
		heap.addEntry(1, 10, 160);
		heap.setNameForId(1, "java.lang.String");
		heap.addEntry(2, 5, 80);
		heap.setNameForId(2, "com.A");
		HeapHistogramReport histogram = new HeapHistogramReport(heap).setSorted(true);

		assertEquals("com.A 5 80", text(at(json(histogram), "heapHisto", 0), "className", "count", "size"));
		assertEquals("java.lang.String", x(xml(histogram), "/data/heapHisto/element[2]/@className"));
		assertEquals(List.of("java.lang.String", "10", "160"), csv(histogram, Format.CSV).get(2));

		TelemetryNode node = new TelemetryNode("Heap", false);
		node.setTelemetryUnit(TelemetryUnit.BYTES, 1);
		node.addData("used", "", new long[] {15, 25, 35});
		node.addData("free", "", new long[] {5});
		TelemetryDataReport telemetry = new TelemetryDataReport(new long[] {1000, 2000, 3000}, node);

		JsonElement json = json(telemetry);
		assertEquals("Heap bytes", text(json, "description", "unit"));
		assertEquals("1000 1.5 0.5", text(at(json, "data", 0), "time", "used", "free"));
		// A series shorter than the time stamps gives null.
		assertEquals("3000 3.5", text(at(json, "data", 2), "time", "used"));
		assertTrue(at(json, "data", 2, "free").isJsonNull());
		Document xml = xml(telemetry);
		assertEquals("bytes 2.5 null", x(xml, "/data/@unit") + " " + x(xml, "/data/data/element[2]/@used") + " " + x(xml, "/data/data/element[2]/@free"));
		assertEquals(List.of(List.of("time", "used", "free"), List.of("1000", "1.5", "0.5"), List.of("2000", "2.5", "null"), List.of("3000", "3.5", "null")),
				csv(telemetry, Format.CSV));
	}

	@Test
	void transactionGraph() throws Exception {
		Map<String, ContainerVertex> vertices = new HashMap<>();
		ContainerVertex world = new ContainerVertex().initWorld();
		ContainerVertex vm = new ContainerVertex().initVM(123);
		vm.description = "vm1";
		ContainerVertex db = new ContainerVertex().initPayload(TorrenexProbe.JDBC, "db1");
		for (ContainerVertex v : List.of(world, vm, db)) {
			vertices.put(v.id, v);
		}
		TransactionGraph graph = new TransactionGraph(vertices, List.of(new ContainerEdge(world.id, vm.id, 2, 7000), new ContainerEdge(vm.id, db.id, 3, 5000)),
				List.of());
		Supplier<GraphReport> report = () -> new GraphReport(graph).setSorted(true);

		// Vertices are numbered in their order: VM, world, probe.
		JsonElement json = json(report.get());
		assertEquals("1 vm vm1", text(at(json, "graph", "vertices", 0), "id", "type", "description"));
		assertEquals("3 probe jdbc", text(at(json, "graph", "vertices", 2), "id", "type", "probe"));
		assertEquals("1 3 3 5000", text(at(json, "graph", "edges", 0), "start", "end", "count", "time"));
		assertEquals("2 1", text(at(json, "graph", "edges", 1), "start", "end"));
		assertEquals("world 2 1", x(xml(report.get()), "/data/graph/vertices/element[@id='2']/@type") + " "
				+ x(xml(report.get()), "/data/graph/edges/element[2]/@start") + " " + x(xml(report.get()), "/data/graph/edges/element[2]/@end"));
		for (Format format : List.of(Format.CSV, Format.CSV_SEMI_COLON)) {
			assertThrows(IllegalArgumentException.class, () -> report.get().write(new ByteArrayOutputStream(), format, false));
		}
		assertDoesNotThrow(() -> GraphReport.main(new String[0]));
	}

	private static <P extends Payload> P payload(P payload, int type, String description, long time, long count) {
		payload.set(type, description, time, count, null);
		return payload;
	}

	private static String write(ReportBuilder<?> report, Format format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.write(out, format, true);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static JsonElement json(ReportBuilder<?> report) throws IOException {
		return JsonParser.parseString(write(report, Format.JSON));
	}

	/**
	 * The element at the path of member names and array indexes.
	 */
	private static JsonElement at(JsonElement element, Object... path) {
		for (Object step : path) {
			element = step instanceof Integer ? element.getAsJsonArray().get((Integer) step) : element.getAsJsonObject().get((String) step);
		}
		return element;
	}

	private static String text(JsonElement object, String... names) {
		return Arrays.stream(names).map(name -> at(object, name).getAsString()).collect(Collectors.joining(" "));
	}

	private static Document xml(ReportBuilder<?> report) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(write(report, Format.XML))));
	}

	private static String x(Document document, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(path, document);
	}

	/**
	 * The lines, split at the separator, without the quotes.
	 */
	private static List<List<String>> csv(ReportBuilder<?> report, Format format) throws IOException {
		String separator = format == Format.CSV ? "," : ";";
		return write(report, format).lines().map(line -> Arrays.stream(line.split(Pattern.quote(separator)))
				.map(cell -> cell.startsWith("\"") ? cell.substring(1, cell.length() - 1).replace("\"\"", "\"") : cell)
				.collect(Collectors.toList())).collect(Collectors.toList());
	}
}
