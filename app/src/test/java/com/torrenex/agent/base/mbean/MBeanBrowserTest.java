package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.io.ExtendedDataInputStream;
import com.torrenex.agent.base.jmx.MBeanSerialization;
import com.torrenex.agent.base.jmx.StringSerialization;
import com.torrenex.agent.base.jmx.ValueSerialization;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MBean browser's binary requests as the native library hands them in: names listed, info and attribute values
 * read, an attribute set and an operation invoked, with the errors of the MBean reported.
 */
class MBeanBrowserTest {
    static final String NAME = "com.torrenex.test:type=Counter";

    public interface CounterMBean {
        int getCount();

        void setCount(int count);

        int add(int amount);

        void fail();
    }

    public static class Counter implements CounterMBean {
        private int count = 5;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int add(int amount) {
            return count += amount;
        }

        public void fail() {
            throw new IllegalStateException("counter broken");
        }
    }

    @BeforeAll
    static void register() throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Counter(), new ObjectName(NAME));
    }

    @AfterAll
    static void unregister() throws Exception {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(NAME));
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static byte[] payload(MBeanRequest request) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.writePayload(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    void browsesAnMBean() throws Exception {
        DataInputStream state = in(MBeanSnapshots.writeMBeanState(true));
        state.readLong();
        assertTrue(state.readBoolean());
        assertTrue(state.readBoolean());
        List<String> names = new ArrayList<>();
        for (int i = state.readInt(); i > 0; i--) {
            names.add(StringSerialization.readString(state));
        }
        assertTrue(names.contains(NAME), names.toString());

        DataInputStream info = in(MBeanSnapshots.writeMBeanInfo(NAME, true, true));
        assertTrue(info.readBoolean());
        assertTrue(info.readBoolean());
        assertEquals(Counter.class.getName(), StringSerialization.readString(info));
        StringSerialization.readString(info);
        assertEquals(1, info.readInt());
        MBeanAttributeInfo count = MBeanSerialization.readAttributeInfo(info);
        assertEquals("Count", count.getName());
        assertTrue(count.isWritable());
        Map<String, MBeanOperationInfo> operations = new HashMap<>();
        for (int i = info.readInt(); i > 0; i--) {
            MBeanOperationInfo operation = MBeanSerialization.readOperationInfo(info);
            operations.put(operation.getName(), operation);
        }
        assertTrue(info.readBoolean());
        assertEquals(1, info.readInt());
        assertEquals("Count", StringSerialization.readString(info));
        assertTrue(info.readBoolean());
        assertEquals(5, ValueSerialization.readValue(info));

        // the attribute is set from the text entered
        AttributeCall set = new AttributeCall();
        set.readFields(in(MBeanSnapshots.executeAttribute(payload(new AttributeRequest(NAME, count, "7")))), 66);
        assertNull(set.getErrorMessage());
        OperationCall add = new OperationCall();
        add.readFields(in(MBeanSnapshots.executeOperation(payload(new OperationRequest(NAME, operations.get("add"), new Object[] { 3 })))), 66);
        assertNull(add.getErrorMessage());
        assertEquals(10, add.getResult());

        OperationCall fail = new OperationCall();
        fail.readFields(in(MBeanSnapshots.executeOperation(payload(new OperationRequest(NAME, operations.get("fail"), null)))), 66);
        assertEquals("counter broken", fail.getErrorMessage());
        assertTrue(fail.getStackTrace().contains("IllegalStateException"), fail.getStackTrace());
        assertNull(fail.getResult());
    }

    @Test
    void reportsMissingMBeansAndBadRequests() throws Exception {
        OperationCall missing = new OperationCall();
        MBeanOperationInfo operation = new MBeanOperationInfo("add", null, null, "int", MBeanOperationInfo.ACTION);
        missing.readFields(in(MBeanSnapshots.executeOperation(payload(new OperationRequest("com.torrenex.test:type=None", operation, null)))), 66);
        assertEquals("MBean not found", missing.getErrorMessage());
        assertNull(missing.getStackTrace());

        DataInputStream info = in(MBeanSnapshots.writeMBeanInfo("com.torrenex.test:type=None", true, false));
        assertTrue(info.readBoolean());
        assertFalse(info.readBoolean());
        assertFalse(info.readBoolean());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(NAME);
        MBeanSerialization.writeOperationInfo(out, operation);
        out.writeInt(-1);
        OperationRequest request = new OperationRequest();
        IOException e = assertThrows(IOException.class,
                () -> request.readFrom(new ExtendedDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 66));
        assertTrue(e.getMessage().contains("-1"));
    }
}
