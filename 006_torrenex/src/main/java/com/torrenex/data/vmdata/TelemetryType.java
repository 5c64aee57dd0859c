package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * A kind of telemetry that the server records; no member is used yet.
 */
public class TelemetryType implements Serializable {
}
