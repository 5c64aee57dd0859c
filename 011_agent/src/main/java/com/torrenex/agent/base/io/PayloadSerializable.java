package com.torrenex.agent.base.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for objects that serialize themselves by writing a
 * byte array to a single DataOutput, preceded by the array length.
 */
public abstract class PayloadSerializable implements StreamSerializable {

    protected abstract void writePayload(DataOutput out) throws IOException;

    /**
     * This type is write-only; reading is not supported.
     */
    @Override
    public void readFrom(PointerUtil in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(ExtendedDataOutput out, int version) throws IOException {
        final GrowableByteArrayOutputStream buf = new GrowableByteArrayOutputStream();
        writePayload(new DataOutputStream(buf));
        // The int length prefix lets a reader skip or buffer the payload without knowing its
        // format. The internal buffer is written directly, limited to size() bytes, which avoids a
        // copy.
        out.writeInt(buf.size());
        out.write(buf.getBuffer(), 0, buf.size());
    }
}
