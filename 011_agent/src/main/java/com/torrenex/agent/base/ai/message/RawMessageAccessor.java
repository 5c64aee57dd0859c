package com.torrenex.agent.base.ai.message;

/**
 * Reads properties of framework-specific message objects.
 */
public interface RawMessageAccessor {

  void setAttribute(Object request, Object key, Object value);

  Object getAttribute(Object request, Object key);

  Object getHeaders(Object request);

  String getUrl(Object request);

  String getMethodName(Object request);

  Object getEntity(Object request);

  Object getRequest(Object arg);

  int getStatusCode(Object response);

  int getReasonPhrase(Object response);

  Object getContext(Object response);

  /**
   * ObjectConversation passes message objects here and turns the result into a role through
   * toSpringRole.
   */
  Object getConnection(Object response);

  String getText(Object response);
}
