package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.probes.ProbeSettings;

import java.util.Map;

/**
 * Tracks calls that arrive from another VM through an application server's remoting (EJB invocations),
 * by the tracking data they carry under a header name. Its interceptions are not part of this build: it
 * lists none.
 */
public class ServerTracking extends AbstractProbe {
	private final String headerName;
	private ProbeSettings settings;

	public ServerTracking() {
		this(null);
	}

	public ServerTracking(String headerName) {
		super(true);
		this.headerName = headerName;
	}

	public ServerTracking withSettings(ProbeSettings settings) {
		this.settings = settings;
		return this;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	/**
	 * The abbreviations of the remote method ids of a server's messages.
	 */
	public interface AbbrevContext {
		void recordAbbrev(Object message, int classId, long methodHash, String name);

		Object getInboundAbbrevs(Object message);
	}

	/**
	 * The context data of an invocation, where the tracking data travels.
	 */
	public interface InvocationDataContext {
		Map getInvocationContextData(Object invocation);

		Object getInterceptorContextData(Object invocation);

		Map getClientContextData(Object invocation);
	}
}
