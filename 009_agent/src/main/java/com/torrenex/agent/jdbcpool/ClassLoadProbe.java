package com.torrenex.agent.jdbcpool;

import com.torrenex.agent.core.ClassLoadHook;
import com.torrenex.agent.core.settings.probe.model.Instrumentation;
import com.torrenex.agent.core.settings.probe.model.ProbeDescriptor;
import com.torrenex.agent.core.settings.probe.model.ProbeEvent;
import com.torrenex.agent.core.settings.probe.model.RecordingContext;
import com.torrenex.agent.core.probe.AbstractTracer;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.core.probe.ProbeSupport;
import com.torrenex.agent.core.probe.event.ProbeFrame;
import com.torrenex.agent.core.probe.entry.BaseEntry;
import com.torrenex.agent.core.probe.recording.listener.ObjectRecorder;
import com.torrenex.agent.core.probe.data.ProbeSettings;
import com.torrenex.agent.core.probe.data.TrackedObject;
import com.torrenex.agent.core.probe.state.ProbeMode;
import com.torrenex.agent.core.util.collection.WeakIdentityMap;

import java.util.Collections;
import java.util.Map;

public class ClassLoadProbe extends AbstractTracer {

    private static ClassLoadProbe _instance = new ClassLoadProbe();
    
    public static ClassLoadProbe getInstance() {
        return _instance;
    }

    /**
     * Keys are held weakly and compared by identity, so tracking a class loader here does not keep
     * it alive. When a key is reclaimed, the listener records a collected frame for its
     * TrackedObject.
     */
    private Map<Object, TrackedObject> trackedObjects = Collections.synchronizedMap(new WeakIdentityMap<Object, TrackedObject>().withListener(new ClassLoadListener()));
    
    @Override
    public ProbeDescriptor buildSettings() {
        ProbeSettings result = 
            (ProbeSettings)ProbeDescriptor.create("ClassLoader").setId(
                "classloader").setEvents(true).setHotspots(true).setTelemetries(true).setTracker(true);
        result.setTimelineView(false).setControlObjectsView(true);
        result.setCallTreeView(true).setHotspotView(true).setObjectsView(true);

        result.setStatusLabel("Collected");
        result.setEventTypes(new String[] {
            "Class load"
        });
        // Id 0 is the index of "Class load" in the event types above. The telemetry and the event
        // group both refer to that same index.
        int[] eventTypeIds = { 0 };
        result.addTelemetry("Class loads", eventTypeIds, "cl", false);
        result.addControlTelemetry("Recorded Class Loaders", "cl");
        result.addEventGroup("Class", eventTypeIds);
        return result;
    }
    
    public Instrumentation[] getRecordTypes() {
    	return new Instrumentation[0];
    }

	public void recordClassLoad(Class<?> clazz, ClassLoader classLoader) {
        // Outside a recording, no entry or frame is built and the load is dropped.
        if (recorder.isRecording()) {
            ClassLoadEntry e = new ClassLoadEntry(recorder, clazz.getName());
            // The entry is resolved before the loader frame is built from it. The frame is then
            // recorded ahead of the entry itself.
            ProbeSupport.attach(recorder, e).resolve();
            ProbeFrame probeFrame = (ProbeFrame)recorder.createLoaderFrame(com.torrenex.agent.core.AgentContext.current(), e, 0, classLoader);
            recorder.record(probeFrame);
            recorder.record(e);
        }
	}
    
    @Override
    public ObjectRecorder createRecorder() {
        return new ObjectRecorder() {
            
            @Override
            public ProbeEvent recordObject(Object object, TrackedObject trackedObject) {
                ProbeFrame result = (ProbeFrame)recorder.createObjectFrame(object.getClass().getName(), trackedObject);
                trackedObjects.put(object, trackedObject);
                return result;
            }
        };
    }
    
    @Override
    public void applyState(ProbeState probeState, ProbeMode probeMode, boolean reconnect) {
        super.applyState(probeState, probeMode, reconnect);
        // DISABLED always turns the hook off. ENABLED turns it on only if the probe is configured
        // as enabled. Any other mode leaves the hook as it is.
        if (probeMode == ProbeMode.DISABLED) {
        	ClassLoadHook.setEnabled(false);
        } else {
            if (probeMode == ProbeMode.ENABLED && enabled) {
            	ClassLoadHook.setEnabled(true);
            }
        }
    }
    
    @Override
    public void applyConfig(boolean p_isEnabled, boolean p_isDetailed, boolean p_focusActive) {
        super.applyConfig(p_isEnabled, p_isDetailed, p_focusActive);
        // When the probe is not active, the new setting is only stored by the superclass and the
        // hook stays untouched.
        if (active) {
            ClassLoadHook.setEnabled(p_isEnabled);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        // touches the map so that stale entries get processed
        trackedObjects.containsKey(null);
    }
    
    private class ClassLoadListener implements WeakIdentityMap.Listener<TrackedObject> {
        
        /**
         * A reclaimed loader is reported only while recording. Collections that happen at other
         * times produce no frame.
         */
        public void onRemoved(TrackedObject trackedObject) {
            if (recorder.isRecording()) {
                recorder.record(recorder.createCollectedFrame(trackedObject));
            }
        }
    }
    
    private static class ClassLoadEntry extends BaseEntry {

        public ClassLoadEntry(RecordingContext recorder, String name) {
            super(recorder, name);
        }

        @Override
        public int getPriority() {
            return -5;
        }
    }

}
