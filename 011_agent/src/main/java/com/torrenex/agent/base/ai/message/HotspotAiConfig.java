/*
 * Holds the name type that decides whether AI request names come from the model name or from a
 * user script. It persists the type under the hotspotNameType key, with MODEL_NAME as the default.
 * The single script, stored under SCRIPT_KEY, receives a ContextStore and a Conversation named
 * scriptContext and modelRequest and yields its result through a ValueDescriber. The script is
 * reported as set, and returned by getScript, only in SCRIPT mode.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.xml.ConfigNode;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe.Conversation;

import java.io.IOException;

public class HotspotAiConfig extends ClassNames {
    public static final String SCRIPT_KEY = "hotspotScript";

    private static final String NAME_TYPE_KEY = "hotspotNameType";
    private static final NameType DEFAULT_NAME_TYPE = NameType.MODEL_NAME;

    private NameType nameType = DEFAULT_NAME_TYPE;

    public NameType getNameType() {
        return nameType;
    }

    public void setNameType(NameType nameType) {
        this.nameType = nameType;
    }

    public ValueDescriber getScript() {
        if (getNameType() == NameType.SCRIPT) {
            // Returning null outside SCRIPT mode is what turns off the script branches in
            // AiModelInterceptor.
            return (ValueDescriber) getRef(SCRIPT_KEY);
        }
        return null;
    }

    @Override
    public void load(ConfigNode configNode) throws IOException {
        super.load(configNode);
        // A missing or unknown label keeps the current name type, because fromLabel falls back to
        // its second argument.
        nameType = NameType.fromLabel(configNode.getString(NAME_TYPE_KEY, ""), nameType);
    }

    @Override
    public void readFrom(Object configuration) {
        nameType = NameType.fromLabel(getString(configuration, NAME_TYPE_KEY, ""), nameType);
    }

    @Override
    public void writeTo(Object configuration) {
        putString(configuration, NAME_TYPE_KEY, nameType.getLabel(), DEFAULT_NAME_TYPE.getLabel());
    }

    @Override
    public String[] getScriptNames() {
        return new String[] { SCRIPT_KEY };
    }

    @Override
    public String[] getParamTypes(String name) {
        return new String[] { ContextStore.class.getName(), Conversation.class.getName() };
    }

    @Override
    public String[] getParamNames(String name) {
        return new String[] { "scriptContext", "modelRequest" };
    }

    @Override
    public Class getFieldType(String name) {
        return String.class;
    }

    @Override
    public Class getFieldClass(String name) {
        return ValueDescriber.class;
    }

    @Override
    public boolean isSet(String name) {
        return nameType == NameType.SCRIPT;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the name type; the script reference is not compared.
        if (o == null || getClass() != o.getClass())
            return false;
        HotspotAiConfig that = (HotspotAiConfig) o;
        return nameType == that.nameType;
    }

    @Override
    public int hashCode() {
        return nameType.hashCode();
    }
}
