/*
 * Holds the list of integer probe ids that ConcurrencyTracer.configure passes on to applyProbes.
 * stop writes one "id" child element per id with the value as attribute, and start and readScripts
 * rebuild the list from such children, skipping values that do not parse as integers. Equality and
 * hash depend only on the list.
 */
package com.torrenex.agent.appserver;

import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.probe3.ConfigurableProbe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ProbeSettings extends ConfigurableProbe {
    private static final String ID_ATTR = "id";
    private static final String VALUE_ATTR = "value";

    /**
     * Starts empty; the setter may store null, which stop, equals and hashCode all accept.
     */
    private List<Integer> probeIds = new ArrayList<Integer>();

    public List<Integer> getProbeIds() {
        return probeIds;
    }

    public void setProbeIds(List<Integer> probeIds) {
        this.probeIds = probeIds;
    }

    @Override
    public void stop(Object instance) {
        if (probeIds != null) {
            for (Integer id : probeIds) {
                Object child = createElement(ID_ATTR);
                setAttributeValue(child, VALUE_ATTR, String.valueOf(id));
                addContent(instance, child);
            }
        }
    }

    @Override
    public void start(Object instance) {
        final List children = getChildrenNamed(instance, ID_ATTR);
        // The list is replaced, not merged, so ids absent from the input are dropped; the ""
        // default makes a child without a value fail to parse and be skipped.
        probeIds = new ArrayList<Integer>();
        for (Object i : children) {
            try {
                probeIds.add(Integer.valueOf(Integer.parseInt(getAttributeValue(i, VALUE_ATTR, ""))));
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public void readScripts(ConfigNode node) throws IOException {
        super.readScripts(node);

        final Vector children = node.getChildren();
        probeIds = new ArrayList<Integer>();
        for (int i=0;i<children.size();i++) {
            final ConfigNode child = (ConfigNode) children.get(i);
            // Child names are matched case-insensitively here, so "ID" is read as an id too.
            if (child.getName().equalsIgnoreCase(ID_ATTR)) {
                try {
                    probeIds.add(Integer.valueOf(Integer.parseInt(child.getAttribute(VALUE_ATTR))));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeSettings that = (ProbeSettings) o;

        // Two instances whose lists are both null are equal.
        if (probeIds != null ? !probeIds.equals(that.probeIds) : that.probeIds != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return probeIds != null ? probeIds.hashCode() : 0;
    }
}
