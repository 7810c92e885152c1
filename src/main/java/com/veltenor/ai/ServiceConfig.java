package com.veltenor.ai;

import java.util.Map;

import lombok.Data;

/**
 * Settings, read from a JSON file: the base URL of each PE service, the Forge and the model, and
 * what the start needs.
 */
@Data
public class ServiceConfig {
    private String puppetServerUrl;
    private String puppetDbUrl;
    /** Node classifier, RBAC and the licence. */
    private String consoleServicesUrl;
    private String orchestratorUrl;
    private String codeManagerUrl;
    private String patchingUrl;
    private String forgeUrl;
    private ModelConfig puppetDbAgentModelConfig;
    private int port;
    private String baseRoute = "";
    /** "enabled" and an optional "path". */
    private Map<String, Object> mcp;

    /** An OpenAI-compatible chat model. */
    @Data
    public static class ModelConfig {
        private String baseUrl;
        private String apiKey;
        private String modelName;
    }
}
