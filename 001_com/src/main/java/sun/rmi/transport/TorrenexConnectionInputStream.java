package sun.rmi.transport;

import com.torrenex.agent.base.AgentIdentity;
import com.torrenex.agent.base.interceptor.ErrorLogger;
import com.torrenex.agent.base.core.settings.grpc.AddressMode;
import com.torrenex.agent.base.core.settings.grpc.TransportSettings;
import com.torrenex.agent.base.core.split.RemoteCallSplit;
import com.torrenex.agent.base.util.reflect.FieldAccessor;
import com.torrenex.agent.base.util.reflect.MethodUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import sun.rmi.transport.tcp.TCPConnection;

/**
 * Reads an RMI reply and notes whether the first int after handleNextCall equals the marker or is
 * negative, so readSplitting knows whether to fetch call-site data or a remote address.
 */
public class TorrenexConnectionInputStream extends ConnectionInputStream {
    public static final byte RETURN_REPLACEMENT = 'y';
    public static final short PROTOCOL_VERSION = 1;
    private boolean expectingCallResult;
    private boolean torrenexMarkerSeen;
    private boolean negativeCodeSeen;
    private Connection connection;
    private static volatile FieldAccessor socketField;
    private final TransportSettings settings;
    private final int returnMarker;

    public TorrenexConnectionInputStream(Connection connection, TransportSettings settings, int returnOKReplaceWithMarker)
            throws IOException {
        super(connection.getInputStream());
        this.connection = connection;
        this.settings = settings;
        this.returnMarker = returnOKReplaceWithMarker;
    }

    @Override
    public int readInt() throws IOException {
        int result = super.readInt();
        if (expectingCallResult) {
            if (result == returnMarker) {
                torrenexMarkerSeen = true;
            } else if (result < 0) {
                negativeCodeSeen = true;
            }
        }
        // Cleared after every read, so only the first int after handleNextCall is ever checked.
        expectingCallResult = false;
        return result;
    }

    public void handleNextCall() {
        expectingCallResult = true;
    }

    public Object readSplitting() throws IOException {
        try {
            if (torrenexMarkerSeen) {
                // Ask the remote side for its call site data and read the reply
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.writeByte(RETURN_REPLACEMENT);
                output.writeShort(PROTOCOL_VERSION);
                output.writeLong(AgentIdentity.currentId());
                output.writeInt(0);
                output.flush();
                // Reply fields come in the order writeAndEnterCallSite writes them; the version
                // and the zero int are read and dropped.
                readShort();
                readInt();
                long threadId = readLong();
                int siteId = readInt();
                long invocationId = readLong();
                // A site id of 0 means the remote side had no call site, so no split is returned.
                if (siteId != 0) {
                    RemoteCallSplit ex = new RemoteCallSplit(siteId, threadId);
                    ex.setInvocationId(invocationId);
                    return ex;
                } else return null;
            } else if (negativeCodeSeen) {
                if (settings.isRemoteAddressEnabled() && hasSocketField(connection)) {
                    Socket socket = (Socket) socketField.get(connection);
                    if (socket == null) return null;
                    String host = socket.getInetAddress().toString();
                    // InetAddress.toString gives "name/literal", or "/literal" when there is no
                    // name; the leading slash is dropped.
                    if (host.startsWith("/")) host = host.substring(1);
                    if (settings.getAddressMode() == AddressMode.IP) return "RMI: " + host;
                    else return "RMI: " + host + ":" + socket.getPort();
                } else return null;
            } else return null;
        } finally {
            // Reset on every path so each marker or negative code is handled only once.
            torrenexMarkerSeen = false;
            negativeCodeSeen = false;
        }
    }

    private boolean hasSocketField(Object connection) {
        // Only an exact TCPConnection matches; subclasses get no address.
        if (connection == null || !connection.getClass().equals(TCPConnection.class)) return false;
        // The lookup is cached in a static field; after a failed lookup it stays null and is tried
        // again on the next call.
        if (socketField == null) try {
            socketField = MethodUtil.findField(TCPConnection.class, "socket");
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return false;
        }
        return socketField != null;
    }
}
