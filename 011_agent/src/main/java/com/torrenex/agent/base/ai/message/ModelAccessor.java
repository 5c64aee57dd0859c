/*
 * Bridge through which AiModelInterceptor reads library objects it holds only as Object: prompt
 * and response text, messages and their roles, token counts and embedding inputs. It also wraps a
 * chat observation together with its payload and request.
 */
package com.torrenex.agent.base.ai.message;

import java.util.List;

public interface ModelAccessor {
    /**
     * AiModelInterceptor intercepts onCompleteResponse on this same class name.
     */
    String LC4J_HANDLER_CLASS = "com/torrenex/agent/base/callee/Lc4jHandler";

    String promptText(Object request, Object pathObject);

    String responseText(Object response, Object completion);

    Object getResultBody(Object wrapper);

    int getInputTokenCount(Object responseEntity);

    int getOutputTokenCount(Object responseEntity);

    List<?> getMessages(Object response);

    Object getRole(Object message);

    String getMessageText(Object message);

    String getEmbeddingInput(Object thiz);

    String getChatInput(Object textInput);

    Object getResponse(Object thiz);

    Object wrapResult(Object observation, Object payload, Object request);
}
