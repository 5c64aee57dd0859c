/*
 * Contract for objects that read and write themselves through pointer streams, given a format
 * version.
 */
package com.torrenex.agent.io;

import java.io.IOException;

public interface Streamable {
    void readFrom(PointerInput in, int version) throws IOException;

    void writeTo(PointerOutput out, int version) throws IOException;
}
