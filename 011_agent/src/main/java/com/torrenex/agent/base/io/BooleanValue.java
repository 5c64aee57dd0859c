/*
 * Holds one boolean that is serialized as a single byte through StreamSerializable; both readFrom
 * and writeTo ignore the version argument.
 */
package com.torrenex.agent.base.io;

import java.io.IOException;

public class BooleanValue implements StreamSerializable {

    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public void readFrom(PointerUtil in, int version) throws IOException {
        value = in.readBoolean();
    }

    @Override
    public void writeTo(ExtendedDataOutput out, int version) throws IOException {
        out.writeBoolean(value);
    }

}
