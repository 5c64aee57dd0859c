/*
 * Exposes a captured list whose entries are plain strings or framework message objects. The roles
 * and text of message objects are read through the accessor that initWithAccessor stores before it
 * calls init.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.probe.MessageRole;

import java.util.List;

/**
 * A captured conversation of message objects, read through a {@link RawMessageAccessor}.
 */
class ObjectConversation extends ConversationBase {

  private RawMessageAccessor accessor;

  public void initWithAccessor(RawMessageAccessor accessor, List<?> messages, AiModelInterceptor.PromptPayload info) {
    this.accessor = accessor;
    super.init(messages, info);
  }

  @Override
  public MessageRole getRole(int index) {
    // Kind 1 marks every entry as text without looking at the entry.
    if (info.kind == 1) {
      return MessageRole.TEXT;
    }
    Object message = messages.get(index);
    if (message instanceof String) {
      return MessageRole.TEXT;
    }
    // The accessor's raw type goes through toSpringRole and then toRole, so a null role from
    // toSpringRole ends as OTHER.
    return toRole(AiModelInterceptor.toSpringRole(accessor.getMessageType(message)));
  }

  @Override
  public String getContent(int index) {
    Object message = messages.get(index);
    if (message instanceof String) {
      return (String) message;
    }
    if (message == null) {
      return null;
    }
    return accessor.getText(message);
  }
}
