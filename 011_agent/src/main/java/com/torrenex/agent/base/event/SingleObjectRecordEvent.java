package com.torrenex.agent.base.event;

/**
 * Slot 0 holds an object, as in SingleObjectEvent, returned without unwrapName.
 */
public class SingleObjectRecordEvent extends RecordEvent {
    private Object value;

    SingleObjectRecordEvent(int type) {
        super(type);
    }

    @Override
    public void setValueAt(int i, Object value1) {
        if (i == 0) {
            value = value1;
        }
    }

    @Override
    public Object valueAt(int i) {
        return i == 0 ? value : null;
    }
}
