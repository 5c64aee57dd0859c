/*
 * Extends AbbrevCodec with a timestamp and includes it in equality, hashing and the string forms
 * produced through format. parse reads a colon-separated text form back into an instance.
 */
package com.torrenex.agent.base.descriptors;

import com.torrenex.agent.base.probe2.AbbrevCodec;

public class ProbeVersion extends AbbrevCodec
{
    private final long timestamp;

    public ProbeVersion(AbbrevCodec prefix, long timestamp)
    {
        super(prefix);
        this.timestamp = timestamp;
    }

    public ProbeVersion(int status, long timestamp)
    {
        super(status);
        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public String toString()
    {
        return format(getStatus(), this.timestamp, getCounter(), getRevision());
    }

    /**
     * Like toString, but with counter and revision passed as zero.
     */
    public String toCompactString()
    {
        return format(getStatus(), this.timestamp, 0L, 0);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        if (!super.equals(o)) return false;

        ProbeVersion that = (ProbeVersion)o;

        if (this.timestamp != that.timestamp) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Folds the 64-bit timestamp into an int by XORing its high and low halves.
        result = 31 * result + (int)(this.timestamp ^ this.timestamp >>> 32);
        return result;
    }

    /**
     * Expects "R1:" followed by status, timestamp and counter in base 36, each ended by a colon.
     * For example, "R1:a:1z:3:" gives status 10, timestamp 71 and counter 3. Text after the fourth
     * colon is ignored. A missing colon, null input or any parse failure returns null, because
     * every Throwable is caught.
     */
    public static ProbeVersion parse(String s)
    {
        try
        {
            if ((s != null) && (s.startsWith("R1:")))
            {
                // from starts on the prefix's colon, so each field is found by the same search for
                // the next colon after from.
                int from = "R1:".length() - 1;
                int to = s.indexOf(':', from + 1);
                if (to > -1)
                {
                    int status = Integer.parseInt(s.substring(from + 1, to), 36);

                    from = to;
                    to = s.indexOf(':', from + 1);
                    if (to > -1)
                    {
                        long timestamp = Long.parseLong(s.substring(from + 1, to), 36);

                        from = to;
                        to = s.indexOf(':', from + 1);
                        if (to > -1)
                        {
                            long counter = Long.parseLong(s.substring(from + 1, to), 36);
                            ProbeVersion version = new ProbeVersion(status, timestamp);
                            version.setCounter(counter);
                            return version;
                        }
                    }
                }
            }
        }
        catch (Throwable ignore)
        {
        }

        return null;
    }
}
