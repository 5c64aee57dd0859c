package com.torrenex.agent.base.probe2.context.web;

import com.torrenex.agent.base.apache5.intercept.HttpRecorder;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.util.InterceptionDefinition;

/**
 * The web service probe (builtin.WsProbe): web service calls, tracked through the HTTP client probe that
 * sends them. Its interceptions are not part of this build (008's h.a.webservice.WebServiceInterceptor
 * holds them in another dialect): it lists none.
 */
public class WsContext extends AbstractProbe {
	private final HttpRecorder httpRecorder;

	public WsContext(boolean enabled, HttpRecorder httpRecorder) {
		super(enabled);
		this.httpRecorder = httpRecorder;
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		return new InterceptionDefinition[0];
	}

	/**
	 * Reads the service of a JAX-WS endpoint.
	 */
	public interface WsLoaderContext {
		Object getServiceName(Object service);
	}

	/**
	 * Sets a header of an outgoing request.
	 */
	public interface WsHeaderContext {
		void setRequestHeader(Object request, String name, String value);
	}

	/**
	 * Reads the operation of an Axis client.
	 */
	public interface WsAxisContext {
		Object getAxisOperation(Object client);

		Object getOperationName(Object operation);

		Object getServiceName(Object operation);

		Object getOuterInstance(Object worker);
	}

	/**
	 * Reads the message of a JAX-WS runtime fiber.
	 */
	public interface WsFiberContext {
		Object getPacket(Object fiber);
	}
}
