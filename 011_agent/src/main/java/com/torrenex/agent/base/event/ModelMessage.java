/*
 * Represents one message, a role plus text, carried inside a model-instructions value. It is
 * written as the role's code byte followed by an int id that a data pool gives for the text. The
 * reading constructor reverses this, looking the role up by code and the text up by id.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.events.buffer.DataPoolIdProvider;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ModelMessage {

    /**
     * Matches the marker byte 1 that writeModelInstructions puts before each message.
     */
    public static final int INSTRUCTION_TYPE = 1;

    public enum Role {
        OTHER(0),
        USER(1),
        ASSISTANT(2),
        SYSTEM(3),
        TOOL(4),
        TEXT(5);

        private final int code;

        /**
         * Filled in the static block from each constant's code, so a byte read from a stream maps
         * straight to its constant.
         */
        private static final IntMap<Role> BY_CODE;

        static {

            Role[] values = Role.values();

            BY_CODE = new HashIntMap<>(values.length);

            for (Role next : values) {
                BY_CODE.put(next.code, next);
            }
        }

        private Role(int code) {
            this.code = code;
        }

    }

    private final Role role;
    private String text;

    public ModelMessage(DataInput in, AdditionalDataPool additionalDataPool, int version) throws IOException {
        this.role = Role.BY_CODE.get(in.readByte());
        this.text = additionalDataPool.getFromAdditionalDataPool(in.readInt());
    }

    public ModelMessage(Role role, String text) {
        this.role = role;
        this.text = text;
    }

    public Role getRole() {
        return role;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void write(DataOutput out, DataPoolIdProvider additionalDataPool) throws IOException {
        out.writeByte(role.code);
        // The text is not written inline; the pool assigns its id, and a reader needs the matching
        // pool to get it back.
        out.writeInt(additionalDataPool.getAdditionalDataPoolId(text));
    }

    @Override
    public String toString() {
        return "ModelMessage{" +
                "type=" + role +
                ", text='" + text + '\'' +
                '}';
    }
}
