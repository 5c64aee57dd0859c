/*
 * Base for triggers that carry a name and a ProbeRecord describing their type. The constructor
 * reads the name, numeric objectType and valueType ids, and the value attribute of each
 * description child in document order.
 */
package com.torrenex.agent.actions;

import com.torrenex.agent.telemetry.model.ProbeRecord;
import com.torrenex.agent.xml.ConfigNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TypedNamedTrigger extends Trigger {
    
    protected String name;
    protected ProbeRecord typeInfo;
    
    public TypedNamedTrigger(ConfigNode node) {
        typeInfo = new ProbeRecord();
        name = node.getAttribute("name", "");
        
        // When the attribute is absent, the id of a fresh ProbeRecord's current type is used as
        // the default.
        typeInfo.setObjectType(ProbeRecord.objectTypeForId(node.getIntAttribute("objectType",
                ProbeRecord.idOf(typeInfo.getObjectType()))));
        
        typeInfo.setValueType(ProbeRecord.valueTypeForId(node.getIntAttribute("valueType",
                ProbeRecord.idOf(typeInfo.getValueType()))));
        List vector = new ArrayList();
        Iterator iterator = node.getChildren().iterator();
        do {
            if(!iterator.hasNext())
                break;
            
            ConfigNode node1 = (ConfigNode)iterator.next();
            // Children with other names are ignored; a description without value adds an empty
            // string.
            if(node1.getName().equals("description"))
                vector.add(node1.getAttribute("value", ""));
        } while(true);
        typeInfo.setDescriptions((String[])vector.toArray(new String[vector.size()]));
    }
}
