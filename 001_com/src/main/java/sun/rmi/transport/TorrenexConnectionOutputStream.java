package sun.rmi.transport;

import com.torrenex.agent.base.AgentIdentity;
import com.torrenex.agent.base.CallSiteTracker;
import com.torrenex.agent.base.interceptor.RequestSpec;
import com.torrenex.agent.base.core.settings.grpc.TransportSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class TorrenexConnectionOutputStream extends ConnectionOutputStream {
    private final TransportSettings settings;
    private int replaceCountdown = 0;
    private Connection connection;
    private final int replacementValue;

    public TorrenexConnectionOutputStream(TransportSettings settings, Connection connection,
                                         boolean resultStream, int replacementValue) throws IOException {
        super(connection, resultStream);
        this.settings = settings;
        this.connection = connection;
        this.replacementValue = replacementValue;
    }

    @Override
    public void writeInt(int value) throws IOException {
        // Each marked write restarts the count, so the int right after the last marked one is
        // replaced: writes A (marked), then B, go out as A, replacementValue.
        if (settings.shouldMarkCall()) {
            replaceCountdown = 2;
        }
        // The second int written after marking is replaced by the marker value
        if (replaceCountdown == 1) {
            value = replacementValue;
        }
        if (replaceCountdown > 0) {
            replaceCountdown--;
        }
        super.writeInt(value);
    }

    /**
     * Returns the site id sent, or 0 when no request came or no site was found.
     */
    public int writeAndEnterCallSite(CallSiteTracker vector) throws IOException {
        // Both flushes push the result to the client before this blocks waiting for its next byte.
        flush();
        connection.getOutputStream().flush();
        // The connection's input must be a PushbackInputStream, or this cast throws.
        PushbackInputStream inputFromClient = (PushbackInputStream) connection.getInputStream();
        int result = 0;
        int pushedBack = inputFromClient.read();
        // 'y' is the request byte TorrenexConnectionInputStream sends; any other byte is pushed
        // back for normal parsing.
        if (pushedBack == 'y') {
            DataInputStream pushedBackStream = new DataInputStream(inputFromClient);
            int version = pushedBackStream.readShort();
            pushedBackStream.readLong();
            pushedBackStream.readInt();
            // Answers with the lower of the two protocol versions.
            writeShort(Math.min(version, TorrenexConnectionInputStream.PROTOCOL_VERSION));
            writeInt(0);
            writeLong(AgentIdentity.instanceId);
            RequestSpec method = vector.find("sun/rmi/server/UnicastRef", "invoke", false);
            // With no tracked UnicastRef.invoke site, zeros tell the client there is no split.
            if (method == null) {
                writeInt(0);
                writeLong(0);
            } else {
                writeInt(result = method.getSiteId());
                writeLong(method.getInvocationId());
            }
            flush();
        } else {
            inputFromClient.unread(pushedBack);
        }
        return result;
    }
}
