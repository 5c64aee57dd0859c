/*
 * Records chat and embedding calls made through Spring AI and LangChain4j as timed call-tree
 * nodes, events and telemetry counters. Each start hook creates a PromptPayload and begins a phase
 * for it on the thread's call stack. The payload reaches its finish hook in one of three ways:
 * per-thread RequestState, the Spring AI observation context under PAYLOAD_KEY, or a
 * FrameDataWrapper. Finish hooks may let a user script replace the payload's text. recordUsage
 * then closes timing and adds to the counters, and reportRequest emits an event with messages and
 * token counts when event recording is on. fillTelemetryData drains the counters on each telemetry
 * pull.
 */
package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.GlobalContextStore;
import com.torrenex.agent.base.PlatformSupport;
import com.torrenex.agent.base.ProbeBackend;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe2.AbstractProbe;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.probe2.ProbeRegistry;
import com.torrenex.agent.base.probe2.TelemetryFiller;
import com.torrenex.agent.base.descriptors.Aggregator;
import com.torrenex.agent.base.descriptors.MetricType;
import com.torrenex.agent.base.descriptors.ProbeDescriptor;
import com.torrenex.agent.base.descriptors.ValueType;
import com.torrenex.agent.base.event.ModelMessage;
import com.torrenex.agent.base.event.ModelMessage.Role;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.proxy.FrameDataWrapper;
import com.torrenex.agent.base.calltree.ExtendedMetricsNode;
import com.torrenex.agent.base.calltree.MetricsNode;
import com.torrenex.agent.core.probe.ProbeState;
import com.torrenex.agent.base.events.buffer.ProbeContext;
import com.torrenex.agent.base.probe.Conversation;
import com.torrenex.agent.base.util.InstrumentedLibrary;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;

public class AiModelInterceptor extends AbstractProbe implements TelemetryFiller {
    /**
     * Kind codes stored in PromptPayload.kind. They pick the counter set in recordUsage and are
     * passed to recordNodeWithKind, in the same order as the Chat and Embedding keys in
     * getMetaData.
     */
    static final int KIND_CHAT = 0;
    static final int KIND_EMBEDDING = 1;

    public final static String CATEGORY_CHAT = "Chat";
    public final static String CATEGORY_EMBEDDING = "Embedding";

    public final static String INPUT_TOKENS = "Input Tokens";
    public final static String OUTPUT_TOKENS = "Output Tokens";
    public final static String INSTRUCTIONS = "Instructions";

    public final static String CHAT_REQUESTS = "Chat Requests";
    public final static String AVERAGE_CHAT_DURATION = "Average Chat Duration";
    public final static String CHAT_TOKENS = "Chat Tokens";
    public final static String EMBEDDING_REQUESTS = "Embedding Requests";
    public final static String AVERAGE_EMBEDDING_DURATION = "Average Embedding Duration";
    public final static String EMBEDDING_TOKENS = "Embedding Tokens";
    public final static String TOKENS = "Tokens";

    private final static String EMBEDDING_MODEL_TARGET = "dev/langchain4j/model/embedding/EmbeddingModel|-dev.langchain4j.model.embedding.ListeningEmbeddingModel";

    /**
     * The prefixes keep chat and embedding descriptors apart: for the same text x, a chat gets the
     * description "CHAT: x" and an embedding gets "EMBEDDING: x".
     */
    public static final String CHAT_PREFIX = "CHAT: ";
    public static final String EMBEDDING_PREFIX = "EMBEDDING: ";

    /**
     * One RequestState per thread, created on first use. It carries the pending payload, input
     * messages and parked request between a start hook and the finish hook on the same thread.
     */
    private final ThreadLocal<RequestState> requestState = PlatformSupport.getPlatformHelper().createThreadLocal(() -> new RequestState(this));

    /**
     * Running totals since the last telemetry pull. fillTelemetryData drains them and setRecording
     * clears them when recording stops. Embedding input and output tokens share one counter, while
     * chat keeps them apart.
     */
    private final LongAdder chatCount = new LongAdder();
    private final LongAdder chatDurationSum = new LongAdder();
    private final LongAdder chatInputTokens = new LongAdder();
    private final LongAdder chatOutputTokens = new LongAdder();
    private final LongAdder embeddingCount = new LongAdder();
    private final LongAdder embeddingDurationSum = new LongAdder();
    private final LongAdder embeddingTokens = new LongAdder();

    // attribute under which the pending request node is stored on the Spring AI observation context
    private static final String PAYLOAD_KEY = "__jprofiler_payload";

    /**
     * User script that may replace a request's text, set in setConfiguration. While it is null,
     * every script branch in the finish hooks is skipped.
     */
    private ValueDescriber script;

    public AiModelInterceptor() {
        super(true);
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // The definitions cover the Spring AI observation-context constructors and setResponse,
        // LangChain4j blocking and streaming chat, the completion callback on
        // ModelAccessor.LC4J_HANDLER_CLASS, and the three embed overloads. Enter parameter indices
        // choose which call arguments reach the hook; for example, streaming chat passes both the
        // request and the handler.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("org/springframework/ai/chat/observation/ChatModelObservationContext", "<init>",
                        "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;)V", 137439024128L).setScope(InstrumentedLibrary.SPRING_AI)
                        .setTargetMethodName("chatInit"),
                new InterceptionDefinition("org/springframework/ai/embedding/observation/EmbeddingModelObservationContext", "<init>",
                        "(Lorg/springframework/ai/embedding/EmbeddingRequest;Ljava/lang/String;)V", 137439024128L).setScope(InstrumentedLibrary.SPRING_AI)
                        .setTargetMethodName("embeddingInit"),
                new InterceptionDefinition("org/springframework/ai/model/observation/ModelObservationContext", "setResponse", "(Ljava/lang/Object;)V",
                        34359744512L).setScope(InstrumentedLibrary.SPRING_AI).setTargetMethodName("setResponse")
                        .setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition("dev/langchain4j/model/chat/ChatModel", "chat",
                        "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;", 171798691984L)
                        .setScope(InstrumentedLibrary.LANG_CHAIN_4J).setTargetMethodName("lc4jChat").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition("dev/langchain4j/model/chat/StreamingChatModel", "chat",
                        "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V",
                        34359744656L).setScope(InstrumentedLibrary.LANG_CHAIN_4J).setTargetMethodName("lc4jStreamingChat")
                        .setEnterParameterIndices(new int[] { 0, 1 }).setFilterIndex(1),
                new InterceptionDefinition("com/torrenex/agent/base/callee/Lc4jHandler", "onCompleteResponse",
                        "(Ldev/langchain4j/model/chat/response/ChatResponse;)V", 34359744512L).setScope(InstrumentedLibrary.LANG_CHAIN_4J)
                        .setTargetMethodName("lc4jStreamingChatResponse").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embed",
                        "(Ljava/lang/String;)Ldev/langchain4j/model/output/Response;", 171799216144L).setScope(InstrumentedLibrary.LANG_CHAIN_4J)
                        .setTargetMethodName("lc4jEmbedStr").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embed",
                        "(Ldev/langchain4j/data/segment/TextSegment;)Ldev/langchain4j/model/output/Response;", 171799216144L)
                        .setScope(InstrumentedLibrary.LANG_CHAIN_4J).setTargetMethodName("lc4jEmbedSeg").setEnterParameterIndices(new int[] { 0 }),
                new InterceptionDefinition(EMBEDDING_MODEL_TARGET, "embedAll", "(Ljava/util/List;)Ldev/langchain4j/model/output/Response;",
                        171799216144L).setScope(InstrumentedLibrary.LANG_CHAIN_4J).setTargetMethodName("lc4jEmbedAll")
                        .setEnterParameterIndices(new int[] { 0 }),
                };
    }

    /**
     * Starts an embedding for a single string. The text is kept as one TEXT message only when
     * startEmbedding returns a state, which happens only when events or a script will need it.
     */
    public void recordInputText(ModelAccessor accessor, Object thiz, String textInput) {
        final RequestState state = startEmbedding(accessor, thiz);

        if (state != null) {
            if (textInput != null) {
                state.messages = Collections.singletonList(new ModelMessage(Role.TEXT, truncateText(textInput)));
            }
        }
    }

    /**
     * Finish hook for the thread-state path. It does nothing when the thread has no pending
     * payload. Here thiz is the result object that onChatReturn or onChatFailure pass in.
     */
    public void recordChatResponse(Object thiz, ModelAccessor accessor) {
        final RequestState state = currentState();
        final PromptPayload payload = state.takePayload(this);
        if (payload != null) {
            List<ModelMessage> messages = state.messages;
            // Cleared even when recording has stopped, so these inputs are never reported with the
            // thread's next request.
            state.messages = null;
            if (recording) {
                if (script != null && messages != null) {
                    try {
                        String value = script.describeValue(GlobalContextStore.getInstance(),
                                currentState().buildLc4jContent(accessor, messages, payload));
                        // A null script result drops the request: timing, usage, counters and the
                        // event are all skipped.
                        if (value == null) {
                            return;
                        }
                        payload.text = value;
                        payload.setPayloadByName(contextImpl, value);
                    } catch (Throwable th) {
                        if (isDebugUserScripts()) {
                            th.printStackTrace();
                        }
                    }
                }
                Object response = accessor.getResponse(thiz);
                int inputTokens = accessor.getInputTokenCount(response);
                int outputTokens = accessor.getOutputTokenCount(response);
                recordUsage(payload, inputTokens, outputTokens);
                if (eventRecording) {
                    if (messages == null) {
                        // An empty list still produces an event here, whereas emitChatEvents and
                        // finishSpringCall report nothing when the message list is null.
                        messages = Collections.emptyList();
                    }
                    reportRequest(payload, inputTokens, outputTokens, messages);
                }
            }
        }
    }

    /**
     * Drops the pending payload and its messages without recording timing, counters or an event.
     */
    public void clearChatInput() {
        RequestState state = currentState();
        if (state.takePayload(this) != null) {
            state.messages = null;
        }
    }

    /**
     * Same as recordInputText, except the input is a library object whose text getChatInput
     * extracts.
     */
    public void recordEmbeddingInput(ModelAccessor accessor, Object thiz, Object textInput) {
        final RequestState state = startEmbedding(accessor, thiz);

        if (state != null) {
            if (textInput != null) {
                state.messages = Collections
                        .singletonList(new ModelMessage(Role.TEXT, truncateText(accessor.getChatInput(textInput))));
            }
        }
    }

    /**
     * Normal and exceptional exits both go through recordChatResponse, so a failed call is still
     * timed and counted with whatever token counts the accessor reads.
     */
    public void onChatReturn(Object result, ModelAccessor accessor) {
        recordChatResponse(result, accessor);
    }

    public void resetChatInputOnReturn() {
        clearChatInput();
    }

    /**
     * Builds one TEXT message per input, in list order, each cut to at most 65000 characters.
     */
    public void recordEmbeddingInputs(ModelAccessor accessor, Object thiz, List<?> textInputs) {
        final RequestState state = startEmbedding(accessor, thiz);

        if (state != null) {
            if (textInputs != null) {
                List<ModelMessage> msgs = new ArrayList<>(textInputs.size());
                for (int i = 0; i < textInputs.size(); i++) {
                    msgs.add(new ModelMessage(Role.TEXT, truncateText(accessor.getChatInput(textInputs.get(i)))));
                }
                state.messages = msgs;
            }
        }
    }

    public void onChatFailure(Object result, ModelAccessor accessor) {
        recordChatResponse(result, accessor);
    }

    public void resetChatInputOnFailure() {
        clearChatInput();
    }

    /**
     * Begins an embedding only while recording and when the thread state allows a new start. The
     * payload is started and stored even when neither events nor a script are active. In that case
     * the null return tells callers only that no input messages need collecting; it does not mean
     * nothing was started.
     */
    private RequestState startEmbedding(ModelAccessor accessor, Object thiz) {
        if (recording) {
            final RequestState state = currentState();
            if (state.canStart()) {
                String embeddingInput = accessor.getEmbeddingInput(thiz);
                PromptPayload payload = new PromptPayload(EMBEDDING_PREFIX + embeddingInput, KIND_EMBEDDING, embeddingInput);
                state.callStack.beginPhase(payload, 16384);
                state.setPayload(payload);
                // Reset so that inputs from a previous request never attach to this one when the
                // caller stores none.
                state.messages = null;
                if (eventRecording || script != null) {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Chat start hook whose payload is not kept in thread state. It rides on the object returned
     * by wrapResult, which takes the observation's place, and recordChatRequestPayload reads it
     * back from a FrameDataWrapper. If the receiver, request or observation is missing, nothing
     * starts and the observation is returned unchanged.
     */
    public Object traceChatRequest(ModelAccessor accessor, Object thiz, Object request, Object chatObservation) {
        if (recording && thiz != null && request != null && chatObservation != null) {
            RequestState state = currentState();
            String promptText = accessor.promptText(request, thiz);
            PromptPayload payload = new PromptPayload(CHAT_PREFIX + promptText, KIND_CHAT, promptText);
            state.callStack.beginPhase(payload, 16384);
            return accessor.wrapResult(chatObservation, payload, request);
        }
        return chatObservation;
    }

    /**
     * Finish hook for traceChatRequest. Nothing is recorded unless the context is a
     * FrameDataWrapper holding a PromptPayload and a request. In that case emitChatEvents reads
     * the messages from that request and the token counts from springResponse.
     */
    public void recordChatRequestPayload(ModelAccessor accessor, Object observationContext, Object springResponse) {
        if (recording && observationContext instanceof FrameDataWrapper && springResponse != null) {
            FrameDataWrapper wrapper = (FrameDataWrapper) observationContext;
            Object payload = wrapper.__ejt_getPayload();
            Object request = wrapper.__ejt_getData();
            if (payload instanceof PromptPayload && request != null) {
                PromptPayload chatPayload = (PromptPayload) payload;
                emitChatEvents(accessor, request, springResponse, chatPayload);
            }
        }
    }

    /**
     * Start hook for the path that recordChatResult finishes. The request is parked in
     * state.response until then. Nothing starts when the thread state refuses a new start.
     */
    public void recordChatRequest(ModelAccessor accessor, Object thiz, Object request) {
        if (recording && thiz != null && request != null) {
            RequestState state = currentState();
            if (state.canStart()) {
                String responseText = accessor.responseText(request, thiz);
                PromptPayload payload = new PromptPayload(CHAT_PREFIX + responseText, KIND_CHAT, responseText);
                state.callStack.beginPhase(payload, 16384);
                state.setPayload(payload);
                state.response = request;
            }
        }
    }

    /**
     * Discards the pending payload and the parked request without recording, like clearChatInput
     * does for the other thread-state path.
     */
    public void clearChatOutput() {
        RequestState state = currentState();
        if (state.takePayload(this) != null) {
            state.response = null;
        }
    }

    /**
     * The parked object is cleared before the remaining checks, so a missing wrapper or stopped
     * recording still leaves no request behind for the next call.
     */
    public void recordChatResult(Object wrapper, ModelAccessor accessor) {
        RequestState state = currentState();
        PromptPayload payload = state.takePayload(this);
        if (payload != null) {
            Object springResponse = state.response;
            state.response = null;
            if (springResponse != null && wrapper != null && recording) {
                emitChatEvents(accessor, springResponse, wrapper, payload);
            }
        }
    }

    /**
     * The script branch fetches the messages first. The event branch reuses them, or fetches them
     * again if the script did not run or threw. A null script result returns before any usage is
     * recorded. When there is no message list, usage and counters are still recorded but no event
     * is reported.
     */
    private void emitChatEvents(ModelAccessor accessor, Object springResponse, Object wrapper,
                                PromptPayload chatPayload) {
        List<?> messages = null;
        if (script != null) {
            try {
                messages = accessor.getMessages(springResponse);
                if (messages != null) {
                    String value = script.describeValue(GlobalContextStore.getInstance(),
                            currentState().buildLc4jContent(accessor, messages, chatPayload));
                    if (value == null) {
                        return;
                    }
                    chatPayload.text = value;
                    chatPayload.setPayloadByName(contextImpl, value);
                }
            } catch (Throwable th) {
                if (isDebugUserScripts()) {
                    th.printStackTrace();
                }
            }
        }
        Object response = accessor.getResultBody(wrapper);
        int inputTokens = accessor.getInputTokenCount(response);
        int outputTokens = accessor.getOutputTokenCount(response);
        recordUsage(chatPayload, inputTokens, outputTokens);
        if (eventRecording) {
            if (messages == null) {
                messages = accessor.getMessages(springResponse);
            }
            if (messages != null) {
                List<ModelMessage> msgs = new ArrayList<>(messages.size());
                for (Object msg : messages) {
                    String content = truncateText(accessor.getMessageText(msg));
                    Role role = toLc4jRole(accessor.getRole(msg));
                    msgs.add(new ModelMessage(role, content));
                }
                reportRequest(chatPayload, inputTokens, outputTokens, msgs);
            }
        }
    }

    /**
     * Event slots follow the field order in getMetaData: slot 0 holds the messages (Instructions),
     * slot 1 the input tokens and slot 2 the output tokens. The descriptor is the payload's text,
     * which a script may have replaced.
     */
    private void reportRequest(PromptPayload requestPayload, int inputTokens, int outputTokens,
                               Collection<ModelMessage> messages) {
        RecordEvent event = contextImpl.recordNodeWithKind((ProbeBackend) null, (MetricsNode) requestPayload, requestPayload.kind,
                (Object) null);
        event.setDescriptorObject(contextImpl, requestPayload.text);
        event.setValueAt(0, messages);
        event.setIntValueAt(1, inputTokens);
        event.setIntValueAt(2, outputTokens);
        contextImpl.record((ProbeBackend) null, event);
    }

    /**
     * The payload is stored as an attribute on the observation context under PAYLOAD_KEY, and
     * finishSpringCall finds it there rather than in thread state. Nothing starts when the context
     * carries no request.
     */
    public void startSpringChat(RawMessageAccessor accessor, Object event) {
        if (recording && event != null) {
            Object request = accessor.getObservationRequest(event);
            if (request != null) {
                final RequestState state = currentState();
                String model = accessor.getChatModelName(request);
                PromptPayload payload = new PromptPayload(CHAT_PREFIX + model, KIND_CHAT, model);
                // Timing begins on this thread now, while finishSpringCall later finds the payload
                // through the context attribute rather than thread state.
                state.callStack.beginPhase(payload, 16384);
                accessor.setAttribute(event, PAYLOAD_KEY, payload);
            }
        }
    }

    /**
     * Embedding counterpart of startSpringChat. It uses the same attribute key, but the embedding
     * prefix and kind, and takes the name from the embedding request.
     */
    public void startSpringEmbedding(RawMessageAccessor accessor, Object event) {
        if (recording && event != null) {
            Object request = accessor.getObservationRequest(event);
            if (request != null) {
                final RequestState state = currentState();
                String model = accessor.getEmbeddingModelName(request);
                PromptPayload payload = new PromptPayload(EMBEDDING_PREFIX + model, KIND_EMBEDDING, model);
                state.callStack.beginPhase(payload, 16384);
                accessor.setAttribute(event, PAYLOAD_KEY, payload);
            }
        }
    }

    /**
     * Works only for contexts that carry a PromptPayload from startSpringChat or
     * startSpringEmbedding. Chat counts come from the chat response's usage, and embedding counts
     * from the embedding response's usage.
     */
    public void finishSpringCall(RawMessageAccessor accessor, Object event, Object response) {
        if (recording && event != null) {
            // Removing the attribute, rather than only reading it, means a second finish on the
            // same context finds no payload and records nothing.
            Object attr = accessor.removeAttribute(event, PAYLOAD_KEY);
            if (attr instanceof PromptPayload) {
                PromptPayload payload = (PromptPayload) attr;
                int inputTokens;
                int outputTokens;
                List<?> messages = null;
                // Both kinds read the prompt and completion counts with the same getters; only the
                // way the usage object is obtained differs.
                if (payload.kind == KIND_CHAT) {
                    final Object usage = accessor.getChatUsage(response);
                    inputTokens = accessor.getPromptTokens(usage);
                    outputTokens = accessor.getCompletionTokens(usage);
                } else {
                    final Object usage = accessor.getEmbeddingUsage(response);
                    inputTokens = accessor.getPromptTokens(usage);
                    outputTokens = accessor.getCompletionTokens(usage);
                }
                if (script != null) {
                    try {
                        messages = extractSpringMessages(accessor, event);
                        if (messages != null) {
                            String value = script.describeValue(GlobalContextStore.getInstance(),
                                    currentState().buildSpringContent(accessor, messages, payload));
                            // The same null-result rule as the other finish paths applies: the
                            // request is dropped before usage is recorded.
                            if (value == null) {
                                return;
                            }
                            payload.text = value;
                            payload.setPayloadByName(contextImpl, value);
                        }
                    } catch (Throwable th) {
                        if (isDebugUserScripts()) {
                            th.printStackTrace();
                        }
                    }
                }
                recordUsage(payload, inputTokens, outputTokens);
                if (eventRecording) {
                    if (messages == null) {
                        messages = extractSpringMessages(accessor, event);
                    }
                    if (messages != null) {
                        List<ModelMessage> msgs = new ArrayList<>(messages.size());
                        for (Object msg : messages) {
                            String content;
                            Role role;
                            // Plain strings become TEXT. A null element is accepted for embeddings
                            // and becomes an empty text through truncateText. Any other element is
                            // read as a message with its own type.
                            if (msg instanceof String) {
                                content = (String) msg;
                                role = Role.TEXT;
                            } else if (msg == null && payload.kind == KIND_EMBEDDING) {
                                content = null;
                                role = Role.TEXT;
                            } else {
                                content = accessor.getText(msg);
                                role = toSpringRole(accessor.getMessageType(msg));
                            }
                            content = truncateText(content);
                            msgs.add(new ModelMessage(role, content));
                        }
                        reportRequest(payload, inputTokens, outputTokens, msgs);
                    }
                }
            }
        }
    }

    /**
     * Returns null unless both the request and a List of its instructions are present.
     */
    private static List<?> extractSpringMessages(RawMessageAccessor accessor, Object o) {
        Object request = accessor.getObservationRequest(o);
        if (request != null) {
            Object c = accessor.getInstructions(request);
            if (c instanceof List<?>) {
                return (List<?>) c;
            }
        }
        return null;
    }

    /**
     * Stores both token counts on the node, finishes its timing, records it, and then reads its
     * KIND_WAIT time for the duration counters. For example, an embedding with 12 input and 0
     * output tokens adds 12 to embeddingTokens and one to embeddingCount. A chat with 12 and 30
     * tokens adds 12 and 30 to the two separate chat token counters.
     */
    private void recordUsage(PromptPayload chatPayload, int inputTokens, int outputTokens) {
        chatPayload.setKindWithExtra(10, inputTokens, 1);
        chatPayload.setKindWithExtra(11, outputTokens, 1);

        ThreadContext.finishTiming(chatPayload);
        contextImpl.recordNode(chatPayload);

        long duration = chatPayload.getTimeOfKind(MetricsNode.KIND_WAIT);
        if (chatPayload.kind == KIND_EMBEDDING) {
            embeddingTokens.add(inputTokens + outputTokens);
            embeddingDurationSum.add(duration);
            embeddingCount.increment();
        } else {
            chatInputTokens.add(inputTokens);
            chatOutputTokens.add(outputTokens);
            chatDurationSum.add(duration);
            chatCount.increment();
        }
    }

    @NotNull
    private static String truncateText(String textInput) {
        if (textInput == null) {
            textInput = "";
        } else {
            final int MAX_MESSAGE_LEN = 65000;
            if (textInput.length() > MAX_MESSAGE_LEN) {
                textInput = textInput.substring(0, MAX_MESSAGE_LEN);
            }
        }
        return textInput;
    }

    @NotNull
    static Role toLc4jRole(Object role) {
        if (role instanceof Enum) {
            switch (((Enum<?>) role).name()) {
            case "USER":
                return Role.USER;
            case "AI":
                return Role.ASSISTANT;
            case "SYSTEM":
                return Role.SYSTEM;
            case "TOOL_EXECUTION_RESULT":
                return Role.TOOL;
            default:
                break;
            }
        }
        return Role.OTHER;
    }

    @NotNull
    static Role toSpringRole(Object role) {
        if (role instanceof Enum) {
            switch (((Enum<?>) role).name()) {
            case "USER":
                return Role.USER;
            case "ASSISTANT":
                return Role.ASSISTANT;
            case "SYSTEM":
                return Role.SYSTEM;
            case "TOOL":
                return Role.TOOL;
            default:
                break;
            }
        }
        return Role.OTHER;
    }

    @Override
    public void setConfiguration(ClassNames configuration, ProbeState liveSettings, boolean useDefaults) {
        super.setConfiguration(configuration, liveSettings, useDefaults);
        // Only a HotspotAiConfig updates the script; any other configuration leaves the previous
        // script in place. Its getScript returns null unless the SCRIPT name type is selected.
        if (configuration instanceof HotspotAiConfig) {
            HotspotAiConfig aiConfig = (HotspotAiConfig) configuration;
            script = aiConfig.getScript();
        }
    }

    @Override
    public void setRecording(boolean newRecording, boolean newSampling, boolean newEventRecording) {
        super.setRecording(newRecording, newSampling, newEventRecording);
        // Clearing the counters when recording stops keeps totals from an earlier session out of
        // the first telemetry pull after recording restarts.
        if (!newRecording) {
            chatCount.reset();
            chatDurationSum.reset();
            chatInputTokens.reset();
            chatOutputTokens.reset();
            embeddingCount.reset();
            embeddingDurationSum.reset();
            embeddingTokens.reset();
        }
    }

    @Override
    public void fillTelemetryData(ProbeContext telemetryContext, long[] telemetryData) {
        long cc = chatCount.sumThenReset();
        long cd = chatDurationSum.sumThenReset();
        long ct = chatInputTokens.sumThenReset();
        long co = chatOutputTokens.sumThenReset();
        long ec = embeddingCount.sumThenReset();
        long ed = embeddingDurationSum.sumThenReset();
        long et = embeddingTokens.sumThenReset();

        // slots 0-3 hold chat values, slots 4-6 embedding values
        telemetryData[0] = cc;
        // This count check also keeps the division from running with a zero divisor. Intervals
        // with no requests of a kind get Long.MIN_VALUE for their average and token slots.
        if (cc > 0) {
            telemetryData[1] = cd / cc;
            telemetryData[2] = ct;
            telemetryData[3] = co;
        } else {
            telemetryData[1] = Long.MIN_VALUE;
            telemetryData[2] = Long.MIN_VALUE;
            telemetryData[3] = Long.MIN_VALUE;
        }

        telemetryData[4] = ec;
        if (ec > 0) {
            telemetryData[5] = ed / ec;
            telemetryData[6] = et;
        } else {
            telemetryData[5] = Long.MIN_VALUE;
            telemetryData[6] = Long.MIN_VALUE;
        }
    }

    @Override
    public ProbeDescriptor getMetaData() {
        // The keys Chat and Embedding are listed in the order of KIND_CHAT and KIND_EMBEDDING,
        // which reportRequest passes as the kind. The three fields match the event slots, and the
        // seven int descriptors match the telemetry slots filled in fillTelemetryData.
        ProbeDescriptor d = ProbeDescriptor.create("AI").setHotspot(true).setCached(true).setLegacy(true);
        d.addKeys(new String[] { CATEGORY_CHAT, CATEGORY_EMBEDDING });
        d.setSampled(true);
        d.setOptional(true);
        d.addSeries(INPUT_TOKENS, Aggregator.TOKENS, "", new int[0]);
        d.addSeries(OUTPUT_TOKENS, Aggregator.TOKENS, "", new int[0]);
        d.addField(INSTRUCTIONS, ValueType.MODEL_INSTRUCTIONS);
        d.addField(INPUT_TOKENS, ValueType.INT_COUNT);
        d.addField(OUTPUT_TOKENS, ValueType.INT_COUNT);

        d.addBooleanDescriptor(CHAT_REQUESTS, false, false);
        d.addIntDescriptor(CHAT_REQUESTS, MetricType.COUNT, 0, "cr", true);
        d.addPlainDescriptor(AVERAGE_CHAT_DURATION);
        d.addIntDescriptor(AVERAGE_CHAT_DURATION, MetricType.DURATION, 0, "cd", true);
        d.addBooleanDescriptor(CHAT_TOKENS, true, false);
        d.addIntDescriptor(INPUT_TOKENS, MetricType.COUNT, 0, "ci", true);
        d.addIntDescriptor(OUTPUT_TOKENS, MetricType.COUNT, 0, "co", true);
        d.addBooleanDescriptor(EMBEDDING_REQUESTS, false, false);
        d.addIntDescriptor(EMBEDDING_REQUESTS, MetricType.COUNT, 0, "er", true);
        d.addPlainDescriptor(AVERAGE_EMBEDDING_DURATION);
        d.addIntDescriptor(AVERAGE_EMBEDDING_DURATION, MetricType.DURATION, 0, "ed", true);
        d.addBooleanDescriptor(EMBEDDING_TOKENS, true, false);
        d.addIntDescriptor(TOKENS, MetricType.COUNT, 0, "et", true);
        return d;
    }

    private RequestState currentState() {
        return requestState.get();
    }

    /**
     * Per-thread holder of the pending payload, which StateHolder manages, plus the data the
     * finish hooks need. The two Conversation objects are created once per thread and then reused.
     */
    static class RequestState extends StateHolder<PromptPayload> {
        // input messages of the running request
        public List<ModelMessage> messages;

        public Object response;

        /**
         * Each build call reinitialises and returns the same instance, so a Conversation given to
         * a script reflects only the most recent request on this thread.
         */
        private ObjectConversation chatHandler;
        private EmbeddingContent embeddingHandler;

        private RequestState(AbstractProbe m) {
            super(m);
        }

        public Conversation buildSpringContent(RawMessageAccessor accessor, List<?> messages, PromptPayload requestPayload) {
            if (chatHandler == null) {
                chatHandler = new ObjectConversation();
            }
            chatHandler.initWithAccessor(accessor, messages, requestPayload);
            return chatHandler;
        }

        /**
         * Used on both LangChain4j chat and embedding paths; EmbeddingContent tells them apart by
         * the payload's kind.
         */
        public Conversation buildLc4jContent(ModelAccessor accessor, List<?> messages, PromptPayload requestPayload) {
            if (embeddingHandler == null) {
                embeddingHandler = new EmbeddingContent();
            }
            embeddingHandler.buildLc4jContent(accessor, messages, requestPayload);
            return embeddingHandler;
        }
    }

    /**
     * A call-tree node for one model request. Its descriptor is looked up from the prefixed
     * description, so requests with the same prefix and text share a descriptor. kind never
     * changes, while text may be replaced by the script's result and is used as the event's
     * descriptor.
     */
    public static class PromptPayload extends ExtendedMetricsNode {
        public final int kind;
        public String text;

        public PromptPayload(String desc, int kind, String text) {
            super(ProbeRegistry.getDescriptor((Object) desc));
            this.kind = kind;
            this.text = text;
        }

        @Override
        public int getTypeCode() {
            return -50;
        }
    }
}
