package com.torrenex.agent.base.callee.context.ai;

import com.torrenex.agent.base.ai.message.ModelAccessor;
import com.torrenex.agent.base.probe2.proxy.ProxyFactory;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator;
import com.torrenex.agent.base.probe2.proxy.ProxyGenerator.MethodAccess;
import com.torrenex.agent.base.util.reflect.Reflect;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflective accessor for LangChain4j: the model a chat request or an embedding model names, a chat
 * request's messages with their types and texts, the token usage of a chat response or of an embedding
 * response, and the generated Lc4jHandler that carries a streaming chat's node to its completion. Members
 * are looked up on the objects' classes; a missing one gives null or 0.
 */
public class LangChain4jContextImpl implements ModelAccessor {

    public static final LangChain4jContextImpl INSTANCE = new LangChain4jContextImpl();

    private static final ProxyFactory handlerFactory;

    static {
        ProxyFactory factory = null;
        try {
            factory = ProxyGenerator.createFactory(Class.forName("dev.langchain4j.model.chat.response.StreamingChatResponseHandler"),
                    LC4J_HANDLER_CLASS, false, MethodAccess.MUTABLE, MethodAccess.MUTABLE, MethodAccess.NONE, true);
        } catch (Throwable t) {
        }
        handlerFactory = factory;
    }

    private static Object call(Object target, String name) {
        if (target == null) {
            return null;
        }
        Method method = Reflect.findMethodHierarchy(target.getClass(), name).value;
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, Reflect.NO_ARGS);
        } catch (Throwable t) {
            return null;
        }
    }

    private static int count(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The model the request names, else the one the model's default parameters name, else the model's
     * class.
     */
    private static String modelName(Object request, Object model) {
        Object name = call(request, "modelName");
        if (name == null) {
            name = call(call(model, "defaultRequestParameters"), "modelName");
        }
        return name != null ? name.toString() : model.getClass().getSimpleName();
    }

    /**
     * The model of a streaming chat request.
     */
    @Override
    public String promptText(Object request, Object model) {
        return modelName(request, model);
    }

    /**
     * The model of a blocking chat request.
     */
    @Override
    public String responseText(Object request, Object model) {
        return modelName(request, model);
    }

    /**
     * The token usage of a chat response.
     */
    @Override
    public Object getResultBody(Object chatResponse) {
        return call(chatResponse, "tokenUsage");
    }

    @Override
    public int getInputTokenCount(Object tokenUsage) {
        return count(call(tokenUsage, "inputTokenCount"));
    }

    @Override
    public int getOutputTokenCount(Object tokenUsage) {
        return count(call(tokenUsage, "outputTokenCount"));
    }

    /**
     * The messages of a chat request.
     */
    @Override
    public List<?> getMessages(Object chatRequest) {
        Object messages = call(chatRequest, "messages");
        return messages instanceof List ? (List<?>) messages : null;
    }

    /**
     * The message's type (USER, AI, SYSTEM, TOOL_EXECUTION_RESULT, ...).
     */
    @Override
    public Object getRole(Object message) {
        return call(message, "type");
    }

    /**
     * A message's text; a user message's single text, or its contents when it has several.
     */
    @Override
    public String getMessageText(Object message) {
        Object text = call(message, "text");
        if (text == null) {
            text = call(message, "singleText");
        }
        if (text == null) {
            text = call(message, "contents");
        }
        return text == null ? null : text.toString();
    }

    /**
     * The embedding model's name, else its class.
     */
    @Override
    public String getEmbeddingInput(Object model) {
        Object name = call(model, "modelName");
        return name != null ? name.toString() : model.getClass().getSimpleName();
    }

    /**
     * The text of a text segment to embed.
     */
    @Override
    public String getChatInput(Object segment) {
        Object text = call(segment, "text");
        return text == null ? null : text.toString();
    }

    /**
     * The token usage of an embedding response.
     */
    @Override
    public Object getResponse(Object response) {
        return call(response, "tokenUsage");
    }

    /**
     * The streaming chat's handler in the generated Lc4jHandler, carrying the call's node as payload and the
     * request as data; without the generated class the handler as it is.
     */
    @Override
    public Object wrapResult(Object handler, Object payload, Object request) {
        if (handlerFactory == null || handler == null) {
            return handler;
        }
        return handlerFactory.create(handler, payload, request, 0);
    }
}
