/*
 * After the base post-processing, removes recorded events whose first value is a String starting
 * with "org.apache.derby". The removal is skipped when the system property read into
 * DONT_FILTER_LEAKS is set.
 */
package com.torrenex.agent.base.fileio;

import com.torrenex.agent.base.event.BaseProbeEvent;

import java.util.Iterator;

public class ConnectionLeakProbe extends ProbeDataStore {
    /**
     * Read once at class initialization; Boolean.getBoolean is true only when the property exists
     * and equals "true", ignoring case.
     */
    private static final boolean DONT_FILTER_LEAKS = Boolean.getBoolean("jprofiler.dontFilterConnectionLeaks");

    @Override
    public void postProcess() {
        super.postProcess();
        if (!DONT_FILTER_LEAKS) {
            Iterator i = this.recordedItems.iterator();

            // drop events whose first value is a Derby class name
            while (i.hasNext()) {
                Object valueId = ((BaseProbeEvent) i.next()).valueAt(0);
                if (valueId instanceof String && ((String) valueId).startsWith("org.apache.derby")) {
                    i.remove();
                }
            }

        }
    }
}
