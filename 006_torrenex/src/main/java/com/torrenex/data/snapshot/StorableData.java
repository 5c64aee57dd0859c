package com.torrenex.data.snapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Data of a snapshot that is stored in a file and loaded back, by the version of the file.
 */
public interface StorableData extends Serializable {

    void load(DataInputStream in, int version) throws IOException;

    void store(DataOutputStream out) throws IOException;
}
