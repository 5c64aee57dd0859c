package com.torrenex.agent.config;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.torrenex.agent.config.transactions.naming.UrlSegmentsElement;
import com.torrenex.agent.transfer.SerializationContext;
import com.torrenex.agent.transfer.Transferable;
import com.torrenex.xmlstore.XmlBeanStore;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The option beans as the server stores them (XML) and sends them to the agent (the wire format), and the
 * URL naming elements of web transactions.
 */
class ConfigBeansTest {

	private static <T extends Transferable> T roundTrip(Transferable written, T read) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.write(new SerializationContext(), new DataOutputStream(bytes));
		read.read(new SerializationContext(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return read;
	}

	@Test
	void optionsAreStoredAndSent() throws IOException {
		RecordingOptions recording = new RecordingOptions();
		assertFalse(recording.isModified());
		recording.setHeapHours(6);
		recording.setJdbcResolveStatements(true);
		recording.getProbeConfigs().get(TorrenexProbe.MONGO_DB).setRecord(false);
		assertTrue(recording.isModified());

		SamplingOptions sampling = new SamplingOptions().initDefault();
		sampling.setSamplingMode(SamplingMode.INCLUSIVE);
		sampling.getIncludeEntries().add(new PackageEntry("com.shop."));
		sampling.setOverdueMinimumSamplingSeconds(30);

		XmlBeanStore store = new XmlBeanStore();
		RecordingOptions stored = store.fromXml(RecordingOptions.class, store.toXml(recording), 3);
		assertEquals(6, stored.getHeapHours());
		assertTrue(stored.isJdbcResolveStatements());
		assertFalse(stored.getProbeConfigs().get(TorrenexProbe.MONGO_DB).isRecord());
		assertEquals(Long.valueOf(3), stored.getId());
		SamplingOptions storedSampling = store.fromXml(SamplingOptions.class, store.toXml(sampling), 4);
		assertEquals(SamplingMode.INCLUSIVE, storedSampling.getSamplingMode());
		assertEquals("com.shop.", storedSampling.getIncludeEntries().get(0).getContent());

		RecordingOptions received = roundTrip(stored, new RecordingOptions());
		assertEquals(6, received.getHeapHours());
		assertFalse(received.getProbeConfigs().get(TorrenexProbe.MONGO_DB).isRecord());
		assertTrue(received.getProbeConfigs().get(TorrenexProbe.JDBC).isRecord());
		assertFalse(received.isModified());
		SamplingOptions receivedSampling = roundTrip(storedSampling, new SamplingOptions());
		assertEquals(30, receivedSampling.getOverdueMinimumSamplingSeconds());
		assertEquals(sampling.getFilterEntries().size(), receivedSampling.getFilterEntries().size());
		assertTrue(receivedSampling.getFilterEntries().get(0) instanceof FilterEntry);
		assertEquals("com.shop.", receivedSampling.getIncludeEntries().get(0).getContent());
	}

	/** The request as the web transaction naming sees it. */
	static class Request implements UrlSegmentsElement.TransactionEnvironment, UrlParameterElement.TransactionEnvironment {
		public String getUrl() {
			return "/shop//cart/42/";
		}

		public String getQueryString() {
			return "a=1&id=7&id=8#top";
		}
	}

	private static String name(Object env, NamingElement... elements) throws EnvironmentException {
		StringBuilder sb = new StringBuilder();
		for (NamingElement element : elements) {
			element.appendTo(sb, env);
		}
		return sb.toString();
	}

	@Test
	void urlElementsNameARequest() throws Exception {
		UrlSegmentsElement segments = new UrlSegmentsElement(2, 3);
		UrlParameterElement id = new UrlParameterElement("id", true, "[", "]");
		// an id segment stands as the placeholder
		assertEquals("cart/{id}[7][8]", name(new Request(), segments, id));
		assertEquals("shop{id=7}{id=8}", name(new Request(), new UrlSegmentsElement(), new UrlParameterElement("id", false, "{", "}")));
		assertEquals("URL segments 2 to 3", segments.getDisplayName());

		// the server's settings reach the agent's copy
		UrlSegmentsElement sent = roundTrip(segments, new UrlSegmentsElement());
		assertTrue(sent.isIdentical(segments));
		assertFalse(sent.isIdentical(new UrlSegmentsElement(2, 4)));
		assertFalse(id.isIdentical(sent));
		assertTrue(roundTrip(id, new UrlParameterElement()).isIdentical(id));

		// an environment without a URL can't be named by URL segments
		assertThrows(EnvironmentException.class, () -> segments.appendTo(new StringBuilder(), "no request"));
	}
}
