/*
 * Receives probe entries one at a time; accept may throw IOException.
 */
package com.torrenex.agent.base.events.buffer;

import com.torrenex.agent.base.probe2.ProbeEntry;

import java.io.IOException;

public interface RecordConsumer {

    void accept(final ProbeEntry record) throws IOException;

}
