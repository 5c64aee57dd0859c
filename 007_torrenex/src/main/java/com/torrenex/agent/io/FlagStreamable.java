/*
 * Wraps one boolean that travels through the pointer-aware streams; readFrom and writeTo exchange
 * exactly one boolean byte and ignore the version argument.
 */
package com.torrenex.agent.io;

import java.io.IOException;

public class FlagStreamable implements Streamable {
    private boolean flag;

    public FlagStreamable() {
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return this.flag;
    }

    public void readFrom(PointerInput in, int version) throws IOException {
        this.flag = in.readBoolean();
    }

    public void writeTo(PointerOutput out, int version) throws IOException {
        out.writeBoolean(this.flag);
    }
}
