package com.torrenex.server;

import com.torrenex.agent.config.VmType;
import com.torrenex.common.config.ConfigStore;
import com.torrenex.common.security.PasswordCodec;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.f.lookup.ServerLocator;
import com.torrenex.license.LicenseManager;
import com.torrenex.rmi.api.RemoteServer;
import com.torrenex.server.api.ClientSession;
import com.torrenex.xmlstore.XmlBeanStore;
import org.eclipse.jetty.jndi.NamingUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's remote face as a client reaches it: found through JNDI and the registry, set up, logged in to.
 */
class LoginTest {

	@TempDir
	Path install;

	/**
	 * The client finds the running server under the JNDI name that holds its host and registry port.
	 */
	@Test
	void serverLocatorFindsRunningServer() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			RemoteServer client = locate(settings);
			assertTrue(Proxy.isProxyClass(client.getClass()));
			assertTrue(client.hasNoUsers());
			assertFalse(client.isDemoMode());
			assertFalse(client.getTelemetryTypes().isEmpty());
		}
	}

	/**
	 * With no users, setup stores the administrator, the root group and the mail settings, which a restart
	 * finds; a second setup is refused.
	 */
	@Test
	void firstTimeSetupCreatesAdministratorRootGroupAndMailSettings() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			RemoteServer client = locate(settings);
			setUp(client, "admin", "secret", List.of());
			assertFalse(client.hasNoUsers());
			assertThrows(CredentialException.class, () -> setUp(client, "second", "other", List.of()));
		}
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			assertFalse(locate(server.settings()).hasNoUsers());
			ConfigStore configs = server.get(ConfigStore.class);
			assertNotNull(configs.getConfig(false).getSmtpConfig());
			assertNotNull(configs.getGroupConfig(VmIdentifier.ROOT_GROUP_IDENTIFIER).getId());
		}
	}

	/**
	 * The right password gives a session for the user; a wrong or empty one and an unknown user are refused.
	 * With the demo setting the client sees demo mode and claims the demo session.
	 */
	@Test
	void loginGivesSessionForRightPasswordOnly() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			RemoteServer client = locate(settings);
			setUp(client, "admin", "secret", List.of());
			ClientSession session = client.login("admin", "secret", false);
			assertTrue(Proxy.isProxyClass(session.getClass()));
			assertEquals("admin", session.getUser().getLoginName());
			assertEquals(AccessLevel.ADMIN, session.getUser().getAccessLevel());
			assertNotNull(session.getUser().getLastLogin());
			assertThrows(FailedLoginException.class, () -> client.login("admin", "wrong", false));
			assertThrows(FailedLoginException.class, () -> client.login("admin", "", false));
			assertThrows(FailedLoginException.class, () -> client.login("nobody", "secret", false));
		}
		settings = ServerTestSupport.settings(install);
		settings.put("demo", "true");
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			RemoteServer client = locate(settings);
			assertTrue(client.isDemoMode());
			assertEquals("admin", client.login("admin", "secret", client.isDemoMode()).getUser().getLoginName());
		}
	}

	/**
	 * Beans are saved (inserted, then updated), found, listed and deleted, and stay stored across a restart;
	 * the first start has created the default filter set, and a restart does not add another.
	 */
	@Test
	void beansAndDefaultFilterSetSurviveRestart() throws Exception {
		GroupConfig group = new GroupConfig();
		GroupConfig other = new GroupConfig();
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			XmlBeanStore beans = server.get(XmlBeanStore.class);
			group.setName("a");
			beans.save(GroupConfig.class, group);
			group.setName("b");
			beans.save(GroupConfig.class, group);
			beans.save(GroupConfig.class, other);
			assertEquals(2, beans.findAll(GroupConfig.class).size());
			beans.delete(GroupConfig.class, other.getId());
		}
		try (ServerTestSupport.Running server = ServerTestSupport.run(ServerTestSupport.settings(install))) {
			XmlBeanStore beans = server.get(XmlBeanStore.class);
			assertEquals(1, beans.findAll(GroupConfig.class).size());
			assertEquals("b", beans.find(GroupConfig.class, group.getId()).getName());
			assertNull(beans.find(GroupConfig.class, other.getId()));
			List<FilterSet> filterSets = beans.findAll(FilterSet.class);
			assertEquals(1, filterSets.size());
			assertEquals("Default", filterSets.get(0).getName());
			assertEquals("java.", filterSets.get(0).getFilterEntries().get(0).getContent());
		}
	}

	/**
	 * hasValidLicense is as the code decides it: false without keys and with a permanent key, true with
	 * evaluation keys only; the keys stored by setup grant no VM, so a monitored VM is still refused.
	 */
	@Test
	void licenceStateAsLoginSeesIt() throws Exception {
		Map<String, String> settings = ServerTestSupport.settings(install);
		try (ServerTestSupport.Running server = ServerTestSupport.run(settings)) {
			RemoteServer client = locate(settings);
			assertFalse(client.hasValidLicense());
			setUp(client, "admin", "secret", List.of("E-21-5-abc-2000.01.01-1-digest"));
			assertTrue(client.hasValidLicense());
			LicenseManager licenses = server.get(LicenseManager.class);
			assertFalse(licenses.acquireLicense(new VM(VmType.NAMED, 1, 1, "monitored vm", "")));
			licenses.updateKeys(List.of(), List.of("F-21-5-abc-digest\t0"));
			assertFalse(client.hasValidLicense());
		}
	}

	private static RemoteServer locate(Map<String, String> settings) throws Exception {
		NamingUtil.bind(new InitialContext(), "java:comp/env/torrenex/server", "127.0.0.1:" + settings.get("remoteServerPort"));
		return ServerLocator.getServer();
	}

	private static void setUp(RemoteServer client, String loginName, String password, List<String> licenseKeys) throws Exception {
		client.initializeSystem(loginName, "The Admin", loginName + "@localhost", PasswordCodec.hash(password), licenseKeys, new SmtpConfig(),
				new GroupConfig());
	}
}
