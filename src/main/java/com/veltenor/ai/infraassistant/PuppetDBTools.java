/*
 * Lets the model run a PQL query against PuppetDB through PEClient and returns the query together
 * with the resulting JSON. A failed query is rethrown with the query text and PuppetDB's error
 * message, so the model can see what it sent and why it failed.
 */
package com.veltenor.ai.infraassistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.puppetdb.PqlResponse;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolMemoryId;

import lombok.extern.slf4j.Slf4j;

/**
 * Methods to expose Tools to the AI for direct PuppetDB queries
 */
@Slf4j
public class PuppetDBTools {

    final PEClient peClient;

    public PuppetDBTools(PEClient peClient) {
        this.peClient = peClient;
    }

    @Tool("""
            Executes a valid Puppet Query Language (PQL) query against PuppetDB and returns the resulting data. Use this after calling queryPuppetDb to get the result. Include the query in the response to the user.
            """)
    public PqlResponse runPqlQuery(
            @ToolMemoryId RequestContext context,
            @P("A raw PQL query string. Must not be wrapped in backticks. Must not contain newlines.") String query
                                  ) {
        // Both log calls sit inside the try, so any exception from them is wrapped the same way as
        // a query failure.
        try {
            log.trace("Executing PQL: {}", query);
            JsonNode node = peClient.queryPDB(query, context);
            log.debug("Result: {}", node);
            // Echoing the query back supports the description's request to include it in the reply
            // to the user.
            return new PqlResponse(query, node);
        } catch (Exception e) {
            // Only the caught exception's message is carried into the new one, with the query
            // shown between backticks.
            throw new RuntimeException("Error when trying to execute PQL. PQL to execute:\n `" + query + "`.\n\n Error from PuppetDB: \n" + e.getMessage());
        }
    }

}
