package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * The configuration of a group of VMs, one row in group_config. The name is the group's, as users' group names
 * give it; the root group's is "".
 */
public class GroupConfig extends AbstractXmlBean {
  public static final String PROPERTY_NAME = "name";

  private String name = "";

  public String getName() {
    return name;
  }

  public void setName(String name) {
    String oldValue = this.name;
    this.name = name;
    firePropertyChange(PROPERTY_NAME, oldValue, name);
  }
}
