package com.torrenex.instrument;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.AgentVm;
import com.torrenex.agent.result.TelemetryResult;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.Telemetry;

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

		public static void main(String[] args) throws Exception {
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

	@Test
	void annotatedMethodsAreTransactions() throws Exception {
		String output = AgentVm.run(AgentVm.AGENT_JAR, "name=shop,group=g,keyStore=", dir.resolve("out.txt").toFile(), Main.class);
		assertTrue(output.contains("  DEVOPS checkout [normal]: 3 calls"), output);
		assertTrue(output.contains("    DEVOPS " + Main.class.getName() + ".work [normal]: 3 calls"), output);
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
