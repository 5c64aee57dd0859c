package com.torrenex.agent.base.h.a.grpc;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/** Settings for the gRPC monitor. */
public class GrpcSettings extends ClassNames {
    /** The property name of "recordClient" field. */
    private static final String RECORD_CLIENT_KEY        = "recordClient";

    /** The property name of "recordServer" field. */
    private static final String RECORD_SERVER_KEY        = "recordServer";

    /** The default value of a client recording enabled property. */
    private static final boolean DEFAULT_RECORD_CLIENT = true;

    /** The default value of a server recording enabled property. */
    private static final boolean DEFAULT_RECORD_SERVER = true;

    /** An enabled client recording flag. */
    private boolean                      recordClient                   = DEFAULT_RECORD_CLIENT;

    /** An enabled server recording flag. */
    private boolean                      recordServer                   = DEFAULT_RECORD_SERVER;

    /**
     * Returns whether client recording is enabled.
     * @return <code>true</code> if enabled.
     */
    public boolean getRecordClient() {
        return recordClient;
    }

    /**
     * Sets whether client recording is enabled.
     * @param enabled new setting.
     */
    public void setRecordClient(boolean enabled) {
        this.recordClient = enabled;
    }

    /**
     * Returns whether server recording is enabled.
     * @return <code>true</code> if enabled.
     */
    public boolean getRecordServer() {
        return recordServer;
    }

    /**
     * Sets whether server recording is enabled.
     * @param enabled new setting.
     */
    public void setRecordServer(boolean enabled) {
        this.recordServer = enabled;
    }

    @Override
    public void load(ConfigNode in) throws IOException {
        // The base class reads its own keys first. A missing key keeps the current value, which is
        // the default only on a fresh instance.
        super.load(in);
        recordClient = in.getBoolean(RECORD_CLIENT_KEY, recordClient);
        recordServer = in.getBoolean(RECORD_SERVER_KEY, recordServer);
    }

    @Override
    public void readFrom(Object in) {
        // Unlike read, this does not delegate to the base class. Absent keys leave the flags
        // unchanged.
        recordClient = getBoolean(in, RECORD_CLIENT_KEY, recordClient);
        recordServer = getBoolean(in, RECORD_SERVER_KEY, recordServer);
    }

    @Override
    public void writeTo(Object out) {
        // Each flag is written together with its default constant. Keep key, field and default in
        // step when adding a setting.
        putBoolean(out, RECORD_CLIENT_KEY, recordClient, DEFAULT_RECORD_CLIENT);
        putBoolean(out, RECORD_SERVER_KEY, recordServer, DEFAULT_RECORD_SERVER);
    }

    // CHECKSTYLE:OFF

    @Override
    public boolean equals(Object obj) {
        // Both flags are compared. The getClass check keeps subclass instances from being equal to
        // a GrpcSettings.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        GrpcSettings that = (GrpcSettings)obj;

        if (recordClient != that.recordClient) {
            return false;
        }
        if (recordServer != that.recordServer) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The four flag combinations hash to distinct values. Both true gives 32, client only
        // gives 31, server only gives 1, and neither gives 0.
        int result = (recordClient ? 1 : 0);
        result = 31 * result + (recordServer ? 1 : 0);
        return result;
    }

    // CHECKSTYLE:ON
}
