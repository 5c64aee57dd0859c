package com.torrenex.agent.base.probe2;

/**
 * A request-tracking tag: the status (call site) of the sender with a counter and a revision,
 * written as {@code R1:<status>:<timestamp>:<counter>:<revision>} in base 36.
 */
public class AbbrevCodec {

    private int status;
    private long counter;
    private int revision;

    public AbbrevCodec() {
    }

    public AbbrevCodec(int status) {
        this.status = status;
    }

    public AbbrevCodec(AbbrevCodec prefix) {
        this.status = prefix.status;
        this.counter = prefix.counter;
        this.revision = prefix.revision;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The call site; 0 for a tag without one.
     */
    public int getId() {
        return status;
    }

    /**
     * The tag as it travels in a header of the call to another VM.
     */
    public String getTraceId() {
        return toString();
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public int getRevision() {
        return revision;
    }

    public void setSite(int status, int revision) {
        this.status = status;
        this.revision = revision;
    }

    public static String format(int status, long timestamp, long counter, int revision) {
        return "R1:" + Integer.toString(status, 36) + ':' + Long.toString(timestamp, 36) + ':' + Long.toString(counter, 36) + ':'
                + Integer.toString(revision, 36);
    }

    /**
     * The suffix that names a method of a class in an abbreviation table.
     */
    public static String encode(long classId, long methodHash) {
        return ':' + Long.toString(classId, 36) + ':' + Long.toString(methodHash, 36);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbbrevCodec that = (AbbrevCodec) o;
        return status == that.status && counter == that.counter && revision == that.revision;
    }

    @Override
    public int hashCode() {
        return (31 * status + (int) (counter ^ counter >>> 32)) * 31 + revision;
    }

    @Override
    public String toString() {
        return format(status, 0, counter, revision);
    }
}
