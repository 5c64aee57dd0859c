/*
 * Holds the naming options shared by the Kafka probe settings. These are whether hotspot names
 * come from the topic or a script, whether event names come from the hotspot name or a script, and
 * whether streams threads are recorded. load reads them from a ConfigNode, and readFrom and
 * writeTo move them to and from a settings object. The script-describing overrides present two
 * script slots, hotspotScript and eventScript, to the surrounding script machinery. Subclasses
 * supply the type passed as each script's record argument.
 */
package com.torrenex.agent.base.kafka;

import com.torrenex.agent.base.callback.NamedObjectDescriber;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

public abstract class AbstractKafkaProbeConfig extends ClassNames {
    public static final String HOTSPOT_SCRIPT = "hotspotScript";
    public static final String EVENT_SCRIPT = "eventScript";
    private static final String HOTSPOT_NAME_TYPE_KEY = "hotspotNameType";
    private static final String EVENT_NAME_TYPE_KEY = "eventNameType";
    private static final String RECORD_STREAMS_KEY = "recordStreams";
    private static final HotspotNameType DEFAULT_HOTSPOT_NAME_TYPE;
    private HotspotNameType hotspotNameType;
    private static final EventNameType DEFAULT_EVENT_NAME_TYPE;
    private EventNameType eventNameType;
    public static final boolean DEFAULT_RECORD_STREAMS = false;
    private boolean recordStreams;

    /**
     * Its class name becomes the type of the record parameter in both script signatures built by
     * getParamTypes.
     */
    protected abstract Class<?> getScriptInterface();

    /**
     * Starts from the defaults. load and readFrom fall back to the current value for missing or
     * unknown entries, so any setting absent from the source keeps the default set here.
     */
    protected AbstractKafkaProbeConfig() {
        this.hotspotNameType = DEFAULT_HOTSPOT_NAME_TYPE;
        this.eventNameType = DEFAULT_EVENT_NAME_TYPE;
        this.recordStreams = false;
    }

    public EventNameType getEventNameType() {
        return this.eventNameType;
    }

    public void setEventNameType(EventNameType eventNameType) {
        this.eventNameType = eventNameType;
    }

    public HotspotNameType getHotspotNameType() {
        return this.hotspotNameType;
    }

    public void setHotspotNameType(HotspotNameType hotspotNameType) {
        this.hotspotNameType = hotspotNameType;
    }

    public boolean isRecordStreams() {
        return this.recordStreams;
    }

    public void setRecordStreams(boolean recordStreams) {
        this.recordStreams = recordStreams;
    }

    /**
     * Returns the stored script only in SCRIPT mode. A script reference kept while the mode is
     * TOPIC yields null, and KafkaProbe then names hotspots by topic.
     */
    public ValueDescriber getHotspotScript() {
        return this.getHotspotNameType() == HotspotNameType.SCRIPT ? (ValueDescriber)this.getRef("hotspotScript") : null;
    }

    public NamedObjectDescriber getEventScript() {
        return this.getEventNameType() == EventNameType.SCRIPT ? (NamedObjectDescriber)this.getRef("eventScript") : null;
    }

    @Override
    public void load(ConfigNode source) throws IOException {
        super.load(source);
        // The empty fallback string matches neither enum label, so a missing key keeps the current
        // value, as does an unrecognized one.
        this.hotspotNameType = HotspotNameType.fromName(source.getString("hotspotNameType", ""), this.hotspotNameType);
        this.eventNameType = EventNameType.fromName(source.getString("eventNameType", ""), this.eventNameType);
        this.recordStreams = source.getBoolean("recordStreams", this.recordStreams);
    }

    @Override
    public void readFrom(Object settingsObject) {
        this.hotspotNameType = HotspotNameType.fromName(getString(settingsObject, "hotspotNameType", ""), this.hotspotNameType);
        this.eventNameType = EventNameType.fromName(getString(settingsObject, "eventNameType", ""), this.eventNameType);
        this.recordStreams = getBoolean(settingsObject, "recordStreams", this.recordStreams);
    }

    @Override
    public void writeTo(Object settingsObject) {
        // Stores the enum's label, the same string fromName matches when reading back, with the
        // default label passed alongside.
        putString(settingsObject, "hotspotNameType", this.hotspotNameType.getName(), DEFAULT_HOTSPOT_NAME_TYPE.getName());
        putString(settingsObject, "eventNameType", this.eventNameType.getName(), DEFAULT_EVENT_NAME_TYPE.getName());
        putBoolean(settingsObject, "recordStreams", this.recordStreams, false);
    }

    @Override
    public String[] getScriptNames() {
        return new String[]{"hotspotScript", "eventScript"};
    }

    @Override
    public String[] getParamTypes(String key) {
        // Any key other than hotspotScript is treated as the event script. Its signature adds the
        // already resolved hotspot name as a third String argument, and these types line up with
        // getParamNames.
        return key.equals("hotspotScript") ? new String[]{ContextStore.class.getName(), this.getScriptInterface().getName()} : new String[]{ContextStore.class.getName(), this.getScriptInterface().getName(), String.class.getName()};
    }

    @Override
    public String[] getParamNames(String key) {
        return key.equals("hotspotScript") ? new String[]{"scriptContext", "record"} : new String[]{"scriptContext", "record", "hotspotName"};
    }

    @Override
    public Class getFieldType(String key) {
        return String.class;
    }

    @Override
    public Class getFieldClass(String key) {
        return key.equals("hotspotScript") ? ValueDescriber.class : NamedObjectDescriber.class;
    }

    @Override
    public boolean isSet(String key) {
        // As in getParamTypes, every key except hotspotScript is answered for the event script.
        return key.equals("hotspotScript") ? this.hotspotNameType == HotspotNameType.SCRIPT : this.eventNameType == EventNameType.SCRIPT;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so instances of different subclasses never
        // compare equal; subclasses add their own fields on top.
        if ( obj != null && this.getClass() == obj.getClass() ) {
            AbstractKafkaProbeConfig that = (AbstractKafkaProbeConfig)obj;
            return this.hotspotNameType == that.hotspotNameType && this.eventNameType == that.eventNameType && this.recordStreams == that.recordStreams;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Example: with hash h for the hotspot type, e for the event type and recordStreams true,
        // the result is 31 * (31 * h + e) + 1.
        int result = 31 * this.hotspotNameType.hashCode() + this.eventNameType.hashCode();
        return 31 * result + (this.recordStreams ? 1 : 0);
    }

    static {
        DEFAULT_HOTSPOT_NAME_TYPE = HotspotNameType.TOPIC;
        DEFAULT_EVENT_NAME_TYPE = EventNameType.HOTSPOT;
    }
}
