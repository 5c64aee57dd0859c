/*
 * Holds two switches that decide whether gRPC client and server calls are recorded; both are true
 * by default. The switches move between a config node, a generic object and the interceptor. load
 * also runs the inherited ClassNames loading, while readFrom and writeTo handle only these two
 * keys. GrpcInterceptor.setConfiguration copies both flags out.
 */
package com.torrenex.agent.base.grpc;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class GrpcConfiguration extends ClassNames {
  private static final String RECORD_CLIENT_KEY = "recordClient";
  private static final String RECORD_SERVER_KEY = "recordServer";
  private static final boolean DEFAULT_RECORD_CLIENT = true;
  private static final boolean DEFAULT_RECORD_SERVER = true;
  private boolean recordClient = true;
  private boolean recordServer = true;

  public boolean getRecordClient() {
    return recordClient;
  }

  public void setRecordClient(boolean value) {
    recordClient = value;
  }

  public boolean getRecordServer() {
    return recordServer;
  }

  public void setRecordServer(boolean recordServer) {
    this.recordServer = recordServer;
  }

  @Override
  public void load(ConfigNode node) throws IOException {
    super.load(node);
    // The current value is the fallback, so an absent key keeps whatever was set before.
    recordClient = node.getBoolean(RECORD_CLIENT_KEY, recordClient);
    recordServer = node.getBoolean(RECORD_SERVER_KEY, recordServer);
  }

  @Override
  public void readFrom(Object object) {
    recordClient = getBoolean(object, RECORD_CLIENT_KEY, recordClient);
    recordServer = getBoolean(object, RECORD_SERVER_KEY, recordServer);
  }

  @Override
  public void writeTo(Object object) {
    // The default is passed along with each value to the inherited putBoolean helper.
    putBoolean(object, RECORD_CLIENT_KEY, recordClient, DEFAULT_RECORD_CLIENT);
    putBoolean(object, RECORD_SERVER_KEY, recordServer, DEFAULT_RECORD_SERVER);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
        return true;
    }
    // Comparing exact classes means an instance of a subclass never equals this one.
    if (o == null || getClass() != o.getClass()) {
        return false;
    }
    GrpcConfiguration that = (GrpcConfiguration)o;
    // Only the two flags are compared; inherited ClassNames state is ignored here and in hashCode.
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
    // Both true gives 31 * 1 + 1 = 32; both false gives 0.
    int result = (recordClient ? 1 : 0);
    result = 31 * result + (recordServer ? 1 : 0);
    return result;
  }
}
