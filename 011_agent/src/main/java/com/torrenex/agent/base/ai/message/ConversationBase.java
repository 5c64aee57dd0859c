/*
 * Keeps a captured model call's message list and call payload, and answers the operation, model
 * name and size from them. init must run before any getter, because each getter dereferences a
 * field that init sets. toRole converts a ModelMessage role to a MessageRole, mapping null and
 * unmatched roles to OTHER.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.probe.Conversation;
import com.torrenex.agent.base.probe.MessageRole;
import com.torrenex.agent.base.probe.ModelOperation;
import com.torrenex.agent.base.event.ModelMessage;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Common state of a captured model call: its message list and call info.
 */
abstract class ConversationBase implements Conversation {

  protected List<?> messages;
  protected AiModelInterceptor.PromptPayload info;

  public void init(List<?> messages, AiModelInterceptor.PromptPayload info) {
    this.messages = messages;
    this.info = info;
  }

  @Override
  public ModelOperation getOperation() {
    // A kind of 0 means chat; every other value, including the 1 that ObjectConversation reads as
    // plain text, counts as embedding.
    return info.kind == 0 ? ModelOperation.CHAT : ModelOperation.EMBEDDING;
  }

  @Override
  public String getModelName() {
    return info.text;
  }

  @Override
  public int size() {
    return messages.size();
  }

  @NotNull
  protected static MessageRole toRole(ModelMessage.Role role) {
    // Checked first because switching on a null enum throws NullPointerException.
    if (role == null) {
      return MessageRole.OTHER;
    }
    switch (role) {
      case USER:
        return MessageRole.USER;
      case ASSISTANT:
        return MessageRole.ASSISTANT;
      case SYSTEM:
        return MessageRole.SYSTEM;
      case TOOL:
        return MessageRole.TOOL;
      case TEXT:
        return MessageRole.TEXT;
      case OTHER:
      default:
        return MessageRole.OTHER;
    }
  }
}
