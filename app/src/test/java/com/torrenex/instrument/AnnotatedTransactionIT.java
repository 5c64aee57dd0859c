package com.torrenex.instrument;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.AgentVm;
import com.torrenex.agent.result.TelemetryResult;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.annotation.ClassTransaction;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.PackageMode;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.Telemetry;
import com.welneria.demo.server.handlers.TorrenexWsHandlerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A VM started with the agent jar records the calls of annotated methods as named transactions, with the
 * JDBC statements they run, and offers an annotated static method as a custom telemetry.
 */
class AnnotatedTransactionIT {
	@TempDir
	Path dir;

	/** The monitored program. */
	public static class Main {
		private static int queued = 7;

		@MethodTransaction(naming = @Part(text = "checkout"))
		static void checkout(Connection connection) throws Exception {
			try (Statement statement = connection.createStatement()) {
				statement.executeQuery("select 42");
			}
			new Main().work();
		}

		@MethodTransaction
		void work() {
			if (queued < 0) {
				throw new IllegalStateException();
			}
		}

		@Telemetry(value = "Queue", line = "size")
		static int queueSize() {
			return queued;
		}

		static class Item {
		}

		static class Book extends Item {
		}

		static class Toy extends Item {
		}

		/** Woven after the classes whose instances its method's frames merge. */
		static class Shelf {
			@MethodTransaction
			static Item pick(boolean book) {
				return book ? new Book() : new Toy();
			}
		}

		public static void main(String[] args) throws Exception {
			new Book();
			new Toy();
			Shelf.pick(true);
			Connection connection = DriverManager.getConnection("jdbc:h2:mem:shop");
			for (int i = 0; i < 3; i++) {
				checkout(connection);
			}
			System.out.println(AgentRegistry.getInstance().flush());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			TelemetryResult.getInstance().write(new SerializationContext(), new DataOutputStream(bytes));
			TelemetryResult telemetry = new TelemetryResult();
			telemetry.read(new SerializationContext(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			for (TelemetryResult.Measurement measurement : telemetry.getMeasurements()) {
				System.out.println("telemetry " + measurement.getName() + "=" + measurement.getValue());
			}
		}
	}

	/** A program whose transactions are named from arguments, getters and class names. */
	public static class Naming {
		public static class Shelf {
			public String getCategory() {
				return "games";
			}
		}

		@ClassTransaction(naming = { @Part(value = Part.Type.CLASS, packageMode = PackageMode.ABBREVIATED, text = "#"), @Part(value = Part.Type.METHOD, text = " on "),
				@Part(value = Part.Type.INSTANCE_CLASS, packageMode = PackageMode.NONE) })
		public static class Store {
			public void open() {
			}
		}

		public static class Outlet extends Store {
		}

		@MethodTransaction(naming = { @Part(text = "shelf "), @Part(value = Part.Type.PARAMETER, parameterIndex = 1, getterChain = "getCategory.toUpperCase") })
		static void shelf(int row, Shelf shelf) {
		}

		@MethodTransaction(naming = { @Part(text = "lost"), @Part(value = Part.Type.PARAMETER, parameterIndex = 3, text = " item") })
		static void lost(String category) {
		}

		@MethodTransaction(naming = { @Part(text = "items "), @Part(value = Part.Type.PARAMETER, parameterIndex = 0, getterChain = "size") })
		static void items(List<String> items) {
		}

		@MethodTransaction(naming = { @Part(text = "entry "), @Part(value = Part.Type.PARAMETER, parameterIndex = 0, getterChain = "getKey") })
		static void entry(Map.Entry<String, Integer> entry) {
		}

		@MethodTransaction(naming = { @Part(text = "aisle "), @Part(value = Part.Type.PARAMETER, parameterIndex = 0, getterChain = "getAisle") })
		static void aisle(Shelf shelf) {
		}

		@MethodTransaction(naming = @Part(text = "stock"))
		static void stock() {
			aisle(new Shelf());
			shelf(2, new Shelf());
		}

		public static void main(String[] args) throws Exception {
			TorrenexWsHandlerImpl exchange = new TorrenexWsHandlerImpl();
			exchange.getExchangeRate("USD", "EUR");
			exchange.getExchangeRate("USD", "JPY");
			shelf(1, new Shelf());
			lost("toys");
			items(List.of("ball", "doll"));
			entry(Map.entry("toys", 2));
			stock();
			new Outlet().open();
			System.out.println(AgentRegistry.getInstance().flush());
		}
	}

	@Test
	void namesFromArgumentsGettersAndPackageModes() throws Exception {
		String output = AgentVm.run(AgentVm.AGENT_JAR, "name=shop,group=g,keyStore=", dir.resolve("naming.txt").toFile(), Naming.class);
		// the demo's web service: one transaction per currency, the parameter at index 1
		assertTrue(output.contains("  DEVOPS Exchange rate to EUR [normal]: 1 calls"), output);
		assertTrue(output.contains("  DEVOPS Exchange rate to JPY [normal]: 1 calls"), output);
		// the value of a getter chain on a parameter
		assertTrue(output.contains("  DEVOPS shelf GAMES [normal]: 1 calls"), output);
		// a parameter index past the parameters is reported, and the call is still a transaction, named without it
		assertTrue(output.contains("usage of parameter 3 on method " + Naming.class.getName() + ".lost with 1 parameters"), output);
		assertTrue(output.contains("  DEVOPS lost item [normal]: 1 calls"), output);
		// getters of JDK classes that their module does not export, called as their public supertypes declare them
		assertTrue(output.contains("  DEVOPS items 2 [normal]: 1 calls"), output);
		assertTrue(output.contains("  DEVOPS entry toys [normal]: 1 calls"), output);
		// a name that can't be built is reported, and the call stays a part of the transaction around it
		assertTrue(output.contains("NoSuchMethodException: " + Naming.Shelf.class.getName() + ".getAisle()"), output);
		assertTrue(output.contains("  DEVOPS stock [normal]: 1 calls, ") && output.contains("\n    DEVOPS shelf GAMES [normal]: 1 calls"), output);
		// the annotated class abbreviated, the class of the instance without its package
		assertTrue(output.contains("  DEVOPS c.t.i.AnnotatedTransactionIT$Naming$Store#open on AnnotatedTransactionIT$Naming$Outlet [normal]: 1 calls"), output);
	}

	@Test
	void annotatedMethodsAreTransactions() throws Exception {
		String output = AgentVm.run(AgentVm.AGENT_JAR, "name=shop,group=g,keyStore=", dir.resolve("out.txt").toFile(), Main.class);
		assertTrue(output.contains("  DEVOPS checkout [normal]: 3 calls"), output);
		assertTrue(output.contains("    DEVOPS " + Main.class.getName() + ".work [normal]: 3 calls"), output);
		assertTrue(output.contains("  DEVOPS " + Main.Shelf.class.getName() + ".pick [normal]: 1 calls"), output);
		assertTrue(output.contains("select ? (jdbc:h2:mem:shop): 3 calls"), output);
		assertTrue(!output.contains("[partial]"), output);
		assertTrue(output.contains("telemetry Queue\tsize=700"), output);
	}

	@Test
	void theBootLayoutRunsTheProgramToItsEnd() throws Exception {
		String output = AgentVm.run(AgentVm.AGENT_JAR, "name=shop,group=g,keyStore=", dir.resolve("out.txt").toFile(), AgentVm.bootLayout(), Main.class);
		assertTrue(output.contains("  DEVOPS checkout [normal]: 3 calls"), output);
		assertTrue(output.contains("    DEVOPS " + Main.class.getName() + ".work [normal]: 3 calls"), output);
		assertTrue(output.contains("telemetry Queue\tsize=700"), output);
	}
}
