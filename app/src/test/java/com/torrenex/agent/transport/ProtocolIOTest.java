package com.torrenex.agent.transport;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProbeSerializable;
import com.torrenex.agent.protocol.ProtocolVersion;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The wire format helpers write objects, lists, maps, strings and CRC chunks that read back as written.
 */
class ProtocolIOTest {

    public static class Count implements ProbeSerializable {
        int value;

        public Count() {
        }

        Count(int value) {
            this.value = value;
        }

        @Override
        public void read(ConfigContext context, DataInputStream in) throws IOException {
            value = in.readInt();
        }

        @Override
        public void write(ConfigContext context, DataOutputStream out) throws IOException {
            out.writeInt(value);
        }

        @Override
        public ProtocolVersion getProtocolRequirement() {
            return ProtocolVersion.V1;
        }
    }

    @Test
    void objectsReadBackForThePeersVersion() throws IOException {
        ConfigContext v7 = new ConfigContext(ProtocolVersion.V7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ProtocolIO.writeOptional(v7, out, TorrenexProbe.HTTP_CLIENT);
        // a peer of version 1 does not know the HTTP client probe: it is left out
        ProtocolIO.writeOptional(new ConfigContext(ProtocolVersion.V1), out, TorrenexProbe.HTTP_CLIENT);
        ProtocolIO.writeList(v7, out, Arrays.asList(new Count(3), TorrenexProbe.JDBC));
        Map<ProbeSerializable, ProbeSerializable> map = new LinkedHashMap<>();
        map.put(TorrenexProbe.MONGO_DB, new Count(-1));
        ProtocolIO.writeMap(v7, out, map);
        ProtocolIO.writeString(out, "Grüße");
        ProtocolIO.writeLimitedString(out, null);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(TorrenexProbe.HTTP_CLIENT, ProtocolIO.readOptional(v7, in));
        assertNull(ProtocolIO.readOptional(v7, in));
        List<ProbeSerializable> list = new ArrayList<>();
        ProtocolIO.readList(v7, in, list);
        assertEquals(3, ((Count) list.get(0)).value);
        assertEquals(TorrenexProbe.JDBC, list.get(1));
        Map<ProbeSerializable, ProbeSerializable> readMap = new LinkedHashMap<>();
        ProtocolIO.readMap(v7, in, readMap);
        assertEquals(-1, ((Count) readMap.get(TorrenexProbe.MONGO_DB)).value);
        assertEquals("Grüße", ProtocolIO.readString(in));
        assertNull(ProtocolIO.readNullableString(in));
        assertEquals(0, in.available());
    }

    @Test
    void chunksCarryLengthAndChecksum() throws IOException {
        byte[] payload = new byte[20000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ChunkedOutputStream chunks = new ChunkedOutputStream(new DataOutputStream(bytes));
        chunks.write(payload, 0, 100);
        chunks.write(payload, 100, payload.length - 100);
        chunks.finish();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int magic = in.readInt(); magic == ChunkedOutputStream.CHUNK_MAGIC; magic = in.readInt()) {
            int len = in.readInt();
            assertEquals(len, in.readInt());
            long crc = in.readLong();
            byte[] chunk = new byte[len];
            in.readFully(chunk);
            CRC32 check = new CRC32();
            check.update(chunk);
            assertEquals(check.getValue(), crc);
            read.write(chunk);
        }
        assertArrayEquals(payload, read.toByteArray());
        assertEquals(0, in.available());
    }
}
