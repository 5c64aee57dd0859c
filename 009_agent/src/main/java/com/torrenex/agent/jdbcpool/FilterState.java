package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.config.node.ConfigNode;
import com.torrenex.agent.core.probe.ProbeState;

import java.io.IOException;

public class FilterState extends ProbeState {

    private static final String RECORD_FILTERED_KEY = "recordFiltered";
    private boolean recordFiltered;
    
    public boolean isRecordFiltered() {
        return recordFiltered;
    }
    
    public void setRecordFiltered(boolean recordFiltered) {
        this.recordFiltered = recordFiltered;
    }
    
    @Override
    public void readState(ConfigNode p_configNode) throws IOException {
        super.readState(p_configNode);
        // A missing key reads as false.
        recordFiltered = p_configNode.getBoolean(RECORD_FILTERED_KEY, false);
    }

    @Override
    public void loadState(Object p_storage) {
        // Any stored value other than "true", ignoring case, reads as false.
        recordFiltered = Boolean.parseBoolean(readValue(p_storage, RECORD_FILTERED_KEY, ""));
    }

    @Override
    public void saveState(Object p_storage) {
        writeValue(p_storage, RECORD_FILTERED_KEY, Boolean.toString(recordFiltered));
    }
    
    @Override
    public boolean equals(Object p_object) {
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
