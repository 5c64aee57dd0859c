/*
 * Declares Object-typed reads and writes on framework request, response and message objects:
 * attributes, model names, usage, token counts, instructions, message type and text.
 * ObjectConversation reads message entries through getMessageType and getText.
 */
package com.torrenex.agent.base.ai.message;

/**
 * Reads properties of framework-specific message objects.
 */
public interface RawMessageAccessor {

  void setAttribute(Object request, Object key, Object value);

  Object removeAttribute(Object request, Object key);

  Object getObservationRequest(Object request);

  String getChatModelName(Object request);

  String getEmbeddingModelName(Object request);

  Object getChatUsage(Object request);

  Object getEmbeddingUsage(Object arg);

  int getPromptTokens(Object response);

  int getCompletionTokens(Object response);

  Object getInstructions(Object response);

  Object getMessageType(Object response);

  String getText(Object response);
}
