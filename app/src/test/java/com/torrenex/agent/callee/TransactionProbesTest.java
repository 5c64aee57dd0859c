package com.torrenex.agent.callee;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.calltree.EventDispatcher;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.api.WebTransactionHook;
import com.torrenex.agent.payload.EventPayload;
import com.torrenex.agent.profiler.Technology;
import com.torrenex.agent.result.SampleResultEntry;
import com.torrenex.agent.result.SampleResults;
import com.torrenex.agent.result.TelemetryResult;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.tree.CallTree;
import com.torrenex.annotation.ReentryInhibition;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The transaction probes as instrumented code calls them through their callees: a servlet request is a web
 * transaction named by its URL, the JDBC statements in it are its payloads, a caller's reference links it to
 * the calling VM's transaction, which is sampled; the results carry that to the server.
 */
class TransactionProbesTest {

	private static HttpServletRequest request(String uri, String query, String reference) {
		return (HttpServletRequest) Proxy.newProxyInstance(TransactionProbesTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getRequestURI":
						return uri;
					case "getQueryString":
						return query;
					case "getHeader":
						return "X-ejt-pws".equals(args[0]) ? reference : null;
					default:
						return null;
					}
				});
	}

	private static void statement(Statement statement, String sql) throws Throwable {
		PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
		PM1Callee.__ejt_i_exit_execute(statement.getClass());
	}

	@Test
	void probesRecordIntoTheThreadsTransactions() throws Throwable {
		Technology.TechnologyFilter all = new Technology.TechnologyFilter(new HashSet<String>(Arrays.asList("jdbc", "servlet", "ws", "rmi")));
		TransactionProbeCallee.registerProbes(all);
		assertNotNull(PM4Callee.probe);
		assertNull(PM35Callee.probe, "MongoDB is not enabled");

		WebTransactionDef shop = new WebTransactionDef("/shop/.*", new TransactionDef.Naming(
				List.of(new UrlSegmentsElement(1, 2), new UrlParameterElement("id")), ReentryInhibition.NONE), false, true, true);
		shop.setPolicy(new PolicyDef(0, 0, 0));
		WebTransactionHook.getInstance().setWebTransactionDefs(List.of(shop,
				new WebTransactionDef("/static/.*", null, true, false, false)));

		Object servlet = new Object();
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:probes");
		try (Statement statement = connection.createStatement()) {
			// a call from a sampled transaction of another VM, which fails with status 500
			PM4Callee.__ejt_i_enter_service(Object.class, servlet, request("/shop/cart/42", "id=7", "R1:a:z:1:"));
			statement(statement, "select name from items where id = 42");
			statement(statement, "select name from items where id = 43");
			PM4Callee.__ejt_i_enter_status(Object.class, new Object(), 500);
			PM4Callee.__ejt_i_exit_service(Object.class);

			PM4Callee.__ejt_i_enter_service(Object.class, servlet, request("/shop/list", null, null));
			PM4Callee.__ejt_i_exit_service(Object.class);
			// discarded: no transaction, and the statement is no payload of anything
			PM4Callee.__ejt_i_enter_service(Object.class, servlet, request("/static/logo.png", null, null));
			statement(statement, "select 1");
			PM4Callee.__ejt_i_exit_service(Object.class);
		}

		String tree = AgentRegistry.getInstance().flush().toString();
		assertTrue(tree.contains("  REMOTE R1:a:z:0:0 [normal]: 1 calls"), tree);
		assertTrue(tree.contains("    WEB shop/cart[id=7] [HTTP status 500]: 1 calls"), tree);
		assertTrue(tree.contains("      select name from items where id = ? (jdbc:h2:mem:probes): 2 calls"), tree);
		assertTrue(tree.contains("  WEB shop/list [normal]: 1 calls"), tree);
		assertFalse(tree.contains("select 1"), tree);
		assertEquals("root\n", AgentRegistry.getInstance().flush().toString(), "a flush takes the transactions along");

		// the sampled transaction goes to the server with its payloads
		SampleResults samples = new SampleResults();
		samples.setSamples(EventDispatcher.getInstance().takeSamples());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		samples.write(new SerializationContext(), new DataOutputStream(bytes));
		SampleResults received = new SampleResults();
		received.read(new SerializationContext(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, received.getSamples().size());
		SampleResultEntry sample = received.getSamples().get(0);
		assertEquals("R1:a:z:0:0", sample.getTransactionName());
		assertEquals(PolicyEventType.NORMAL, sample.getPolicyEventType());
		EventPayload payload = sample.getPayloadKeys(null).iterator().next();
		assertEquals("select name from items where id = ?", payload.getDescription());
		assertEquals("jdbc:h2:mem:probes", payload.getKey());
		assertEquals(2, payload.getCount());

		// the JDBC probe's telemetry and the agent's events go with the telemetry
		TelemetryResult telemetry = TelemetryResult.getInstance();
		telemetry.addEvent("deadlock", com.torrenex.agent.config.base.LogCategory.WARNING, false);
		Thread.sleep(1500);
		bytes.reset();
		telemetry.write(new SerializationContext(), new DataOutputStream(bytes));
		TelemetryResult sent = new TelemetryResult();
		sent.read(new SerializationContext(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(2, sent.getMetrics().get("builtin.JdbcProbe").computeAverages().length);
		assertEquals("deadlock", sent.getEvents().get(0).getName());
		assertTrue(sent.getTotalCpuTime() > 0);
		connection.close();
	}
}
