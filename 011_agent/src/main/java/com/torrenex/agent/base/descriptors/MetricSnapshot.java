package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.util.IoUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The event settings of a probe: title and subtitle of its event view, the event type, the
 * additional value fields of each event, the event keys and the setting ids. The detail level and
 * the index of the model instructions field follow from the fields.
 */
public class MetricSnapshot {
    private String title = "";
    private String subtitle = "";
    private EventType eventType = EventType.DURATION_ONLY;
    private final List<AdditionalDataDescriptor> descriptors = new ArrayList<>();
    private String[] keys = new String[0];
    private String[] extraKeys = new String[0];
    private int[] settingIds = new int[0];

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * An event with additional values is a flexible one (its slots follow from the fields); a throughput
     * event stays one.
     */
    public void addField(String label, ValueType valueType, boolean show, @NotNull String unit) {
        descriptors.add(new AdditionalDataDescriptor(label, valueType, false, show, unit));
        if (eventType == EventType.DURATION_ONLY) {
            eventType = EventType.FLEXIBLE;
        }
    }

    public List<AdditionalDataDescriptor> getDescriptors() {
        return descriptors;
    }

    public DetailLevel getDetailLevel() {
        return DetailLevel.of(descriptors);
    }

    /**
     * The index of the model instructions field, -1 if there is none.
     */
    public int getStackIndex() {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getDataType() == ValueType.MODEL_INSTRUCTIONS) {
                return i;
            }
        }
        return -1;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    /**
     * The key of an event kind, "" for a kind without one.
     */
    public String getLabel(int index) {
        return index >= 0 && index < keys.length ? keys[index] : "";
    }

    public String[] getExtraKeys() {
        return extraKeys;
    }

    public void setExtraKeys(String[] extraKeys) {
        this.extraKeys = extraKeys;
    }

    public int[] getSettingIds() {
        return settingIds;
    }

    public void setSettingIds(int[] settingIds) {
        this.settingIds = settingIds;
    }

    /**
     * The fields; title, subtitle, event type, keys and setting ids are written by the probe
     * descriptor.
     */
    public void writeDetails(DataOutput out) throws IOException {
        out.writeInt(descriptors.size());
        for (AdditionalDataDescriptor descriptor : descriptors) {
            descriptor.write(out);
        }
    }

    public void readDetails(DataInput in, int compatibility) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            descriptors.add(AdditionalDataDescriptor.read(in, compatibility));
        }
    }

    /**
     * The whole settings, as an extra setting of a probe descriptor.
     */
    public void write(DataOutput out) throws IOException {
        out.writeUTF(title);
        out.writeUTF(subtitle);
        out.writeInt(eventType.getCode());
        writeDetails(out);
        IoUtil.writeArray(out, keys);
        IoUtil.writeArray(out, extraKeys);
        IoUtil.writeArray(out, settingIds);
    }

    public MetricSnapshot read(DataInput in, int compatibility) throws IOException {
        title = in.readUTF();
        subtitle = in.readUTF();
        eventType = EventType.fromCode(in.readInt());
        readDetails(in, compatibility);
        keys = IoUtil.readArray(in);
        extraKeys = IoUtil.readArray(in);
        settingIds = IoUtil.readArray(in, true);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetricSnapshot)) return false;
        MetricSnapshot that = (MetricSnapshot) o;
        return title.equals(that.title) && subtitle.equals(that.subtitle) && eventType == that.eventType
            && descriptors.size() == that.descriptors.size() && Arrays.equals(keys, that.keys)
            && Arrays.equals(extraKeys, that.extraKeys) && Arrays.equals(settingIds, that.settingIds);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
