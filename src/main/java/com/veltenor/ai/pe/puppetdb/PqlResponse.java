package com.veltenor.ai.pe.puppetdb;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Value;

/**
 * A PQL query and what PuppetDB answered.
 */
@Value
public class PqlResponse {
    String query;
    JsonNode result;
}
