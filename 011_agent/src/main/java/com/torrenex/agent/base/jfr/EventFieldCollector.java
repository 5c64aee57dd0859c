package com.torrenex.agent.base.jfr;

import com.torrenex.agent.base.jfr.model.EventValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import jdk.jfr.consumer.RecordingStream;

import org.jetbrains.annotations.NotNull;

/**
 * Collects event values indexed by name.
 */
class EventFieldCollector {

    /**
     * Both maps are only accessed while holding the valuesByName monitor.
     */
    @GuardedBy("flags")
    private final Map<String, EventValue> valuesByName = new HashMap<>();
    /**
     * Null means a value arrived after the last copy was made.
     */
    @GuardedBy("flags")
    private Map<String, EventValue> cachedValues;

    public EventFieldCollector(RecordingStream rs, boolean skipStacks) {
        for (String eventName : JfrEvents.SNAPSHOT_EVENTS) {
            registerEvent(eventName, rs, skipStacks);
        }
    }

    /**
     * Returns a copy of the collected values, cached until a new value arrives.
     *
     * @param skipNames if set, an empty map is returned when no new value arrived since the last copy.
     * @return the copied values, or an empty map if unchanged values are to be skipped.
     */
    public @NotNull Map<String, EventValue> getValues(boolean skipNames) {
        // When skipNames is set and nothing has changed, the empty map tells the caller there is
        // nothing new. The cached copy is shared between callers.
        synchronized (valuesByName) {
            if (cachedValues != null) {
                return skipNames ? Collections.emptyMap() : cachedValues;
            }
            cachedValues = EventValues.copyOf(valuesByName);
            return cachedValues;
        }
    }

    private void registerEvent(String eventName, RecordingStream rs, boolean skipStacks) {
        GcDataCollector.configureEvent(eventName, rs, skipStacks);
        // Handlers run on the stream's thread. Each event name maps to its latest value only, and
        // a failing event is dropped and logged rather than propagated.
        rs.onEvent(eventName, event -> {
            try {
                String name = event.getString("name");
                Object value = event.getValue("value");
                String origin = event.getString("origin");

                synchronized (valuesByName) {
                    valuesByName.put(name, new EventValue(value, origin));
                    // Dropping the cache makes the next getValues build a fresh copy.
                    cachedValues = null;
                }
            } catch (Exception ex) {
                GcDataCollector.logException(ex);
            }
        });
    }

}
