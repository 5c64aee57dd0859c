/*
 * Adds one recordFiltered flag to ClassNames, defaulting to false when loaded from a config node
 * and stored as the string "true" or "false". Equality and hash code depend only on this flag.
 */
package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public class FilterState extends ClassNames {

    private static final String RECORD_FILTERED_KEY = "recordFiltered";
    private boolean recordFiltered;
    
    public boolean isRecordFiltered() {
        return recordFiltered;
    }
    
    public void setRecordFiltered(boolean recordFiltered) {
        this.recordFiltered = recordFiltered;
    }
    
    @Override
    public void load(ConfigNode p_configNode) throws IOException {
        super.load(p_configNode);
        recordFiltered = p_configNode.getBoolean(RECORD_FILTERED_KEY, false);
    }

    @Override
    public void readFrom(Object p_storage) {
        // parseBoolean yields false for the empty default used when the key is absent and for any
        // value other than "true" in any case.
        recordFiltered = Boolean.parseBoolean(getString(p_storage, RECORD_FILTERED_KEY, ""));
    }

    @Override
    public void writeTo(Object p_storage) {
        putString(p_storage, RECORD_FILTERED_KEY, Boolean.toString(recordFiltered), null);
    }
    
    @Override
    public boolean equals(Object p_object) {
        // Two instances with the same flag are equal whatever else ClassNames holds; hashCode
        // gives 1 or 0 to match.
        if (this == p_object) {
            return true;
        }
        if ((p_object == null) || (getClass() != p_object.getClass())) {
            return false;
        }
        FilterState what = (FilterState)p_object;
        if (recordFiltered != what.recordFiltered) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return recordFiltered ? 1 : 0;
    }

}
