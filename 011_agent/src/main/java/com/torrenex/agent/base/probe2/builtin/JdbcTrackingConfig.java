package com.torrenex.agent.base.probe2.builtin;

import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the JDBC probe, read like those of every probe: whether statement parameters are recorded,
 * whether statement details are collected, and whether values are recorded.
 */
public class JdbcTrackingConfig extends ClassNames {

    private static final String RECORD_PARAMS_KEY = "recordParams";
    private static final String DETAILS_DISABLED_KEY = "detailsDisabled";
    private static final String RECORD_VALUES_KEY = "recordValues";
    private boolean recordParams;
    private boolean detailsDisabled;
    private boolean recordValues = true;

    public boolean getRecordParams() {
        return recordParams;
    }

    public void setRecordParams(boolean recordParams) {
        this.recordParams = recordParams;
    }

    public boolean isDetailsDisabled() {
        return detailsDisabled;
    }

    public boolean getRecordValues() {
        return recordValues;
    }

    @Override
    public void load(ConfigNode p_configNode) throws IOException {
        super.load(p_configNode);
        recordParams = p_configNode.getBoolean(RECORD_PARAMS_KEY, false);
        detailsDisabled = p_configNode.getBoolean(DETAILS_DISABLED_KEY, false);
        recordValues = p_configNode.getBoolean(RECORD_VALUES_KEY, true);
    }

    @Override
    public void readFrom(Object p_storage) {
        recordParams = getBoolean(p_storage, RECORD_PARAMS_KEY, false);
        detailsDisabled = getBoolean(p_storage, DETAILS_DISABLED_KEY, false);
        recordValues = getBoolean(p_storage, RECORD_VALUES_KEY, true);
    }

    @Override
    public void writeTo(Object p_storage) {
        putBoolean(p_storage, RECORD_PARAMS_KEY, recordParams, false);
        putBoolean(p_storage, DETAILS_DISABLED_KEY, detailsDisabled, false);
        putBoolean(p_storage, RECORD_VALUES_KEY, recordValues, true);
    }

    @Override
    public boolean equals(Object p_object) {
        return p_object != null && p_object.getClass() == getClass() && ((JdbcTrackingConfig) p_object).recordParams == recordParams
                && ((JdbcTrackingConfig) p_object).detailsDisabled == detailsDisabled && ((JdbcTrackingConfig) p_object).recordValues == recordValues;
    }

    @Override
    public int hashCode() {
        return (recordParams ? 1 : 0) + (detailsDisabled ? 2 : 0) + (recordValues ? 4 : 0);
    }
}
