/*
 * Names groups of probes by string labels and builds, from a set of enabled labels, a set of
 * matching groups that answers enabled and disabled queries.
 */
package com.torrenex.agent.integration;

import java.util.HashSet;
import java.util.Set;

public enum ProbeGroup {
    PERSISTENCE("persistence"),
    JDBC("jdbc"),
    JMS("jms"),
    JNDI("jndi"),
    SERVLET("servlet"),
    RMI("rmi"),
    HTTP("http"),
    REMOTE_EJB("remoteEjb"),
    HIBERNATE_3("hibernate3"),
    HIBERNATE_4("hibernate4"),
    ECLIPSE_LINK("eclipseLink"),
    OPEN_JPA("openJpa"),
    MONGO_DB("mongoDb"),
    CASSANDRA("cassandra"),
    HBASE("hbase"),
    LOGGING("logging"),
    MBEAN("mbean");
    
    private final String label;

    private ProbeGroup(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    public static class ProbeGroupSet {
        private final Set<ProbeGroup> groups = new HashSet<ProbeGroup>();

        /**
         * Labels match exactly and case-sensitively; unknown names are ignored, and any group not
         * named counts as disabled. Example: {"jdbc", "JMS"} enables only JDBC.
         */
        public ProbeGroupSet(Set<String> names) {
            for (ProbeGroup probeGroup : values()) {
                if (names.contains(probeGroup.getLabel())) {
                    groups.add(probeGroup);
                }
            }
        }
        
        /**
         * Returns the held set itself, not a copy.
         */
        public Set<ProbeGroup> getGroups() {
            return groups;
        }
        
        public boolean isDisabled(ProbeGroup probeGroup) {
            return !groups.contains(probeGroup);
        }

        public boolean isEnabled(ProbeGroup probeGroup) {
            return groups.contains(probeGroup);
        }
    }
}
