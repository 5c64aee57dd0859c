package com.torrenex.agent.base;

import com.torrenex.agent.base.core.settings.grpc.AddressMode;
import com.torrenex.agent.base.core.settings.grpc.TransportSettings;
import com.torrenex.agent.base.core.split.RemoteCallSplit;
import com.torrenex.agent.base.interceptor.RequestSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import sun.rmi.transport.Channel;
import sun.rmi.transport.Connection;

/**
 * The two VMs of {@link RmiCorrelationIT}, which start with java.rmi's transport package exported to them (the
 * connection is the JDK's interface).
 */
class RmiCorrelationVms {
    static final int MARKER = -259487595;

    /** A connection over a socket, its input able to push back a byte as the RMI probe makes TCP connections. */
    static class SocketConnection implements Connection {
        private final Socket socket;
        private final PushbackInputStream in;

        SocketConnection(Socket socket) throws IOException {
            this.socket = socket;
            in = new PushbackInputStream(socket.getInputStream());
        }

        public InputStream getInputStream() {
            return in;
        }

        public void releaseInputStream() {
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public void releaseOutputStream() {
        }

        public boolean isReusable() {
            return true;
        }

        public void close() throws IOException {
            socket.close();
        }

        public Channel getChannel() {
            return null;
        }
    }

    /** Marks the first call only, as the RMI probe does for a call on a reusable connection. */
    static class Settings implements TransportSettings {
        private boolean mark = true;

        public boolean isRemoteAddressEnabled() {
            return false;
        }

        public AddressMode getAddressMode() {
            return AddressMode.IP;
        }

        public boolean shouldMarkCall() {
            boolean result = mark;
            mark = false;
            return result;
        }
    }

    public static class Server {
        public static void main(String[] args) throws Exception {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Files.writeString(Path.of(args[0] + ".tmp"), String.valueOf(server.getLocalPort()));
                Files.move(Path.of(args[0] + ".tmp"), Path.of(args[0]));
                try (Socket socket = server.accept()) {
                    Object in = Class.forName("sun.rmi.transport.TorrenexConnectionInputStream")
                            .getConstructor(Connection.class, TransportSettings.class, int.class)
                            .newInstance(new SocketConnection(socket), new Settings(), MARKER);
                    System.out.println("module=" + in.getClass().getModule().getName());
                    ObjectInput input = (ObjectInput) in;
                    System.out.println("header=" + input.readInt());
                    in.getClass().getMethod("handleNextCall").invoke(in);
                    System.out.println("operation=" + input.readInt());
                    RemoteCallSplit split = (RemoteCallSplit) in.getClass().getMethod("readSplitting").invoke(in);
                    System.out.println("split=" + split.getSiteId() + " " + split.getThreadId() + " " + split.getInvocationId());
                }
            }
        }
    }

    public static class Client {
        public static void main(String[] args) throws Exception {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]))) {
                Object out = Class.forName("sun.rmi.transport.TorrenexConnectionOutputStream")
                        .getConstructor(TransportSettings.class, Connection.class, boolean.class, int.class)
                        .newInstance(new Settings(), new SocketConnection(socket), false, MARKER);
                ObjectOutput output = (ObjectOutput) out;
                // the object id's int, then the operation, which the marked call replaces with the marker
                output.writeInt(12);
                output.writeInt(-1);
                CallSiteTracker tracker = (className, methodName, create) ->
                        "sun/rmi/server/UnicastRef".equals(className) && "invoke".equals(methodName) ? RequestSpec.create(42, 4711L, 0) : null;
                Object site = out.getClass().getMethod("writeAndEnterCallSite", CallSiteTracker.class).invoke(out, tracker);
                System.out.println("client=" + AgentIdentity.instanceId + " site=" + site);
                // the server's end of the call
                System.out.println("end=" + socket.getInputStream().read());
            }
        }
    }
}
