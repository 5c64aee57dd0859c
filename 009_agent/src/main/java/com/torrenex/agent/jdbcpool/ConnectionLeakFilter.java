package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.io.DataReader;
import com.torrenex.agent.core.probe.ModelFactory;
import com.torrenex.agent.core.probe.event.RecordedEntry;
import com.torrenex.agent.core.util.collection.map.StringLookup;

import java.io.IOException;
import java.util.Iterator;

/**
 * Filtering of Derby connection leaks
 */
public class ConnectionLeakFilter extends ProbeRecords {

    /**
     * Read once when the class loads. Setting this system property to true keeps every entry,
     * including Derby ones.
     */
    private static final boolean skipLeakFilter = Boolean.getBoolean("jprofiler.dontFilterConnectionLeaks");
    
    @Override
    public void read(DataReader inputStream, StringLookup stringCache, ModelFactory modelFactory, int version) throws IOException {
        super.read(inputStream, stringCache, modelFactory, version);
        if (!skipLeakFilter) {
            Iterator<RecordedEntry> iter = entries.iterator();
            while (iter.hasNext()) {
                RecordedEntry entry = iter.next();
                // An entry is dropped only if its first value is a String starting with
                // "org.apache.derby". Entries with no values, or with a non-String first value,
                // are kept.
                if (entry.getValues() != null && entry.getValues().length > 0 && entry.getValues()[0] instanceof String && ((String)entry.getValues()[0]).startsWith("org.apache.derby")) {
                    iter.remove();
                }
            }
        }
    }
}
