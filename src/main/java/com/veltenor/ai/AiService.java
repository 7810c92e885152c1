package com.veltenor.ai;

import com.veltenor.ai.infraassistant.Entitlements;
import com.veltenor.ai.infraassistant.InfraAssistantTools;
import com.veltenor.ai.infraassistant.PuppetDBTools;
import com.veltenor.ai.pe.PEClient;

import java.util.List;

import lombok.Getter;

/**
 * The "ai-service" of the mcp namespace: builds the PE client and the tool objects from the settings.
 */
@Getter
public class AiService {
    private final PEClient peClient;
    /** The objects whose @Tool methods are offered to AI clients. */
    private final List<Object> tools;

    public AiService(ServiceConfig config) {
        peClient = new PEClient(config);
        tools = List.of(new InfraAssistantTools(config, peClient, new Entitlements(peClient)), new PuppetDBTools(peClient));
    }
}
