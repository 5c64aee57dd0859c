package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * A monitored VM's connection to the server, as an analysis of that VM is handed it. The agents' side of the
 * connection is not in this repository, and nothing reads its state.
 */
public class Connection implements Serializable {
}
