/*
 * Reads stored probe records through ProbeRecords and then drops every entry whose first value is
 * a String starting with "org.apache.derby". Setting the system property disables the filtering,
 * so all entries are kept.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.probe2.AdditionalDataPool;
import com.torrenex.agent.common.collections.NodeIndex;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;

/**
 * Filtering of Derby connection leaks
 */
public class ConnectionLeakFilter extends ProbeRecords {

    /**
     * Read once at class initialization; true only when the property's value equals "true",
     * ignoring case.
     */
    private static final boolean skipLeakFilter = Boolean.getBoolean("jprofiler.dontFilterConnectionLeaks");
    
    @Override
    public void read(DataInput inputStream, NodeIndex stringCache, AdditionalDataPool modelFactory, int version) throws IOException {
        super.read(inputStream, stringCache, modelFactory, version);
        if (!skipLeakFilter) {
            Iterator<BaseProbeEvent> iter = entries.iterator();
            while (iter.hasNext()) {
                BaseProbeEvent entry = iter.next();
                // Entries whose first value is not a String are always kept.
                if (entry.valueAt(0) instanceof String && ((String)entry.valueAt(0)).startsWith("org.apache.derby")) {
                    iter.remove();
                }
            }
        }
    }
}
