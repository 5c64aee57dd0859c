package com.torrenex.agent.recorder;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.TransactionSessionRecorder;

/**
 * The rules by which payloads enter the call tree: how many distinct payloads a node or a payload keeps,
 * and the string pool of their texts.
 */
public class PayloadContext {

    /** Maximum number of distinct payloads per call tree node or payload. */
    private static final int maxPayloads = AgentConfig.getInt("maxPayloads", 100);

    private static final PayloadContext instance = new PayloadContext();

    public static PayloadContext getInstance() {
        return instance;
    }

    private PayloadContext() {
    }

    /**
     * Whether a place that already holds that many payloads takes another one.
     */
    public boolean admit(int payloadCount) {
        return payloadCount < maxPayloads;
    }

    /**
     * The pooled instance of a payload's text.
     */
    public String intern(String text) {
        return TransactionSessionRecorder.getInstance().internString(text);
    }
}
