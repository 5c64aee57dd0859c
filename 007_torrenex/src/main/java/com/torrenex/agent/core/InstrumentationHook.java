package com.torrenex.agent.core;

import com.torrenex.agent.probe3.ProbeControl;
import com.torrenex.agent.base.CallSiteTracker;
import com.torrenex.agent.telemetry.model.ReferenceId;

/**
 * Hook interface used by the instrumentation.
 */
public interface InstrumentationHook extends CallSiteTracker {
	/** Returns the id for the given name.
	 * @param name
	 */
	public long idOfName(String name);
	public long idOfClass(ReferenceId ref);
	public void flush();
	public ProbeControl.TimedReference openSession(String description, String id);
	public boolean tagObject(long id, Object obj);
}
