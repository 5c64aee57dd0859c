/*
 * Reads Spring AI chat, embedding and tool-call objects, and Micrometer observation contexts, only
 * through reflection, so the agent needs none of those libraries at compile time. The static
 * initializer resolves Method handles in separate try blocks and reports each failure to
 * ProbeRegistry.handleThrowable. Within one block, handles found before the failing lookup keep
 * their values and the rest stay null. Each accessor checks its argument and the handles it needs,
 * invokes them, and turns any Throwable into null, 0 or the unknown-model text. Callers share
 * INSTANCE, and no state changes after class initialization.
 */
package com.torrenex.agent.base.callee.context.ai;

import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.ai.message.RawMessageAccessor;

import java.lang.reflect.Method;
import java.util.Collection;

public class SpringAiContextImpl implements RawMessageAccessor {

  /**
   * Shared instance with no fields of its own; every lookup result lives in the static finals
   * below.
   */
  public static final SpringAiContextImpl INSTANCE = new SpringAiContextImpl();

  /**
   * Returned by both model-name accessors whenever the model cannot be read, so they never return
   * null.
   */
  private static final String UNKNOWN_MODEL = "<unknown model>";

  /**
   * Used as a pair: setAttribute requires both handles, so a stored value can always be taken out
   * again through removeAttribute.
   */
  private static final Method observationContextPut;
  private static final Method observationContextRemove;

  /**
   * Reads the request held by a ModelObservationContext for getObservationRequest.
   */
  private static final Method modelObservationGetRequest;

  /**
   * First step of getChatModelName: Prompt to its ChatOptions.
   */
  private static final Method promptGetOptions;

  /**
   * Second step of getChatModelName: ChatOptions to the model value.
   */
  private static final Method chatOptionsGetModel;

  /**
   * Returns the instruction messages of a ModelRequest for getInstructions.
   */
  private static final Method modelRequestGetInstructions;

  /**
   * Base text of any message; getText appends tool data after it.
   */
  private static final Method contentGetText;

  private static final Method messageGetType;

  /**
   * Start of the chat usage chain: ChatResponse, then metadata, then Usage.
   */
  private static final Method chatResponseGetMetadata;

  private static final Method chatMetadataGetUsage;

  /**
   * Read by getPromptTokens; only an Integer result is accepted.
   */
  private static final Method usageGetPromptTokens;

  private static final Method usageGetCompletionTokens;

  /**
   * Tested with isInstance so that getText appends tool calls only for assistant messages.
   */
  private static final Class<?> assistantMessageClass;

  private static final Method assistantGetToolCalls;

  /**
   * Record-style accessors id(), type(), name() and arguments() on AssistantMessage.ToolCall, used
   * while formatting each call.
   */
  private static final Method toolCallGetId;

  private static final Method toolCallGetType;

  private static final Method toolCallGetName;

  private static final Method toolCallGetArguments;

  /**
   * Tested with isInstance so that getText appends tool responses only for tool response messages.
   */
  private static final Class<?> toolResponseMessageClass;

  private static final Method toolResponseMessageGetResponses;

  /**
   * Record-style accessors id(), name() and responseData() on ToolResponseMessage.ToolResponse.
   */
  private static final Method toolResponseGetId;

  private static final Method toolResponseGetName;

  private static final Method toolResponseGetData;

  /**
   * Embedding chain: the request's options supply the model name, and the response's metadata
   * supplies the usage.
   */
  private static final Method embeddingRequestGetOptions;

  private static final Method embeddingOptionsGetModel;

  private static final Method embeddingResponseGetMetadata;

  private static final Method embeddingMetadataGetUsage;

  static {
    // The results go into locals first, so each static final is assigned exactly once after the
    // try blocks, whether or not a lookup threw.
    Method foundObservationContextPut = null;
    Method foundObservationContextRemove = null;
    Method foundModelObservationGetRequest = null;
    Method foundPromptGetOptions = null;
    Method foundChatOptionsGetModel = null;
    Method foundModelRequestGetInstructions = null;
    Method foundContentGetText = null;
    Method foundMessageGetType = null;
    Method foundChatResponseGetMetadata = null;
    Method foundChatMetadataGetUsage = null;
    Method foundUsageGetPromptTokens = null;
    Method foundUsageGetCompletionTokens = null;
    // The observation group has its own try block, so a missing Spring AI still leaves
    // setAttribute and removeAttribute working.
    try {
      Class<?> observationContextClass =
        Class.forName("io.micrometer.observation.Observation$Context");
      foundObservationContextPut = observationContextClass.getMethod("put", Object.class, Object.class);
      foundObservationContextRemove = observationContextClass.getMethod("remove", Object.class);
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    try {
      Class<?> modelObservationContextClass =
        Class.forName("org.springframework.ai.model.observation.ModelObservationContext");
      foundModelObservationGetRequest = modelObservationContextClass.getMethod("getRequest");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    // A single block covers every chat type. If, for example, ChatResponseMetadata is missing, the
    // prompt, options, instruction, text and type handles stay set, while the metadata and usage
    // handles stay null.
    try {
      Class<?> promptClass = Class.forName("org.springframework.ai.chat.prompt.Prompt");
      foundPromptGetOptions = promptClass.getMethod("getOptions");

      Class<?> chatOptionsClass = Class.forName("org.springframework.ai.chat.prompt.ChatOptions");
      foundChatOptionsGetModel = chatOptionsClass.getMethod("getModel");

      Class<?> modelRequestClass = Class.forName("org.springframework.ai.model.ModelRequest");
      foundModelRequestGetInstructions = modelRequestClass.getMethod("getInstructions");

      Class<?> contentClass = Class.forName("org.springframework.ai.content.Content");
      foundContentGetText = contentClass.getMethod("getText");

      Class<?> messageClass = Class.forName("org.springframework.ai.chat.messages.Message");
      foundMessageGetType = messageClass.getMethod("getMessageType");

      Class<?> chatResponseClass = Class.forName("org.springframework.ai.chat.model.ChatResponse");
      foundChatResponseGetMetadata = chatResponseClass.getMethod("getMetadata");

      Class<?> chatMetadataClass =
        Class.forName("org.springframework.ai.chat.metadata.ChatResponseMetadata");
      foundChatMetadataGetUsage = chatMetadataClass.getMethod("getUsage");

      Class<?> usageClass = Class.forName("org.springframework.ai.chat.metadata.Usage");
      foundUsageGetPromptTokens = usageClass.getMethod("getPromptTokens");
      foundUsageGetCompletionTokens = usageClass.getMethod("getCompletionTokens");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }

    observationContextPut = foundObservationContextPut;
    observationContextRemove = foundObservationContextRemove;
    modelObservationGetRequest = foundModelObservationGetRequest;
    promptGetOptions = foundPromptGetOptions;
    chatOptionsGetModel = foundChatOptionsGetModel;
    modelRequestGetInstructions = foundModelRequestGetInstructions;
    contentGetText = foundContentGetText;
    messageGetType = foundMessageGetType;
    chatResponseGetMetadata = foundChatResponseGetMetadata;
    chatMetadataGetUsage = foundChatMetadataGetUsage;
    usageGetPromptTokens = foundUsageGetPromptTokens;
    usageGetCompletionTokens = foundUsageGetCompletionTokens;

    Class<?> foundAssistantMessageClass = null;
    Method foundAssistantGetToolCalls = null;
    Method foundToolCallGetId = null;
    Method foundToolCallGetType = null;
    Method foundToolCallGetName = null;
    Method foundToolCallGetArguments = null;
    // The message class is assigned before its methods are looked up, so it can stay set even if a
    // later lookup in this block fails.
    try {
      foundAssistantMessageClass =
        Class.forName("org.springframework.ai.chat.messages.AssistantMessage");
      foundAssistantGetToolCalls = foundAssistantMessageClass.getMethod("getToolCalls");

      Class<?> toolCallsClass =
        Class.forName("org.springframework.ai.chat.messages.AssistantMessage$ToolCall");
      foundToolCallGetId = toolCallsClass.getMethod("id");
      foundToolCallGetType = toolCallsClass.getMethod("type");
      foundToolCallGetName = toolCallsClass.getMethod("name");
      foundToolCallGetArguments = toolCallsClass.getMethod("arguments");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    // Reports a missing ToolResponseMessage class on its own
    try {
      Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    Class<?> foundToolResponseMessageClass = null;
    Method foundToolResponseMessageGetResponses = null;
    Method foundToolResponseGetId = null;
    Method foundToolResponseGetName = null;
    Method foundToolResponseGetData = null;
    // Tool response lookups are kept apart from the assistant group, so either kind of message can
    // be formatted without the other.
    try {
      foundToolResponseMessageClass =
        Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
      foundToolResponseMessageGetResponses = foundToolResponseMessageClass.getMethod("getResponses");
      Class<?> toolResponseClass = Class
        .forName("org.springframework.ai.chat.messages.ToolResponseMessage$ToolResponse");
      foundToolResponseGetId = toolResponseClass.getMethod("id");
      foundToolResponseGetName = toolResponseClass.getMethod("name");
      foundToolResponseGetData = toolResponseClass.getMethod("responseData");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    assistantMessageClass = foundAssistantMessageClass;
    assistantGetToolCalls = foundAssistantGetToolCalls;
    toolCallGetId = foundToolCallGetId;
    toolCallGetType = foundToolCallGetType;
    toolCallGetName = foundToolCallGetName;
    toolCallGetArguments = foundToolCallGetArguments;
    toolResponseMessageClass = foundToolResponseMessageClass;
    toolResponseMessageGetResponses = foundToolResponseMessageGetResponses;
    toolResponseGetId = foundToolResponseGetId;
    toolResponseGetName = foundToolResponseGetName;
    toolResponseGetData = foundToolResponseGetData;

    // Embedding request and response accessors
    Method foundEmbeddingRequestGetOptions = null;
    Method foundEmbeddingOptionsGetModel = null;
    Method foundEmbeddingResponseGetMetadata = null;
    Method foundEmbeddingMetadataGetUsage = null;
    // Embedding lookups sit in their own block, so chat accessors keep working when embedding
    // classes are absent.
    try {
      Class<?> embeddingRequestClass =
        Class.forName("org.springframework.ai.embedding.EmbeddingRequest");
      foundEmbeddingRequestGetOptions = embeddingRequestClass.getMethod("getOptions");
      Class<?> embeddingOptionsClass =
        Class.forName("org.springframework.ai.embedding.EmbeddingOptions");
      foundEmbeddingOptionsGetModel = embeddingOptionsClass.getMethod("getModel");

      Class<?> embeddingResponseClass =
        Class.forName("org.springframework.ai.embedding.EmbeddingResponse");
      foundEmbeddingResponseGetMetadata = embeddingResponseClass.getMethod("getMetadata");

      Class<?> embeddingResponseMetadataClass =
        Class.forName("org.springframework.ai.embedding.EmbeddingResponseMetadata");
      foundEmbeddingMetadataGetUsage = embeddingResponseMetadataClass.getMethod("getUsage");
    } catch (Throwable e) {
      ProbeRegistry.handleThrowable(e);
    }
    embeddingRequestGetOptions = foundEmbeddingRequestGetOptions;
    embeddingOptionsGetModel = foundEmbeddingOptionsGetModel;
    embeddingResponseGetMetadata = foundEmbeddingResponseGetMetadata;
    embeddingMetadataGetUsage = foundEmbeddingMetadataGetUsage;
  }

  @Override
  public Object getInstructions(Object request) {
    // A null request or an unresolved handle yields null, and so does any exception raised by the
    // invocation.
    if (request == null || modelRequestGetInstructions == null) {
      return null;
    }
    try {
      return modelRequestGetInstructions.invoke(request);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public Object getMessageType(Object messageType) {
    // The argument is invoked as a Message; an object of any other type makes invoke throw, and
    // the method returns null.
    if (messageType == null || messageGetType == null) {
      return null;
    }
    try {
      return messageGetType.invoke(messageType);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public String getText(Object message) {
    if (message == null || contentGetText == null) {
      return null;
    }
    try {
      // Content text may be null; the joining steps below handle that case.
      String content = (String) contentGetText.invoke(message);
      // Tool response messages are checked first. Only one of the two branches runs, and other
      // message types return the content text unchanged.
      if (toolResponseMessageClass != null && toolResponseMessageClass.isInstance(message)) {
        // A null response collection leaves the text as it is.
        Collection<?> toolResponses = (Collection<?>) toolResponseMessageGetResponses.invoke(message);
        if (toolResponses != null) {
          for (Object toolResponse : toolResponses) {
            // The casts to String throw for non-String values; the outer catch then drops any
            // partly built text and returns null.
            String responseId = (String) toolResponseGetId.invoke(toolResponse);
            String responseName = (String) toolResponseGetName.invoke(toolResponse);
            String responseData = (String) toolResponseGetData.invoke(toolResponse);
            // Joining rule: null text starts as empty with no separator, while non-empty text gets
            // a newline before each entry. For example, text "ok" with two responses becomes
            // "ok\nToolResponse(id: a, name: f, data: x)\nToolResponse(...)".
            if (content == null) {
              content = "";
            } else if (!content.isEmpty()) {
              content += "\n";
            }
            content +=
              "ToolResponse(id: " + responseId + ", name: " + responseName + ", data: " + responseData + ")";
          }
        }
      } else if (assistantMessageClass != null && assistantMessageClass.isInstance(message)) {
        // Same joining rule as the tool response branch, with each call written as ToolCall(id,
        // type, name, argument).
        Collection<?> toolCalls = (Collection<?>) assistantGetToolCalls.invoke(message);
        if (toolCalls != null) {
          for (Object toolCall : toolCalls) {
            String toolCallId = (String) toolCallGetId.invoke(toolCall);
            String toolCallType = (String) toolCallGetType.invoke(toolCall);
            String toolCallName = (String) toolCallGetName.invoke(toolCall);
            String toolCallArguments = (String) toolCallGetArguments.invoke(toolCall);
            if (content == null) {
              content = "";
            } else if (!content.isEmpty()) {
              content += "\n";
            }
            content +=
              "ToolCall(id: "
                + toolCallId
                + ", type: "
                + toolCallType
                + ", name: "
                + toolCallName
                + ", argument: "
                + toolCallArguments
                + ")";
          }
        }
      }
      return content;
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public int getPromptTokens(Object usage) {
    // Returns 0 when the usage or its handle is missing. Because of this, a real zero cannot be
    // told apart from unavailable data.
    if (usage == null || usageGetPromptTokens == null) {
      return 0;
    }
    try {
      Object promptTokens = usageGetPromptTokens.invoke(usage);
      // A null or non-Integer result counts as 0; an Integer such as 128 is unboxed and returned
      // as 128.
      return promptTokens instanceof Integer ? (int) promptTokens : 0;
    } catch (Throwable t) {
      return 0;
    }
  }

  /**
   * Returns the completion token count from the usage object, with the same 0 fallbacks as
   * getPromptTokens.
   */
  @Override
  public int getCompletionTokens(Object usage) {
    if (usage == null || usageGetCompletionTokens == null) {
      return 0;
    }
    try {
      Object completionTokens = usageGetCompletionTokens.invoke(usage);
      return completionTokens instanceof Integer ? (int) completionTokens : 0;
    } catch (Throwable t) {
      return 0;
    }
  }

  @Override
  public Object getEmbeddingUsage(Object embeddingResponse) {
    // The chain needs both handles. Null metadata stops the chain with null, so getUsage is never
    // invoked on null.
    if (embeddingResponse == null || embeddingResponseGetMetadata == null
      || embeddingMetadataGetUsage == null) {
      return null;
    }
    try {
      Object embeddingMetadata = embeddingResponseGetMetadata.invoke(embeddingResponse);
      return embeddingMetadata == null ? null : embeddingMetadataGetUsage.invoke(embeddingMetadata);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public Object getChatUsage(Object chatResponse) {
    // Same two-step chain as getEmbeddingUsage, using the chat response metadata.
    if (chatResponse == null || chatResponseGetMetadata == null || chatMetadataGetUsage == null) {
      return null;
    }
    try {
      Object chatMetadata = chatResponseGetMetadata.invoke(chatResponse);
      return chatMetadata == null ? null : chatMetadataGetUsage.invoke(chatMetadata);
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Stores the key and value in the observation context. Does nothing unless both put and remove
   * were resolved, so a value is only stored when removeAttribute can take it out again.
   */
  @Override
  public void setAttribute(Object context, Object key, Object value) {
    if (context == null || observationContextPut == null || observationContextRemove == null) {
      return;
    }
    try {
      // The key and value are passed through unchecked, and any failure is ignored without a
      // report.
      observationContextPut.invoke(context, key, value);
    } catch (Throwable t) {}
  }

  @Override
  public Object removeAttribute(Object context, Object key) {
    // Returns whatever Context.remove returns, or null when the context or handle is missing or
    // the call fails.
    if (context == null || observationContextRemove == null) {
      return null;
    }
    try {
      return observationContextRemove.invoke(context, key);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public Object getObservationRequest(Object context) {
    // Returns the request stored in the observation context; a context of the wrong type makes
    // invoke throw and yields null.
    if (context == null || modelObservationGetRequest == null) {
      return null;
    }
    try {
      return modelObservationGetRequest.invoke(context);
    } catch (Throwable t) {
      return null;
    }
  }

  @Override
  public String getEmbeddingModelName(Object embeddingRequest) {
    // Both handles are required. Any missing link, null options or a null model all give the
    // unknown-model text.
    if (embeddingRequest == null || embeddingRequestGetOptions == null
      || embeddingOptionsGetModel == null) {
      return UNKNOWN_MODEL;
    }
    try {
      Object embeddingOptions = embeddingRequestGetOptions.invoke(embeddingRequest);
      if (embeddingOptions == null) {
        return UNKNOWN_MODEL;
      }
      Object model = embeddingOptionsGetModel.invoke(embeddingOptions);
      // String.valueOf renders non-String model values through toString.
      return model == null ? UNKNOWN_MODEL : String.valueOf(model);
    } catch (Throwable t) {
      return UNKNOWN_MODEL;
    }
  }

  @Override
  public String getChatModelName(Object prompt) {
    // Same fallback rules as getEmbeddingModelName, applied to the prompt's chat options.
    if (prompt == null || promptGetOptions == null || chatOptionsGetModel == null) {
      return UNKNOWN_MODEL;
    }
    try {
      Object chatOptions = promptGetOptions.invoke(prompt);
      if (chatOptions == null) {
        return UNKNOWN_MODEL;
      }
      Object model = chatOptionsGetModel.invoke(chatOptions);
      return model == null ? UNKNOWN_MODEL : String.valueOf(model);
    } catch (Throwable t) {
      return UNKNOWN_MODEL;
    }
  }
}
