/*
 * Holds the fields shared by all probe events and their binary form. writeEvent emits type,
 * descriptor entry id, id, call tree id, thread id, start time, duration, flags, typed extra
 * values and secondary events. readFields consumes the same sequence after the caller has already
 * taken the type byte. Here the hooks for id, flags, values and secondary events are no-ops, so a
 * plain event still reads that data to stay aligned in the stream but drops it.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.descriptors.AdditionalDataDescriptor;
import com.torrenex.agent.base.descriptors.MetricSnapshot;
import com.torrenex.agent.base.descriptors.MetricSummary;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.events.buffer.DataPoolIdProvider;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.events.buffer.RecordConsumer;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.base.probe2.ProbeEntry;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BaseProbeEvent implements ProbeEvent {
    protected int type = MODE_NONE;
    protected Object descriptor;
    /**
     * The sign carries a flag: a negative value makes isNegative true, and getCallTreeId returns
     * the magnitude. Integer.MAX_VALUE marks the root call tree.
     */
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    public BaseProbeEvent withDescriptor(ProbeContext context, String descriptor) {
        // The string is resolved through the context's recorder, so the stored descriptor is
        // whatever the recorder returns.
        this.descriptor = context.getRecorder().resolveDescriptor(descriptor);
        return this;
    }

    @Override
    public Object getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(ProbeEntry descriptor) {
        this.descriptor = descriptor;
    }

    public int getCallTreeId() {
        // Example: a stored -7 reports id 7 with isNegative true, while the raw signed value is
        // what gets written and compared.
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    @Override
    public boolean isNegative() {
        return callTreeId < 0;
    }

    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    @Override
    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    @Override
    public Object valueAt(int i) {
        return null;
    }

    @Override
    public void setValueAt(int i, Object value) {
    }

    /**
     * By default this routes to setValueAt with a boxed int; subclasses with int fields override
     * it to store the primitive, and readValues uses it for both integer codes.
     */
    public void setIntValueAt(int i, int value) {
        setValueAt(i,value);
    }

    @Override
    public int getFlags() {
        return 0;
    }

    /**
     * Because this is a no-op, flags read in readFields are dropped and getFlags keeps returning 0
     * unless a subclass overrides both.
     */
    public BaseProbeEvent withFlags(int flags) {
        // do nothing
        return this;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Base events have no id slot; readFields still calls this so subclasses that keep an id can
     * store it.
     */
    public void setId(int id) {
    }

    @Override
    public SecondaryEvent[] getSecondary() {
        return null;
    }

    /**
     * The base class discards the array; only subclasses with a secondary field keep what
     * readFields reads.
     */
    public BaseProbeEvent setSecondary(SecondaryEvent[] secondaryEvents) {
        return this;
    }

    protected void readFields(DataInput in, NodeIndex nodeIndex, AdditionalDataPool additionalDataPool, MetricSummary ch, int version) throws IOException {
        // The descriptor travels as a pool index; writeEvent emits 0 when there is no ProbeEntry,
        // and the pool decides what an index resolves to.
        descriptor = additionalDataPool.getDescriptor(in.readInt());
        setId(in.readInt());
        callTreeId = in.readInt();
        // From version 66 the thread id is a plain long. Older streams prefix it with a length
        // byte: 4 reads an int, 8 reads a long, and any other length reads nothing and leaves
        // threadId unchanged. The result is then mapped through nodeIndex when one is given.
        if (version >= 66) {
            threadId = in.readLong();
        } else {
            byte threadIdLength = in.readByte();
            if (threadIdLength == 4) {
                threadId = in.readInt();
            } else if (threadIdLength == 8) {
                threadId = in.readLong();
            }
            if (nodeIndex != null) {
                threadId = nodeIndex.get(threadId);
            }
        }
        startTime = in.readLong();
        duration = in.readLong();
        withFlags(in.readInt());
        readValues(in, additionalDataPool, version);
        // Streams before version 32 carry no secondary count. When the count is present, each
        // secondary event is read with the same pool and version even if setSecondary discards it,
        // because its bytes must be consumed.
        if (version >= 32) {
            int length = in.readInt();
            if (length > 0) {
                SecondaryEvent[] secondaryEvents = new SecondaryEvent[length];
                for (int i = 0; i < secondaryEvents.length; i++) {
                    secondaryEvents[i] = new SecondaryEvent(in, nodeIndex, additionalDataPool, ch, version);
                }
                setSecondary(secondaryEvents);
            }
        }
    }

    public ProbeEntry getStack() {
        if (descriptor instanceof ProbeEntry) {
            return (ProbeEntry)descriptor;
        }
        return null;
    }

    public void write(@NotNull DataOutput out, MetricSnapshot metricSnapshot, @NotNull DataPoolIdProvider additionalDataPool) throws IOException {
        writeEvent(type, duration, this, out, metricSnapshot, additionalDataPool);
    }

    public void accept(RecordConsumer consumer) throws IOException {
        ProbeEntry entry = getStack();
        if (entry != null) {
            consumer.accept(entry);
        }
        SecondaryEvent[] secondary = getSecondary();
        if (secondary != null) {
            for (SecondaryEvent secondaryEvent : secondary) {
                secondaryEvent.accept(consumer);
            }
        }
    }

    /**
     * Type and duration come from the arguments and values from data, not necessarily from this
     * event's own fields.
     */
    public void writeEvent(int type, long duration, AdditionalData data, @NotNull DataOutput out, MetricSnapshot metricSnapshot, @NotNull DataPoolIdProvider additionalDataPool) throws IOException {
        out.writeByte(type);
        ProbeEntry stack = getStack();
        out.writeInt(stack == null ? 0 : stack.getEntryId());
        out.writeInt(getId());
        out.writeInt(callTreeId);
        out.writeLong(threadId);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(getFlags());
        // A null snapshot gives a null descriptor list, so writeModelInstructions writes only its
        // closing 0 byte.
        writeModelInstructions(out, metricSnapshot == null ? null : metricSnapshot.getDescriptors(), data, additionalDataPool);
        SecondaryEvent[] secondary = getSecondary();
        // A count of 0 means no secondary events, and readFields then creates no array, so a null
        // list reads back as null.
        if (secondary == null) {
            out.writeInt(0);
        } else {
            out.writeInt(secondary.length);
            for (SecondaryEvent secondaryEvent : secondary) {
                secondaryEvent.write(out, metricSnapshot, additionalDataPool);
            }
        }
    }

    /**
     * Writes one entry per descriptor, in order, each led by the type's code byte, and ends with a
     * 0 byte. Integral types always write an int from getAdditionalInt, so a missing or
     * non-Integer value becomes 0. Other types write a payload only when the value has the
     * matching Java type; otherwise a lone 1 byte is written, which readValues skips while still
     * advancing its index.
     */
    public static void writeModelInstructions(DataOutput out, List<AdditionalDataDescriptor> descriptors, AdditionalData data, DataPoolIdProvider additionalDataPool) throws IOException {
        if (descriptors != null && data != null) {
            for (int i = 0; i < descriptors.size(); i++) {
                ValueType codeForType = descriptors.get(i).getDataType();
                if (ValueType.isIntegral(codeForType)) {
                    out.writeByte(codeForType.getCode());
                    out.writeInt(data.getAdditionalInt(i));
                } else {
                    Object value = data.valueAt(i);
                    // Object, string and interned-string values are all written as text from
                    // safeToString; null falls through to the no-value branch.
                    if ((codeForType == ValueType.OBJECT || codeForType == ValueType.STRING || codeForType == ValueType.INTERNED_STRING) && value != null) {
                        out.writeByte(codeForType.getCode());
                        ProbeEntry.writeString(out, ProbeEntry.safeToString(value), false);
                    } else if (codeForType == ValueType.BOOLEAN && value instanceof Boolean) {
                        out.writeByte(codeForType.getCode());
                        out.writeBoolean((boolean) value);
                    } else if (codeForType == ValueType.LONG && value instanceof Long) {
                        out.writeByte(codeForType.getCode());
                        out.writeLong((long) value);
                    } else if (codeForType == ValueType.FLOAT && value instanceof Float) {
                        out.writeByte(codeForType.getCode());
                        out.writeFloat((float) value);
                    } else if (codeForType == ValueType.DOUBLE && value instanceof Double) {
                        out.writeByte(codeForType.getCode());
                        out.writeDouble((double) value);
                    } else if (codeForType == ValueType.MODEL_INSTRUCTIONS && value instanceof Collection) {
                        out.writeByte(codeForType.getCode());
                        // Only ModelMessage elements are written, each prefixed by marker 1; other
                        // elements are skipped, and a 0 ends the list even when it is empty.
                        for (Object part : (Collection<?>) value) {
                            if (part instanceof ModelMessage) {
                                // instruction
                                out.writeByte(1);
                                ModelMessage descriptorPart = (ModelMessage) part;
                                descriptorPart.write(out, additionalDataPool);
                            }
                        }
                        // end of instructions
                        out.writeByte(0);
                    } else {
                        // no value
                        out.writeByte(1);
                    }
                }
            }
        }
        out.writeByte(0);
    }

    /**
     * Reads code bytes until a 0, giving each value the next index, so an empty list is just the 0
     * byte. Unknown codes, including the 1 written for a missing value, read nothing but still use
     * up an index. Example: codes 6, 1, 2 put an int at index 0, leave index 1 untouched and put
     * text at index 2.
     */
    public void readValues(DataInput in, AdditionalDataPool additionalDataPool, int version) throws IOException {
        int i = 0;
        byte code = in.readByte();
        while (code != 0) {
            switch (code) {
                case 3:
                case 2: {
                    setValueAt(i, in.readUTF());
                    break;
                }
                case 4: {
                    setValueAt(i, in.readUTF().intern());
                    break;
                }
                case 5: {
                    setValueAt(i, in.readBoolean());
                    break;
                }
                case 6:
                case 11: {
                    setIntValueAt(i, in.readInt());
                    break;
                }
                case 7: {
                    setValueAt(i, in.readLong());
                    break;
                }
                case 8: {
                    setValueAt(i, in.readFloat());
                    break;
                }
                case 9: {
                    setValueAt(i, in.readDouble());
                    break;
                }
                case 10: {
                    List<ModelMessage> parts = new ArrayList<>();
                    byte modelInstruction = in.readByte();
                    // Each message must be preceded by marker 1; any other non-zero marker stops
                    // the read with an IOException, because the stream position can no longer be
                    // trusted.
                    while (modelInstruction != 0) {
                        if (modelInstruction == 1) {
                            parts.add(new ModelMessage(in, additionalDataPool, version));
                        } else {
                            throw new IOException("Unknown model instruction type: " + modelInstruction);
                        }
                        modelInstruction = in.readByte();
                    }
                    setValueAt(i, parts);
                    break;
                }
                default: {
                    // IGNORE
                }
            }
            code = in.readByte();
            i++;
        }
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + getId() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getFlags() +
                ", secondary=" + Arrays.toString(getSecondary()) +
                '}';
    }

    @Override
    public boolean isEqualTo(@NotNull ProbeEvent other) {
        // Compares type, raw signed call tree id, thread id, start time and descriptor. Duration,
        // id, flags, extra values and secondary events are not compared, although hashCode does
        // mix in duration.
        if (this == other) return true;
        if (!(other instanceof BaseProbeEvent)) return false;

        BaseProbeEvent that = (BaseProbeEvent) other;

        if (type != that.type) return false;
        if (callTreeId != that.callTreeId) return false;
        if (threadId != that.threadId) return false;
        if (startTime != that.startTime) return false;
        return descriptor != null ? descriptor.equals(that.descriptor) : that.descriptor == null;

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + callTreeId;
        result = 31 * result + (int) (threadId ^ (threadId >>> 32));
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by start time, reducing the long difference to -1, 0 or 1 rather than truncating
        // it to an int.
        long result = startTime - ((BaseProbeEvent) o).startTime;
        return result > 0 ? 1 : (result < 0 ? -1 : 0);
    }

    public boolean isRootCallTree() {
        return callTreeId == Integer.MAX_VALUE;
    }

}
