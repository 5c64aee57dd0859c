package com.torrenex.agent.base.probe2.context.web;

/**
 * The reflective accessors of the web service interceptions, one per web service stack.
 */
public interface WsContext {

    interface WsLoaderContext {
        Object getServiceName(Object service);
    }

    interface WsAxisContext {
        Object getAxisOperation(Object client);

        Object getOperationName(Object operation);

        Object getServiceName(Object operation);

        Object getOuterInstance(Object worker);
    }

    interface WsFiberContext {
        Object getPacket(Object fiber);
    }

    interface WsHeaderContext {
        void setRequestHeader(Object request, String name, String value);
    }
}
