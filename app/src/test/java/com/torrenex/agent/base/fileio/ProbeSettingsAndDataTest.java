package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.apache5.intercept.HttpClientConfig;
import com.torrenex.agent.base.apache5.intercept.TimingMode;
import com.torrenex.agent.base.apache5.intercept.TrackingMode;
import com.torrenex.agent.base.apache5.intercept.UrlStyle;
import com.torrenex.agent.base.change.ChangeKind;
import com.torrenex.agent.base.descriptors.DetailLevel;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.events.buffer.RecordStore;
import com.torrenex.agent.base.grpc.GrpcConfiguration;
import com.torrenex.agent.base.kafka.KafkaProbeConfig;
import com.torrenex.agent.base.mongo.MongoPrimitiveConfig;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The probes' settings read from their config element and through the settings map, and recorded probe
 * data written and read back with the connection-leak probe's Derby filter.
 */
class ProbeSettingsAndDataTest {

	private static ConfigNode element(String xml) throws Exception {
		ConfigNode node = new ConfigNode();
		node.parseString(xml);
		return node;
	}

	private static <T extends ClassNames> T roundTrip(T config, T copy) {
		Map<String, String> settings = new HashMap<>();
		config.writeTo(settings);
		copy.readFrom(settings);
		return copy;
	}

	@Test
	void configsReadTheirSettings() throws Exception {
		HttpClientConfig http = new HttpClientConfig();
		http.load(element("<probe hotspotType='script' trackingType='script' timing='initialResponse' fullQuery='true'"
				+ " hotspotScript='UrlNames' trackingScript='UrlFilter'/>"));
		assertEquals(UrlStyle.SCRIPT, http.getHotspotType());
		assertEquals(TrackingMode.SCRIPT, http.getTrackingType());
		assertEquals(TimingMode.INITIAL_RESPONSE, http.getTiming());
		assertTrue(http.isFullQuery());
		assertTrue(http.isSet(HttpClientConfig.HOTSPOT_SCRIPT) && http.isSet(HttpClientConfig.TRACKING_SCRIPT));
		assertArrayEquals(new String[] {"scriptContext", "url"}, http.getParamNames(HttpClientConfig.HOTSPOT_SCRIPT));
		assertEquals(http, roundTrip(http, new HttpClientConfig()));
		// unknown values keep the setting, defaults are not written, a timing change alone is not a core change
		http.load(element("<probe hotspotType='nonsense'/>"));
		assertEquals(UrlStyle.SCRIPT, http.getHotspotType());
		Map<String, String> defaults = new HashMap<>();
		new HttpClientConfig().writeTo(defaults);
		assertTrue(defaults.isEmpty());
		HttpClientConfig otherTiming = roundTrip(http, new HttpClientConfig());
		otherTiming.setTiming(TimingMode.BODY_CONSUMED);
		assertEquals(EnumSet.of(ChangeKind.HTTP_CLIENT_TIMING), otherTiming.changesFrom(http));
		assertEquals(EnumSet.of(ChangeKind.CORE), otherTiming.changesFrom(new GrpcConfiguration()));

		KafkaProbeConfig kafka = new KafkaProbeConfig();
		kafka.load(element("<probe hotspotNameType='script' recordStreams='true' split='true'/>"));
		assertTrue(kafka.isRecordStreams());
		assertEquals(kafka, roundTrip(kafka, new KafkaProbeConfig()));

		MongoPrimitiveConfig mongo = new MongoPrimitiveConfig();
		mongo.load(element("<probe keepPrimitiveData='true'/>"));
		assertTrue(mongo.isKeepPrimitiveData());
		assertEquals(mongo, roundTrip(mongo, new MongoPrimitiveConfig()));

		GrpcConfiguration grpc = new GrpcConfiguration();
		grpc.load(element("<probe recordServer='false'/>"));
		assertTrue(grpc.getRecordClient());
		assertFalse(grpc.getRecordServer());
		assertEquals(grpc, roundTrip(grpc, new GrpcConfiguration()));
	}

	@Test
	void probeDataReadBackWithDerbyLeaksFiltered() throws Exception {
		MetricSnapshot snapshot = new MetricSnapshot();
		snapshot.setEventType(EventType.FLEXIBLE);
		snapshot.addField("Class", ValueType.STRING, true, "");
		ProbeDataStore written = new ProbeDataStore();
		for (String connectionClass : new String[] {"org.apache.derby.impl.jdbc.EmbedConnection", "org.h2.jdbc.JdbcConnection"}) {
			RecordEvent event = RecordEvent.create(1, false, EventType.FLEXIBLE, DetailLevel.FULL, 1);
			event.setValueAt(0, connectionClass);
			event.setDuration(42);
			written.getRecordedItems().add(event);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.write(new DataOutputStream(bytes), null, snapshot, new RecordStore(), 10);

		ConnectionLeakProbe read = new ConnectionLeakProbe();
		read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, new AdditionalDataPool(), 70);
		assertEquals(2, read.getRecordedItems().size());
		BaseProbeEvent first = read.getRecordedItems().get(0);
		assertEquals("org.apache.derby.impl.jdbc.EmbedConnection", first.valueAt(0));
		assertEquals(42, first.getDuration());
		read.postProcess();
		assertEquals(1, read.getRecordedItems().size());
		assertEquals("org.h2.jdbc.JdbcConnection", read.getRecordedItems().get(0).valueAt(0));

		// a stream older than version 47 carries no events
		ProbeDataStore old = new ProbeDataStore();
		old.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, new AdditionalDataPool(), 46);
		assertTrue(old.getRecordedItems().isEmpty());
	}
}
