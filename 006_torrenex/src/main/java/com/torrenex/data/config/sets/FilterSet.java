package com.torrenex.data.config.sets;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.recording.FilterEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of the package prefixes that sampling leaves out, one row in filter_set.
 */
public class FilterSet extends AbstractXmlBean {
  public static final String PROPERTY_NAME = "name";
  public static final String PROPERTY_FILTER_ENTRIES = "filterEntries";

  private String name;
  private List<FilterEntry> filterEntries = new ArrayList<FilterEntry>();

  public FilterSet() {
  }

  public FilterSet(String name, List<FilterEntry> filterEntries) {
    this.name = name;
    this.filterEntries = filterEntries;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    String oldValue = this.name;
    this.name = name;
    firePropertyChange(PROPERTY_NAME, oldValue, name);
  }

  public List<FilterEntry> getFilterEntries() {
    return filterEntries;
  }

  public void setFilterEntries(List<FilterEntry> filterEntries) {
    List<FilterEntry> oldValue = this.filterEntries;
    this.filterEntries = filterEntries;
    firePropertyChange(PROPERTY_FILTER_ENTRIES, oldValue, filterEntries);
  }
}
