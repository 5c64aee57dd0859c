package com.torrenex.agent.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.trigger.TriggerManager;

import java.net.ServerSocket;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

/**
 * The agent's controller MBean, served on the JMX port that the agent's system property names, reached
 * through a JMX connector.
 */
public class RemoteControllerTest {

	private static final int PORT = freePort();

	static {
		System.setProperty(AgentControl.NOLOAD_PROPERTY, "true");
		System.setProperty(AgentConstants.MBEAN_DELAY_PROPERTY.replace("mBeanDelay", "jmxServerPort"), String.valueOf(PORT));
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void controllerOperationsOverJmx() throws Exception {
		AgentControl.startJmxServer();
		try (JMXConnector connector = JMXConnectorFactory.connect(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + PORT + "/jmxrmi"))) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName controller = new ObjectName(AgentConstants.REMOTE_CONTROLLER_OBJECT_NAME);
			server.setAttribute(controller, new Attribute("ProbeEnabled", false));
			assertFalse(TriggerManager.enabled);
			server.setAttribute(controller, new Attribute("ProbeEnabled", true));
			assertTrue(TriggerManager.enabled);
			// No trigger of that group: the controller's refusal reaches the client.
			RuntimeMBeanException e = assertThrows(RuntimeMBeanException.class, () -> server.invoke(controller,
					"setProbeLogging", new Object[] {true, "nothing"}, new String[] {"boolean", String.class.getName()}));
			assertInstanceOf(IllegalArgumentException.class, e.getCause());
		}
	}
}
