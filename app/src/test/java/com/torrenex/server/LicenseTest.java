package com.torrenex.server;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.license.LicenseKeys;
import com.torrenex.license.LicenseManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseTest {

	@TempDir
	Path install;

	/**
	 * New keys are checked for format, product and checksum; a key that is stored anyway is loaded at the
	 * next start but grants no VM, so a monitored VM is refused.
	 */
	@Test
	void refusesKeysAndVmsWithoutValidLicence() throws Exception {
		assertRefused("no key here", "wrong format");
		assertRefused("", "No key was specified");
		assertRefused("F-41-5-abc-digest", "belongs to a different product");
		assertRefused("F-21-5-abc-digest", "is invalid");
		assertRefused("E-31-5-abc-2000.01.01-1-digest", "is invalid");

		String stored = "F-21-5-abc-digest\t" + Calendar.getInstance().getTimeInMillis();
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			LicenseManager licenses = server.get(LicenseManager.class);
			assertTrue(licenses.getKeys().isEmpty());
			licenses.updateKeys(List.of(), List.of(stored));
		}
		settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			LicenseManager licenses = server.get(LicenseManager.class);
			assertEquals(List.of(stored), licenses.getKeys());
			assertFalse(licenses.acquireLicense(new VM(VmType.NAMED, 1, 1, "monitored vm", "")));
			licenses.updateKeys(List.of("F-21-5-abc-digest"), List.of());
			assertTrue(licenses.getKeys().isEmpty());
		}
	}

	private static void assertRefused(String keys, String reason) {
		IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class, () -> LicenseKeys.parseKeys(keys, null));
		assertTrue(refusal.getMessage().contains(reason), refusal.getMessage());
	}
}
