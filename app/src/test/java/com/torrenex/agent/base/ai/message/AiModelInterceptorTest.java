package com.torrenex.agent.base.ai.message;

import com.torrenex.agent.base.callee.context.ai.LangChain4jContextImpl;
import com.torrenex.agent.base.event.ModelMessage;
import com.torrenex.agent.base.event.RecordEvent;
import com.torrenex.agent.base.probe2.ProbeRig;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * LangChain4j calls through the AI probe's hooks of ChatModel.chat and EmbeddingModel.embedAll, with
 * LangChain4j's own requests and responses: the model, the messages and the token counts recorded.
 */
class AiModelInterceptorTest {

    @Test
    void chatAndEmbeddingAreRecordedWithModelMessagesAndTokens() {
        AiModelInterceptor probe = new AiModelInterceptor();
        ProbeRig.Recorder recorder = ProbeRig.attach(probe, "AI");
        LangChain4jContextImpl accessor = LangChain4jContextImpl.INSTANCE;
        ChatModel chat = new ChatModel() {
            @Override
            public ChatResponse doChat(ChatRequest request) {
                return ChatResponse.builder().aiMessage(AiMessage.from("Hi")).tokenUsage(new TokenUsage(12, 3)).build();
            }
        };
        EmbeddingModel embedding = segments -> Response.from(List.of(Embedding.from(new float[] {1f})), new TokenUsage(4));
        ChatRequest request = ChatRequest.builder().messages(SystemMessage.from("Be brief"), UserMessage.from("Hello"))
                .modelName("gpt-4o-mini").build();

        // ChatModel.chat's entry and exit
        probe.recordChatRequest(accessor, chat, request);
        probe.recordChatResult(chat.chat(request), accessor);
        // EmbeddingModel.embedAll's entry and exit
        List<TextSegment> segments = List.of(TextSegment.from("a"), TextSegment.from("b"));
        probe.recordEmbeddingInputs(accessor, embedding, segments);
        probe.onChatReturn(embedding.embedAll(segments), accessor);

        assertEquals(2, recorder.nodes.size());
        assertEquals(2, recorder.events.size());
        RecordEvent chatEvent = recorder.events.get(0);
        assertEquals("gpt-4o-mini", ProbeRig.Recorder.nameOf(chatEvent.getDescriptor()));
        assertEquals("[SYSTEM: Be brief, USER: Hello]", describe(chatEvent.valueAt(0)));
        assertEquals(List.of(12, 3), List.of(chatEvent.valueAt(1), chatEvent.valueAt(2)));
        assertEquals("[TEXT: a, TEXT: b]", describe(recorder.events.get(1).valueAt(0)));
        long[] telemetry = new long[7];
        probe.fillTelemetryData(null, telemetry);
        assertEquals(List.of(1L, 12L, 3L, 1L, 4L), List.of(telemetry[0], telemetry[2], telemetry[3], telemetry[4], telemetry[6]));
    }

    private static String describe(Object messages) {
        List<String> described = new ArrayList<>();
        for (Object message : (Collection<?>) messages) {
            described.add(((ModelMessage) message).getRole() + ": " + ((ModelMessage) message).getText());
        }
        return described.toString();
    }
}
