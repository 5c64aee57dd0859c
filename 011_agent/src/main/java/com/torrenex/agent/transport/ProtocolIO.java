/*
 * Serializes ProbeSerializable objects, lists and maps over data streams, and supplies string
 * helpers and a local port picker. Each object is written as its class name followed by either its
 * enum constant name or the bytes of its own write method. Readers follow the same order, load the
 * named class through this class's loader and call read on a fresh no-arg instance. Writers drop
 * any object whose protocol requirement the ConfigContext does not support. Both port pickers draw
 * from 31000 to 34999 using one shared Random, which they also use as their lock.
 */
package com.torrenex.agent.transport;

import com.torrenex.agent.base.NativeLibraries;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProbeSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProtocolIO {
    private static final int MIN_PORT = 31000;
    private static final int MAX_PORT = 35000;
    private static final int DEFAULT_PORT = 31756;
    /**
     * The seed mixes an identity hash with nanoTime, so separate processes are unlikely to draw
     * the same port sequence.
     */
    private static final Random random = new Random(System.identityHashCode(new Object()) + System.nanoTime());
    /**
     * Returned by pickRandomPort after 100 failed attempts; nothing in this class reassigns it.
     */
    private static int fallbackPort = DEFAULT_PORT;

    /**
     * Reads the flag written by writeOptional; false returns null without consuming anything more.
     * Reflection failures are rethrown as IOException.
     */
    public static <T extends ProbeSerializable> T readOptional(ConfigContext context, DataInputStream in) throws IOException {
        boolean present = in.readBoolean();
        if (present) {
            try {
                return readObject(context, in);
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    private static <T extends ProbeSerializable> T readObject(ConfigContext context, DataInputStream in) throws ClassNotFoundException, IOException, InstantiationException, IllegalAccessException {
        String className = in.readUTF();
        // Loaded without initialization and checked against ProbeSerializable before any instance is
        // made.
        Class<?> loaded = Class.forName(className, false, ProtocolIO.class.getClassLoader());
        if (!ProbeSerializable.class.isAssignableFrom(loaded)) {
            throw new ClassNotFoundException(className);
        }
        final Class<? extends ProbeSerializable> cls = loaded.asSubclass(ProbeSerializable.class);
        if (cls.isEnum()) {
            try {
                // The constant name has already been consumed when the lookup fails, so returning
                // null keeps the stream aligned for the next field.
                return (T) Enum.valueOf((Class) cls, in.readUTF());
            } catch (IllegalArgumentException e) {
                // Enum constant unknown on this side
                return null;
            }
        }
        // Needs an accessible no-arg constructor, and read must consume exactly the bytes the
        // matching write produced, or every later field is misread.
        T result = (T) cls.newInstance();
        result.read(context, in);
        return result;
    }

    public static void writeOptional(ConfigContext context, DataOutputStream out, ProbeSerializable object) throws IOException {
        // An unsupported object is sent as absent, so the reader gets null rather than a failure.
        if (object != null && context.supports(object.getProtocolRequirement())) {
            out.writeBoolean(true);
            writeObject(context, out, object);
        } else {
            out.writeBoolean(false);
        }
    }

    private static void writeObject(ConfigContext context, DataOutputStream out, ProbeSerializable object) throws IOException {
        Class<? extends ProbeSerializable> cls = object.getClass();
        out.writeUTF(cls.getName());
        if (cls.isEnum()) {
            out.writeUTF(((Enum) object).name());
        } else {
            object.write(context, out);
        }
    }

    public static <T extends ProbeSerializable> void readList(ConfigContext context, DataInputStream in, List<T> list) throws IOException {
        // Every element is preceded by true and the list ends at the first false. A null from an
        // unknown enum constant is still added to the list.
        while (in.readBoolean()) {
            try {
                list.add(ProtocolIO.<T>readObject(context, in));
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IOException(e);
            }
        }
    }

    public static <K extends ProbeSerializable, V extends ProbeSerializable> void readMap(ConfigContext context, DataInputStream in, Map<K, V> map) throws IOException {
        while (in.readBoolean()) {
            try {
                K key = ProtocolIO.<K>readObject(context, in);
                V value = ProtocolIO.<V>readObject(context, in);
                // The value has already been read, so dropping an entry whose key came back null
                // keeps the stream aligned.
                if (key != null) {
                    map.put(key, value);
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IOException(e);
            }
        }
    }

    public static void writeList(ConfigContext context, DataOutputStream out, List<? extends ProbeSerializable> list) throws IOException {
        for (ProbeSerializable object : list) {
            if (context.supports(object.getProtocolRequirement())) {
                out.writeBoolean(true);
                writeObject(context, out, object);
            }
        }
        // The terminator is written even for an empty list, so the reader always finds at least
        // one boolean.
        out.writeBoolean(false);
    }

    public static void writeMap(ConfigContext context, DataOutputStream out, Map<? extends ProbeSerializable, ? extends ProbeSerializable> map) throws IOException {
        for (Map.Entry<? extends ProbeSerializable, ? extends ProbeSerializable> entry : map.entrySet()) {
            ProbeSerializable key = entry.getKey();
            ProbeSerializable value = entry.getValue();
            // Only pairs where both key and value are supported are written
            if (context.supports(key.getProtocolRequirement()) && context.supports(value.getProtocolRequirement())) {
                out.writeBoolean(true);
                writeObject(context, out, key);
                writeObject(context, out, value);
            }
        }
        out.writeBoolean(false);
    }

    /**
     * On Windows the picker binds explicitly to loopback; elsewhere it opens a socket on the bare
     * port. In both cases the socket is closed before returning, so another process can take the
     * port before the caller uses it.
     */
    public static int findFreePort() {
        if (NativeLibraries.isWindows()) {
            return pickBoundPort();
        } else {
            return pickRandomPort();
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        // writeString writes UTF-8, whose bytes of non-ASCII characters are negative: only the
        // zero byte ends the string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);
        // A stream that ends before the zero byte makes readByte throw EOFException.
        for (byte b = in.readByte(); b != 0; b = in.readByte()) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void writeString(DataOutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.writeByte(0);
    }

    public static void writeLimitedString(DataOutput out, String s) throws IOException {
        if (s == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            // The cut is in chars. 10000 chars encode to at most 30000 bytes, which stays under
            // writeUTF's 65535-byte limit.
            if (s.length() > 10000) {
                out.writeUTF(s.substring(0, 10000));
            } else {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Reads the format written by writeLimitedString: a presence boolean, then a UTF string only
     * when it is true.
     */
    public static String readNullableString(DataInput in) throws IOException {
        if (in.readBoolean()) {
            return in.readUTF();
        } else {
            return null;
        }
    }

    private static int pickRandomPort() {
        synchronized (random) {
            for (int i = 0; i < 100; i++) {
                // nextFloat is below 1, so a value of 0.5 gives 0.5 × 4000 + 31000 = 33000, and
                // the largest possible port is 34999.
                int port = (int) (random.nextFloat() * (MAX_PORT - MIN_PORT)) + MIN_PORT;
                try (ServerSocket socket = new ServerSocket(port)) {
                    socket.setReuseAddress(true);
                    socket.close();
                    // The socket is already closed here, but getLocalPort still returns the port
                    // it was bound to.
                    return socket.getLocalPort();
                } catch (IOException e) {
                    // Just try another one.
                }
            }
            return fallbackPort;
        }
    }

    private static int pickBoundPort() {
        synchronized (random) {
            for (int i = 0; i < 100; i++) {
                int port = (int) (random.nextFloat() * (MAX_PORT - MIN_PORT)) + MIN_PORT;
                try (ServerSocket socket = new ServerSocket()) {
                    socket.bind(new InetSocketAddress("127.0.0.1", port));
                    socket.setReuseAddress(true);
                    return socket.getLocalPort();
                } catch (IOException e) {
                    // Just try another one.
                }
            }
        }
        // This path returns -1 after 100 failures, while pickRandomPort returns fallbackPort
        // instead, so callers on Windows must check for -1.
        return -1;
    }
}
