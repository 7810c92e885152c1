/*
 * Builds a langchain4j AI service over an OpenAI-compatible model from the settings and gives it
 * the PuppetDB tools, so the model can look data up while it writes the query. chat passes the
 * caller's context through as the memory id and wraps the model's reply text as the pql field.
 */
package com.veltenor.ai.infraassistant;

import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.PEClient;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.MemoryId;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

import lombok.Value;

/**
 * Writes a PQL query that answers a question about PuppetDB data, with the PuppetDB tools at hand.
 */
public class PuppetDbAgent {
    /**
     * langchain4j implements this interface at build time; the system message limits the reply to
     * one bare query line.
     */
    interface Assistant {
        @SystemMessage("""
                You are an expert in PuppetDB and its Puppet Query Language (PQL). Answer the user's question
                with one PQL query that answers it. Reply with the query alone: no backticks, no newlines.
                """)
        String chat(@MemoryId RequestContext context, @UserMessage String question);
    }

    @Value
    public static class PuppetDbAgentResponse {
        String pql;
    }

    private final Assistant assistant;

    public PuppetDbAgent(ServiceConfig.ModelConfig modelConfig, PEClient peClient) {
        // AiServices keeps one memory per id, and RequestContext has value equality, so calls made
        // with the same token share a window of at most 20 messages.
        assistant = AiServices.builder(Assistant.class)
                .chatModel(OpenAiChatModel.builder()
                        .baseUrl(modelConfig.getBaseUrl())
                        .apiKey(modelConfig.getApiKey())
                        .modelName(modelConfig.getModelName())
                        .build())
                .chatMemoryProvider(context -> MessageWindowChatMemory.withMaxMessages(20))
                .tools(new PuppetDBTools(peClient))
                .build();
    }

    public PuppetDbAgentResponse chat(RequestContext context, String question) {
        return new PuppetDbAgentResponse(assistant.chat(context, question));
    }
}
