/*
 * Reads a name, an object-type code, a value-type code and a list of description strings from the
 * config node into a FlagCodes instance that subclasses use in execute.
 */
package com.torrenex.agent.base.settings2;

import com.torrenex.agent.base.descriptors.FlagCodes;
import com.torrenex.agent.xml.ConfigNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A trigger action that has a name and a type code.
 */
public abstract class TypedAction extends TriggerAction {

    protected String name;
    protected FlagCodes flagCodes = new FlagCodes();

    public TypedAction(ConfigNode node) {
        this.name = node.getString("name", "");

        // When objectType or valueType is absent, the default is the code of this FlagCodes
        // instance's own current type or aggregation.
        flagCodes.addCode(FlagCodes.fromCode(node.getInt("objectType", FlagCodes.toCode(flagCodes.getType()))));
        flagCodes.addCode(FlagCodes.valueCode(node.getInt("valueType", FlagCodes.toCode(flagCodes.getAggregation()))));

        List list = new ArrayList();
        // Only children named description contribute, in document order; the value of each, or an
        // empty string when absent, becomes one key.
        for (ConfigNode descriptionNode : (Vector<ConfigNode>) node.getChildren()) {
            if (descriptionNode.getName().equals("description")) {
                list.add(descriptionNode.getString("value", ""));
            }
        }
        flagCodes.setKeys((String[]) list.toArray(new String[0]));
    }

}
