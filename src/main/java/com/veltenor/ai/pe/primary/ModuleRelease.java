package com.veltenor.ai.pe.primary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Data;

/**
 * A release from the Forge's v3 module API. The metadata holds the license, source url,
 * dependencies, operating system support, requirements and description.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ModuleRelease {
    private String version;
    private JsonNode metadata;
    private List<String> tags;
    private Boolean supported;
    private JsonNode tasks;
    private JsonNode plans;
    private String createdAt;
    private String updatedAt;
    private String deletedAt;
}
