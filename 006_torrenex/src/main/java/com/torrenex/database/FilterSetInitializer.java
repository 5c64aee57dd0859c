/*
 * Seeds the XML bean store with a single filter set named "Default", built from the default
 * sampling options' filter entries, when the store holds no filter set. Once any filter set
 * exists, further calls change nothing.
 */
package com.torrenex.database;

import com.google.inject.Inject;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.xmlstore.XmlBeanStore;

public class FilterSetInitializer {

    @Inject
    private XmlBeanStore filterSets;

    public void initialize() {
        if (filterSets.findAll(FilterSet.class).isEmpty()) {
            SamplingOptions samplingOptions = new SamplingOptions();
            samplingOptions.initDefault();
            FilterSet set = new FilterSet("Default", samplingOptions.getFilterEntries());
            filterSets.save(FilterSet.class, set);
        }
    }
}
