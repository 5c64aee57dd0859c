/*
 * Contract for objects that read and write themselves with a format version.
 */
package com.torrenex.agent.base.io;

import java.io.IOException;

public interface StreamSerializable {

    void readFrom(PointerUtil input, int version) throws IOException;

    void writeTo(ExtendedDataOutput output, int version) throws IOException;

}
