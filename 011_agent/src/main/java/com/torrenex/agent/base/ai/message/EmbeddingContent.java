/*
 * Conversation view given to the user script for LangChain4j requests. buildLc4jContent stores the
 * accessor and passes the messages and payload to the base init, and getRole and getContent then
 * read entries by index; every entry of an embedding request is reported as TEXT.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.event.ModelMessage;
import com.torrenex.agent.base.probe.MessageRole;

import java.util.List;

class EmbeddingContent extends ConversationBase {
    private ModelAccessor accessor;

    public void buildLc4jContent(ModelAccessor accessor, List<?> messages,
                                 AiModelInterceptor.PromptPayload requestPayload) {
        this.accessor = accessor;
        super.init(messages, requestPayload);
    }

    @Override
    public MessageRole getRole(int index) {
        if (info.kind == AiModelInterceptor.KIND_EMBEDDING) {
            return MessageRole.TEXT;
        }
        return toRole(AiModelInterceptor.toLc4jRole(accessor.getRole(messages.get(index))));
    }

    @Override
    public String getContent(int index) {
        // Entries are either ModelMessage objects built by the input recorders or raw library
        // messages read through the accessor. A null entry stays null.
        Object o = messages.get(index);
        if (o instanceof ModelMessage) {
            return ((ModelMessage) o).getText();
        }
        if (o == null) {
            return null;
        }
        return accessor.getMessageText(o);
    }
}
