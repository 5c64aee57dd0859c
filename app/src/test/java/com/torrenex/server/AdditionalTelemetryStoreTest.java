package com.torrenex.server;

import com.torrenex.telemetry2.AdditionalTelemetry;
import com.torrenex.telemetry2.AdditionalTelemetryStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AdditionalTelemetryStoreTest {

	@TempDir
	Path install;

	/**
	 * A custom telemetry name gets one key per type and name, which the next start finds again by key and by
	 * type; a name without description is refused.
	 */
	@Test
	void customTelemetryNamesKeepTheirKeysOverARestart() throws Exception {
		String key;
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			AdditionalTelemetryStore store = server.get(AdditionalTelemetryStore.class);
			key = store.getOrCreate(3, "Queue\tsize", "Entries in the queue");
			assertEquals(key, store.getOrCreate(3, "Queue\tsize", "another description"));
			assertNotEquals(key, store.getOrCreate(4, "Queue\tsize", "Entries in the queue"));
			assertNull(store.getOrCreate(3, "Queue\tlength", null));
		}
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			AdditionalTelemetryStore store = server.get(AdditionalTelemetryStore.class);
			AdditionalTelemetry telemetry = store.findByKey(key);
			assertEquals("Entries in the queue", telemetry.getDescription());
			assertEquals(AdditionalTelemetryStore.parseId(key), telemetry.getId());
			assertEquals("Queue (size)", AdditionalTelemetryStore.toDisplayName(telemetry.getName()));
			assertEquals(List.of(telemetry), store.findByType(3));
			assertEquals(key, store.getOrCreate(3, "Queue\tsize", "Entries in the queue"));
		}
	}
}
