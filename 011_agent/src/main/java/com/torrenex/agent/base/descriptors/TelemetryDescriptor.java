/*
 * Describes one telemetry value of a probe: its type, index, display name, unit, factor,
 * precision, an id string of length 0 or 2, and persistent, stacked and histogram traits. All
 * fields are final. ProbeDescriptor's add methods build instances through the public constructors.
 * The stream constructor and write round-trip them, with readDescriptors assigning indices as it
 * reads. Units are stored as the integer codes produced by unitToCode and codeToUnit.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe2.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nls;

public class TelemetryDescriptor
{
    public static final int TYPE_SCALAR = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_COUNTER = 3;
    public static final int TYPE_GAUGE = 4;
    public static final int TYPE_RATE = 5;
    public static final int TYPE_HISTOGRAM = 6;
    public static final int TYPE_FLAG = 7;
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    private final int type;
    private final int index;
    private final String name;
    private final MetricType unit;
    private final float factor;
    private final String id;
    private final boolean persistent;
    private final int precision;
    private final boolean stacked;
    private final boolean histogram;

    /**
     * Indices come from a running count of descriptors whose type is not 0, while type 0
     * descriptors get -1. For example, types 1, 0, 3 get indices 0, -1, 1 and the method returns
     * 2. New descriptors are appended to the given list.
     */
    public static int readDescriptors(List<TelemetryDescriptor> descriptors, DataInput in, int compatibility) throws IOException
    {
        int descriptorCount = in.readInt();
        int metricCount = 0;
        for (int i = 0; i < descriptorCount; i++)
        {
            TelemetryDescriptor desc = new TelemetryDescriptor(in, metricCount, compatibility);
            if (desc.getIndex() >= 0)
                metricCount++;
            descriptors.add(desc);
        }
        return metricCount;
    }

    /**
     * Keeps the given factor and sets precision to 0; the level argument becomes the index.
     */
    public TelemetryDescriptor(int type, int level, String name, MetricType unit, float factor, String id, boolean persistent)
    {
        this(type, level, name, unit, 0, factor, id, persistent, false, false);
    }

    /**
     * Sets factor to 1 and uses the given precision; the level argument becomes the index.
     */
    public TelemetryDescriptor(int type, int level, String name, MetricType unit, int precision, String id, boolean persistent, boolean histogram)
    {
        this(type, level, name, unit, precision, 1.0F, id, persistent, false, histogram);
    }

    /**
     * Builds a type 0 descriptor with index -1 and unit NONE; the signed argument is stored as
     * stacked.
     */
    public TelemetryDescriptor(@Nls String name, boolean signed, String id, boolean persistent, boolean histogram)
    {
        this(0, -1, name, MetricType.NONE, 0, 1.0F, id, persistent, signed, histogram);
    }

    private TelemetryDescriptor(int type, int index, String name, MetricType dataType, int precision, float factor, String id, boolean persistent, boolean stacked, boolean histogram)
    {
        // Any id whose length is not 0 or 2 is rejected, and a null id throws NullPointerException
        // at this check.
        if ((id.length() != 0) && (id.length() != 2))
            throw new IllegalArgumentException("id must have length 0 or 2");

        this.type = type;
        this.index = index;
        this.name = name;
        this.precision = precision;
        this.unit = dataType;
        this.factor = factor;
        this.id = id;
        this.persistent = persistent;
        this.stacked = stacked;
        this.histogram = histogram;
    }

    /**
     * Reads fields in the order write emits them, but the index comes from the caller, not the
     * stream.
     */
    private TelemetryDescriptor(DataInput in, int metricIndex, int compatibility) throws IOException
    {
        this.type = in.readInt();
        this.name = NameAliases.resolveAlias(in.readUTF());
        this.unit = TelemetryDescriptor.codeToUnit(in.readInt());
        this.factor = in.readFloat();
        // Before 35, the id is empty and persistent and stacked are false.
        if (compatibility >= 35)
        {
            this.id = in.readUTF();
            this.persistent = in.readBoolean();
            this.stacked = in.readBoolean();
        }
        else
        {
            this.id = "";
            this.persistent = false;
            this.stacked = false;
        }
        if (compatibility >= 66)
        {
            this.histogram = in.readBoolean();
        }
        else
        {
            this.histogram = false;
        }

        // Precision is present from 58, but histogram, present from 66, comes before it in the
        // stream, so these checks follow stream order. Older data gets precision 2 for PERCENT and
        // 0 otherwise.
        if (compatibility >= 58)
        {
            this.precision = in.readInt();
        }
        else if (this.unit == MetricType.PERCENT)
        {
            this.precision = 2;
        }
        else
            this.precision = 0;

        this.index = this.type == 0 ? -1 : metricIndex;
    }

    public String getName()
    {
        return this.name;
    }

    public MetricType getUnit()
    {
        return this.unit;
    }

    public float getFactor()
    {
        return this.factor;
    }

    public String getId()
    {
        return this.id;
    }

    public int getPrecision()
    {
        return this.precision;
    }

    public boolean isPersistent()
    {
        return this.persistent;
    }

    public boolean isStacked()
    {
        return this.stacked;
    }

    public boolean isHistogram()
    {
        return this.histogram;
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("TelemetryDescriptor");
        sb.append("{type=").append(this.type);
        sb.append(", index=").append(this.index);
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", unit=").append(this.unit);
        sb.append(", factor=").append(this.factor);
        sb.append(", stacked=").append(this.stacked);
        sb.append(", histogram=").append(this.histogram);
        sb.append(", id='").append(this.id).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(this.type);
        out.writeUTF(this.name);
        out.writeInt(unitToCode(this.unit));
        out.writeFloat(this.factor);
        out.writeUTF(this.id);
        out.writeBoolean(this.persistent);
        out.writeBoolean(this.stacked);
        out.writeBoolean(this.histogram);
        out.writeInt(this.precision);
    }

    public int getType()
    {
        return this.type;
    }

    public int getIndex()
    {
        return this.index;
    }

    /**
     * The codes are not assigned in enum order, and codeToUnit must remain the exact inverse of
     * this mapping. Any unit other than these seven throws.
     */
    public static int unitToCode(MetricType unit)
    {
        if (unit == MetricType.NONE)
            return 1;
        if (unit == MetricType.PERCENT)
            return 2;
        if (unit == MetricType.AMOUNT)
            return 3;
        if (unit == MetricType.SIZE)
            return 6;
        if (unit == MetricType.RATE)
            return 4;
        if (unit == MetricType.DURATION)
            return 7;
        if (unit == MetricType.COUNT)
            return 5;
        throw new RuntimeException("unknown unit " + unit);
    }

    public static MetricType codeToUnit(int code)
    {
        if (code == 1)
            return MetricType.NONE;
        if (code == 2)
            return MetricType.PERCENT;
        if (code == 3)
            return MetricType.AMOUNT;
        if (code == 6)
            return MetricType.SIZE;
        if (code == 4)
            return MetricType.RATE;
        if (code == 7)
            return MetricType.DURATION;
        if (code == 5) {
            return MetricType.COUNT;
        }
        throw new RuntimeException("unknown unit " + code);
    }

    /**
     * Only factor, type, name and unit are compared, so descriptors that differ only in index, id,
     * precision or traits are equal. hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        TelemetryDescriptor that = (TelemetryDescriptor)o;

        if (Float.compare(that.factor, this.factor) != 0) return false;
        if (this.type != that.type) return false;
        if (!this.name.equals(that.name)) return false;
        if (!this.unit.equals(that.unit)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = this.type;
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.unit.hashCode();
        result = 31 * result + (this.factor != 0.0F ? Float.floatToIntBits(this.factor) : 0);
        return result;
    }
}
