/*
 * Describes one probe: its names and texts, a set of boolean traits, control-object flags,
 * telemetry descriptors, tag labels, detail fields, chart series, and a primary MetricSnapshot
 * plus extra ones. Chained add and set calls fill it in. The indexed add methods number each
 * telemetry descriptor from descriptorCount and record it under every given index in
 * descriptorsByIndex, while addTag maps indices to a label position in tagIndex. write emits the
 * fields in one fixed order and read consumes that same order, skipping fields that a lower
 * compatibility value lacks and leaving their defaults. The two index maps are transient and are
 * neither written nor read.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe.ControlObjectType;
import com.torrenex.agent.base.probe2.NameAliases;
import com.torrenex.agent.base.event.EventType;
import com.torrenex.agent.util.IoUtil;
import com.torrenex.agent.common.collections.HashIntMap;
import com.torrenex.agent.common.collections.IntMap;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ProbeDescriptor
{
    public static final String DEFAULT_DESCRIPTION = "[No description set]";

    private String name;

    public static ProbeDescriptor create(String name)
    {
        return new ProbeDescriptor(name);
    }

    private String description = DEFAULT_DESCRIPTION;

    private String displayName;

    private boolean hotspot;
    private boolean cached;
    private boolean legacy;
    private boolean controlObject;
    private boolean sampled;
    private boolean hidden;

    /**
     * Detail fields added by addDetail; they are written and read as a count followed by each
     * entry.
     */
    private List<AdditionalDataDescriptor> fields = new ArrayList();

    private List<TelemetryDescriptor> descriptors = new ArrayList();
    private List<AdditionalMetricDescriptor> charts = new ArrayList();
    private String[] labels = new String[0];
    /**
     * Next index handed to a numbered telemetry descriptor. After read, it holds the number of
     * loaded descriptors whose type is not 0, so new descriptors are numbered after the loaded
     * ones.
     */
    private int descriptorCount;
    /**
     * Counts only descriptors added through addScaledDescriptor and addIntDescriptor; it is not
     * serialized.
     */
    private int metricCount;
    private boolean visible;
    private boolean persistent;
    private boolean cumulative;
    private boolean monotonic;
    private boolean exported;
    private boolean threadSafe;
    /**
     * Defaults to true, and formats below 54 keep that default. isLazy also requires hotspot.
     */
    private boolean lazy = true;
    private boolean restricted;
    private boolean optional;

    /**
     * Stays null until setOrder is called; it is neither serialized nor compared in equals.
     */
    private Integer order = null;

    /**
     * write holds this set's own monitor while iterating it. setControlObject and setHotspot add
     * to it, and no method here removes from it.
     */
    private final Set<ControlObjectType> flags = new HashSet();
    /**
     * Maps an index to every telemetry descriptor registered under it, in registration order.
     */
    private transient IntMap<TelemetryDescriptor[]> descriptorsByIndex = new HashIntMap<>();
    /**
     * Maps an index to the labels position of the last tag added for it; a later addTag for the
     * same index replaces the earlier entry.
     */
    private transient IntMap<Integer> tagIndex = new HashIntMap<>();

    /**
     * Holds title, subtitle, event type, keys, extra keys, setting ids and fields. write and read
     * store these parts at fixed points in the stream, not as one block.
     */
    private MetricSnapshot settings = new MetricSnapshot();

    private List<MetricSnapshot> extraSettings = new ArrayList<>();

    public ProbeDescriptor()
    {
    }

    public ProbeDescriptor(String name)
    {
        if (name == null)
            throw new IllegalArgumentException("name must not be null");

        this.name = name;
        this.displayName = name;
    }

    /**
     * Always writes the full layout. Reading it back consumes every field only when read gets a
     * compatibility value of at least 69, because each read step mirrors this order exactly.
     */
    public void write(DataOutputStream out) throws IOException
    {
        out.writeUTF(this.name);
        out.writeUTF(this.description);
        out.writeUTF(this.displayName);
        out.writeUTF(this.settings.getTitle());
        out.writeUTF(this.settings.getSubtitle());
        out.writeBoolean(this.hotspot);
        out.writeBoolean(this.cached);
        out.writeBoolean(this.legacy);
        out.writeBoolean(this.controlObject);
        out.writeBoolean(this.sampled);
        out.writeBoolean(this.hidden);

        synchronized (this.flags)
        {
            out.writeInt(this.flags.size());

            for (ControlObjectType flag : this.flags)
                out.writeInt(FlagCodes.toCode(flag));
        }

        out.writeInt(this.settings.getEventType().getCode());
        this.settings.writeDetails(out);

        out.writeInt(this.fields.size());
        for (AdditionalDataDescriptor field : this.fields)
            field.write(out);

        out.writeInt(this.descriptors.size());
        for (TelemetryDescriptor descriptor : this.descriptors)
            descriptor.write(out);

        IoUtil.writeArray(out, this.labels);
        IoUtil.writeArray(out, this.settings.getKeys());
        IoUtil.writeArray(out, this.settings.getExtraKeys());
        IoUtil.writeArray(out, this.settings.getSettingIds());
        out.writeBoolean(this.persistent);
        out.writeBoolean(this.cumulative);
        out.writeBoolean(this.monotonic);
        out.writeBoolean(this.threadSafe);
        out.writeBoolean(this.lazy);
        out.writeBoolean(this.restricted);
        out.writeBoolean(this.optional);
        out.writeBoolean(this.exported);

        out.writeInt(this.extraSettings.size());
        for (MetricSnapshot extraSetting : this.extraSettings)
            extraSetting.write(out);

        out.writeInt(this.charts.size());
        for (AdditionalMetricDescriptor chart : this.charts)
            chart.write(out);
    }

    /**
     * The compatibility value decides which fields are present: a field added in a later layout is
     * read only once compatibility reaches its threshold, and otherwise keeps its default. Display
     * strings pass through NameAliases.resolveAlias, but the name is taken as read. Collections
     * are appended to, not replaced.
     */
    public void read(DataInput in, String className, int compatibility) throws IOException
    {
        this.name = in.readUTF();
        this.description = NameAliases.resolveAlias(in.readUTF());
        this.displayName = NameAliases.resolveAlias(in.readUTF());
        this.settings.setTitle(NameAliases.resolveAlias(in.readUTF()));
        this.settings.setSubtitle(NameAliases.resolveAlias(in.readUTF()));
        this.hotspot = in.readBoolean();
        this.cached = in.readBoolean();
        this.legacy = in.readBoolean();
        this.controlObject = in.readBoolean();
        // Layouts below 32 carry no sampled, hidden or flag data.
        if (compatibility >= 32)
        {
            this.sampled = in.readBoolean();
            this.hidden = in.readBoolean();

            int flagsCount = in.readInt();
            for (int i = 0; i < flagsCount; i++)
            {
                ControlObjectType flag = FlagCodes.fromCode(in.readInt());
                this.flags.add(flag);
            }
        }
        this.settings.setEventType(EventType.fromCode(in.readInt()));
        this.settings.readDetails(in, compatibility);
        int fieldsCount = in.readInt();
        for (int i = 0; i < fieldsCount; i++)
        {
            AdditionalDataDescriptor field = AdditionalDataDescriptor.read(in, compatibility);
            this.fields.add(field);
        }
        // The return value is the number of descriptors whose type is not 0. For example, types 1,
        // 0, 3 yield 2, so the next numbered descriptor added gets index 2.
        this.descriptorCount = TelemetryDescriptor.readDescriptors(this.descriptors, in, compatibility);
        this.labels = IoUtil.readArray(in);
        this.settings.setKeys(IoUtil.readArray(in));
        this.settings.setExtraKeys(IoUtil.readArray(in));
        this.settings.setSettingIds(IoUtil.readArray(in, false));
        if (compatibility >= 36)
        {
            this.persistent = in.readBoolean();
        }
        else
        {
            // older formats did not store the flag; the builtin persistence probe is always persistent
            if ("builtin.PersistenceProbe".equals(className))
            {
                this.persistent = true;
            }
        }

        // Each later block has its own threshold. Extra settings, gated at 47, come after the
        // blocks gated at 54, 59 and 67 because that is where write places them.
        if (compatibility >= 38)
        {
            this.cumulative = in.readBoolean();
            this.monotonic = in.readBoolean();
            this.threadSafe = in.readBoolean();
        }

        if (compatibility >= 54)
        {
            this.lazy = in.readBoolean();
            this.restricted = in.readBoolean();
        }

        if (compatibility >= 59)
            this.optional = in.readBoolean();

        if (compatibility >= 67)
            this.exported = in.readBoolean();

        if (compatibility >= 47)
        {
            int extraCount = in.readInt();
            for (int i = 0; i < extraCount; i++)
            {
                MetricSnapshot extra = new MetricSnapshot().read(in, compatibility);
                this.extraSettings.add(extra);
            }
        }

        if (compatibility >= 69)
        {
            int chartCount = in.readInt();
            for (int i = 0; i < chartCount; i++)
            {
                // Series ids come from the list size as it grows, so loaded charts get ids 10, 11,
                // 12 and so on, the same as those made by addSeries.
                AdditionalMetricDescriptor chart = AdditionalMetricDescriptor.read(in, nextSeriesId(), compatibility);
                this.charts.add(chart);
            }
        }
    }

    public IntMap<TelemetryDescriptor[]> getDescriptorsByIndex()
    {
        return this.descriptorsByIndex;
    }

    public IntMap getTagIndex()
    {
        return this.tagIndex;
    }

    /**
     * Counter, gauge and rate each take the next descriptorCount value as their index and register
     * under every given index. They advance descriptorCount but not metricCount.
     */
    public ProbeDescriptor addIndexedCounter(@Nls String label, int[] indices, String region, boolean persistent)
    {
        TelemetryDescriptor descriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_COUNTER, this.descriptorCount++, label, MetricType.COUNT, 0, region, persistent, false);
        registerDescriptor(descriptor, indices);
        return this;
    }

    public ProbeDescriptor addIndexedGauge(@Nls String label, int[] indices, String region, boolean persistent, boolean histogram)
    {
        TelemetryDescriptor descriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_GAUGE, this.descriptorCount++, label, MetricType.AMOUNT, 0, region, persistent, histogram);
        registerDescriptor(descriptor, indices);
        return this;
    }

    public ProbeDescriptor addIndexedRate(@Nls String label, int[] indices, String region, boolean persistent)
    {
        TelemetryDescriptor descriptor = new TelemetryDescriptor(TelemetryDescriptor.TYPE_RATE, this.descriptorCount++, label, MetricType.RATE, 0, region, persistent, false);
        registerDescriptor(descriptor, indices);
        return this;
    }

    /**
     * Each index's array is copied into an array one slot larger, with the new descriptor last.
     * For example, registering under [1, 2] when index 1 already holds one descriptor leaves two
     * at index 1 and one at index 2. The descriptor is added to the descriptors list once, even
     * when indices is empty.
     */
    private void registerDescriptor(TelemetryDescriptor descriptor, int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            int index = indices[i];
            TelemetryDescriptor[] d = this.descriptorsByIndex.get(index);
            if (d == null)
            {
                d = new TelemetryDescriptor[1];
            }
            else
            {
                TelemetryDescriptor[] d2 = new TelemetryDescriptor[d.length + 1];
                System.arraycopy(d, 0, d2, 0, d.length);
                d = d2;
            }
            d[(d.length - 1)] = descriptor;

            this.descriptorsByIndex.put(index, d);
        }

        this.descriptors.add(descriptor);
    }

    public ProbeDescriptor addStringDescriptor(@Nls String label, String region)
    {
        // Text descriptors use up an index but are not counted as metrics.
        this.descriptors.add(new TelemetryDescriptor(TelemetryDescriptor.TYPE_TEXT, this.descriptorCount++, label, MetricType.NONE, 0, region, false, false));
        return this;
    }

    public ProbeDescriptor addScaledDescriptor(@Nls String label, MetricType metricType, float factor, String region, boolean persistent)
    {
        this.metricCount++;
        // This resolves to the float-factor constructor, so the factor is kept and precision is 0.
        this.descriptors.add(new TelemetryDescriptor(TelemetryDescriptor.TYPE_SCALAR, this.descriptorCount++, label, metricType, factor, region, persistent));
        return this;
    }

    public ProbeDescriptor addIntDescriptor(@Nls String label, MetricType metricType, int exponent, String region, boolean persistent)
    {
        this.metricCount++;
        // Here the exponent is passed as precision, with factor 1.
        this.descriptors.add(new TelemetryDescriptor(TelemetryDescriptor.TYPE_SCALAR, this.descriptorCount++, label, metricType, exponent, region, persistent, false));
        return this;
    }

    public ProbeDescriptor addNamedDescriptor(@Nls String label)
    {
        return addStringDescriptor(label, "");
    }

    private static int scaleExponent(float factor)
    {
        return factor == 0.0F ? 0 : (int)Math.round(Math.log10(factor));
    }

    public ProbeDescriptor addPlainDescriptor(@Nls String label)
    {
        return addBooleanDescriptor(label, false, false);
    }

    public ProbeDescriptor addBooleanDescriptor(@Nls String label, boolean stacked, boolean histogram)
    {
        return addDetailedDescriptor(label, stacked, histogram, "", false);
    }

    /**
     * Uses the type 0 constructor, so the descriptor gets index -1 and descriptorCount does not
     * advance; stacked is stored from the stacked argument.
     */
    public ProbeDescriptor addDetailedDescriptor(@Nls String label, boolean stacked, boolean histogram, String region, boolean persistent)
    {
        this.descriptors.add(new TelemetryDescriptor(label, stacked, region, persistent, histogram));
        return this;
    }

    public int getMetricCount()
    {
        return this.metricCount;
    }

    /**
     * The new tag's position is the old labels length. With two labels, the tag goes to position 2
     * and each given index maps to 2. The labels array is replaced, so an array obtained earlier
     * from getLabels keeps its old contents.
     */
    public ProbeDescriptor addTag(@Nls String tag, int[] indices)
    {
        Integer idx = Integer.valueOf(this.labels.length);

        String[] labels2 = new String[this.labels.length + 1];
        System.arraycopy(this.labels, 0, labels2, 0, this.labels.length);
        labels2[this.labels.length] = tag;

        this.labels = labels2;

        for (int i = 0; i < indices.length; i++)
        {
            this.tagIndex.put(indices[i], idx);
        }

        return this;
    }

    public String[] getLabels()
    {
        return this.labels;
    }

    public MetricSnapshot getSettings()
    {
        return this.settings;
    }

    public ProbeDescriptor addField(@Nls String label, ValueType valueType)
    {
        return addField(label, valueType, false, "");
    }

    public ProbeDescriptor addField(@Nls String label, ValueType valueType, boolean show)
    {
        this.settings.addField(label, valueType, show, "");
        return this;
    }

    public ProbeDescriptor addField(@Nls String label, ValueType valueType, boolean show, @NotNull String unit)
    {
        this.settings.addField(label, valueType, show, unit);
        return this;
    }

    /**
     * Captures the description current at call time; a later setDescription does not change
     * details already added.
     */
    public ProbeDescriptor addDetail(@Nls String name, ValueType valueType, boolean extra)
    {
        this.fields.add(new AdditionalDataDescriptor(name, valueType, extra, false, this.description));
        return this;
    }

    public List<AdditionalDataDescriptor> getFields()
    {
        return this.fields;
    }

    /**
     * Each index is raised by 10 inside the passed array itself before the series is built. The
     * series id is 10 plus the number of charts so far, so a first call with indices 0 and 2 gives
     * id 10 and indices 10 and 12.
     */
    public ProbeDescriptor addSeries(@Nls String label, Aggregator op, String region, int... indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            indices[i] += 10;
        }

        this.charts.add(new AdditionalMetricDescriptor(label, op, region, nextSeriesId(), indices));
        return this;
    }

    private int nextSeriesId()
    {
        return 10 + this.charts.size();
    }

    public List<AdditionalMetricDescriptor> getCharts()
    {
        return this.charts;
    }

    public List<TelemetryDescriptor> getDescriptors()
    {
        return this.descriptors;
    }

    public ProbeDescriptor addKeys(@Nls String... keys)
    {
        this.settings.setKeys(keys);
        return this;
    }

    public boolean isControlObject()
    {
        return this.controlObject;
    }

    /**
     * Both control-object flags are added whatever value is passed.
     */
    public ProbeDescriptor setControlObject(boolean value)
    {
        this.controlObject = value;
        addFlag(ControlObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
        addFlag(ControlObjectType.CONTROL_OBJECT_FROM_ID);
        return this;
    }

    public ProbeDescriptor addSettingIds(int... settingIds)
    {
        this.settings.setSettingIds(settingIds);
        return this;
    }

    public boolean isHotspot()
    {
        return this.hotspot;
    }

    /**
     * The HOTSPOT flag is added whatever value is passed.
     */
    public ProbeDescriptor setHotspot(boolean value)
    {
        this.hotspot = value;
        addFlag(ControlObjectType.HOTSPOT);
        return this;
    }

    public boolean isCached()
    {
        return this.cached;
    }

    public ProbeDescriptor setCached(boolean value)
    {
        this.cached = value;
        return this;
    }

    public boolean isLegacy()
    {
        return this.legacy;
    }

    public ProbeDescriptor setLegacy(boolean value)
    {
        this.legacy = value;
        return this;
    }

    public boolean isSampled()
    {
        return this.sampled;
    }

    public ProbeDescriptor setSampled(boolean value)
    {
        this.sampled = value;
        return this;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public ProbeDescriptor setHidden(boolean value)
    {
        this.hidden = value;
        return this;
    }

    public String getName()
    {
        return this.name;
    }

    public ProbeDescriptor setDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public ProbeDescriptor setSettingsTitle(String title)
    {
        this.settings.setTitle(title);
        return this;
    }

    public ProbeDescriptor setSettingsSubtitle(String subtitle)
    {
        this.settings.setSubtitle(subtitle);
        return this;
    }

    public ProbeDescriptor setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public Collection getFlags()
    {
        return this.flags;
    }

    public ProbeDescriptor addFlag(ControlObjectType flag)
    {
        this.flags.add(flag);
        return this;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public ProbeDescriptor setVisible(boolean visible)
    {
        this.visible = visible;
        return this;
    }

    public int getDescriptorCount()
    {
        return this.descriptorCount;
    }

    public ProbeDescriptor setOrder(int order)
    {
        this.order = order;
        return this;
    }

    /**
     * Compares name, display name, cumulative, monotonic, lazy, restricted, hotspot, legacy,
     * sampled, hidden, cached, fields, labels, descriptors and settings. Description, flags,
     * charts, extra settings, persistent, threadSafe, optional, exported, controlObject, visible
     * and order take no part.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        ProbeDescriptor that = (ProbeDescriptor)o;

        if (this.cumulative != that.cumulative) return false;
        if (this.monotonic != that.monotonic) return false;
        if (this.lazy != that.lazy) return false;
        if (this.restricted != that.restricted) return false;
        if (this.hotspot != that.hotspot) return false;
        if (this.legacy != that.legacy) return false;
        if (this.sampled != that.sampled) return false;
        if (this.hidden != that.hidden) return false;
        if (this.cached != that.cached) return false;
        if (this.fields != null ? !this.fields.equals(that.fields) : that.fields != null) return false;
        if (!Arrays.equals(this.labels, that.labels)) return false;
        if (this.name != null ? !this.name.equals(that.name) : that.name != null) return false;
        if (this.displayName != null ? !this.displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (this.descriptors != null ? !this.descriptors.equals(that.descriptors) : that.descriptors != null)
            return false;
        if (!this.settings.equals(that.settings)) {
            return false;
        }

        return true;
    }

    /**
     * Uses only the name, which equals also requires to match, so equal descriptors get equal
     * hashes.
     */
    @Override
    public int hashCode()
    {
        return this.name == null ? 0 : this.name.hashCode();
    }

    public boolean isPersistent()
    {
        return this.persistent;
    }

    public ProbeDescriptor setPersistent(boolean persistent)
    {
        this.persistent = persistent;
        return this;
    }

    public boolean isCumulative()
    {
        return this.cumulative;
    }

    public ProbeDescriptor setCumulative(boolean cumulative)
    {
        this.cumulative = cumulative;
        return this;
    }

    public boolean isMonotonic()
    {
        return this.monotonic;
    }

    public ProbeDescriptor setMonotonic(boolean monotonic)
    {
        this.monotonic = monotonic;
        return this;
    }

    public boolean isExported()
    {
        return this.exported;
    }

    public ProbeDescriptor setExported(boolean exported)
    {
        this.exported = exported;
        return this;
    }

    /**
     * Returns true only when hotspot and lazy are both set; write stores the raw lazy field
     * instead.
     */
    public boolean isLazy()
    {
        return (this.hotspot) && (this.lazy);
    }

    public ProbeDescriptor setLazy(boolean lazy)
    {
        this.lazy = lazy;
        return this;
    }

    public boolean isRestricted()
    {
        return this.restricted;
    }

    public ProbeDescriptor setRestricted(boolean restricted)
    {
        this.restricted = restricted;
        return this;
    }

    public Integer getOrder()
    {
        return this.order;
    }

    public boolean isThreadSafe()
    {
        return this.threadSafe;
    }

    public ProbeDescriptor setThreadSafe(boolean threadSafe)
    {
        this.threadSafe = threadSafe;
        return this;
    }

    public void addExtraSetting(MetricSnapshot setting)
    {
        this.extraSettings.add(setting);
    }

    public List<MetricSnapshot> getExtraSettings()
    {
        return this.extraSettings;
    }


    public ProbeDescriptor setOptional(boolean optional)
    {
        this.optional = optional;
        return this;
    }

    public boolean isOptional()
    {
        return this.optional;
    }
}
