/*
 * Lists instrumented technologies with their configuration labels, and TechnologyFilter turns a
 * set of label strings into the set of enabled constants.
 */
package com.torrenex.agent.profiler;

import java.util.HashSet;
import java.util.Set;

public enum Technology {
  PERSISTENCE("persistence"),
  JDBC("jdbc"),
  JMS("jms"),
  JNDI("jndi"),
  SERVLET("servlet"),
  RMI("rmi"),
  WS("ws"),
  REMOTE_EJB("remoteEjb"),
  HIBERNATE_3("hibernate3"),
  HIBERNATE_4("hibernate4"),
  ECLIPSE_LINK("eclipseLink"),
  OPEN_JPA("openJpa"),
  MONGO_DB("mongoDb"),
  CASSANDRA("cassandra"),
  HBASE("hbase"),
  LOGGING("logging");

  private final String label;

  private Technology(final String name) {
    label = name;
  }

  public String getLabel() {
    return label;
  }

  public static class TechnologyFilter {
    private final Set<Technology> enabled = new HashSet<Technology>();

    /**
     * Only constants whose label is in the set are enabled; strings matching no label are ignored,
     * and isDisabled is true for every constant left out.
     */
    public TechnologyFilter(final Set<String> set) {
      for (Technology tech : values()) {
        if (set.contains(tech.getLabel())) {
          enabled.add(tech);
        }
      }
    }

    public Set<Technology> getEnabled() {
      return enabled;
    }

    public boolean isDisabled(final Technology tech) {
      return !enabled.contains(tech);
    }

  }
}
