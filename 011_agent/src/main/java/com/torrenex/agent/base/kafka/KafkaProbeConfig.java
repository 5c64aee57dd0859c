/*
 * Extends the shared Kafka naming options with the split settings: whether per-topic sampled
 * metrics are created and under which RecordingMode. KafkaProbe.setConfiguration turns these into
 * its splitRecording flag. Both settings go through load, readFrom and writeTo after the
 * superclass handles its own fields.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.probe.ModelCall;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class KafkaProbeConfig extends AbstractKafkaProbeConfig {
    private static final String SPLIT_KEY = "split";
    private static final String SPLIT_TYPE_KEY = "splitType";
    public static final RecordingMode DEFAULT_SPLIT_TYPE;
    public static final boolean DEFAULT_SPLIT = true;
    private boolean split;
    private RecordingMode splitType;

    public KafkaProbeConfig() {
        this.split = DEFAULT_SPLIT;
        this.splitType = DEFAULT_SPLIT_TYPE;
    }

    /**
     * ModelCall is the interface RecordAccessor implements, so scripts receive the bound record
     * through it.
     */
    @Override
    protected Class<?> getScriptInterface() {
        return ModelCall.class;
    }

    @Override
    public void load(ConfigNode source) throws IOException {
        super.load(source);
        this.split = source.getBoolean("split", this.split);
        // An empty or unrecognized label keeps the current split type.
        this.splitType = RecordingMode.fromLabel(source.getString("splitType", ""), this.splitType);
    }

    @Override
    public void readFrom(Object settingsObject) {
        super.readFrom(settingsObject);
        this.split = getBoolean(settingsObject, "split", this.split);
        this.splitType = RecordingMode.fromLabel(getString(settingsObject, "splitType", ""), this.splitType);
    }

    @Override
    public void writeTo(Object settingsObject) {
        super.writeTo(settingsObject);
        putBoolean(settingsObject, "split", this.split, true);
        // Written as the mode's label, with the default label passed alongside.
        putString(settingsObject, "splitType", this.splitType.getLabel(), DEFAULT_SPLIT_TYPE.getLabel());
    }

    public boolean isSplit() {
        return this.split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public RecordingMode getSplitType() {
        return this.splitType;
    }

    public void setSplitType(RecordingMode splitType) {
        this.splitType = splitType;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals already rejects null and any other runtime class, which makes the cast
        // below hold.
        if ( !super.equals(obj) ) {
            return false;
        } else {
            KafkaProbeConfig that = (KafkaProbeConfig)obj;
            return this.split == that.split && this.splitType == that.splitType;
        }
    }

    @Override
    public int hashCode() {
        // Folds split and splitType into the superclass hash with the same factor 31.
        int result = super.hashCode();
        result = 31 * result + Boolean.hashCode(this.split);
        result = 31 * result + this.splitType.hashCode();
        return result;
    }

    static {
        DEFAULT_SPLIT_TYPE = RecordingMode.PROBE_RECORDING;
    }
}
