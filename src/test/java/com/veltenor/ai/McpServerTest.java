/*
 * Integration tests start a stub server as a separate Java process on a free port, start the
 * service through Main.start against it, and drive the tools through an MCP sync client that sends
 * an admin token. The sample config gets the stub's port written into it, so start must set
 * stubPort before config is called. The helper methods call a tool, assert that it succeeded or
 * failed, and return its first text content. One test posts raw JSON-RPC to check the refusals of
 * the authenticating wrapper. The static stub, jetty and client are shared by every test and torn
 * down once after all of them.
 */
package com.veltenor.ai;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.pe.PEClient;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as Main joins it against the stand-in of stubs/, through an MCP client with a token.
 */
class McpServerTest {
    /**
     * Namespace name in its hyphenated Clojure form, as RT.var and Clojure.var expect.
     */
    static final String NS = "galvotor.pe-infra-assistant.mcp";
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Text the patching tools are expected to return while the stub reports an empty entitlements
     * list.
     */
    static final String LICENCE = "Premium Patching is not enabled";

    /**
     * Set once in start and shared by all tests; stubPort also feeds config.
     */
    static Process stub;
    static int stubPort;
    static Server jetty;
    static McpSyncClient client;

    @BeforeAll
    static void start() throws Exception {
        // Opening a socket on port 0 asks the OS for a free port, which is read and then released
        // so the stub process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            stubPort = socket.getLocalPort();
        }
        // Launches the stub with the running JVM's own java binary in single-file source mode,
        // passing the port and data directory; inheritIO sends its output to the test console.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PEStub.java",
                String.valueOf(stubPort), "stubs/data").inheritIO().start();
        // Polls until the stub accepts a connection. Each failed attempt sleeps 100 ms, and the
        // failure at i == 300 (the 301st) is rethrown, so the wait is bounded at about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", stubPort)) {
                break;
            } catch (Exception e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // With MCP enabled, Main.start returns the running Jetty server, whose URI the client and
        // assertRefused use.
        jetty = Main.start(config(true));
        // Every request from this client carries the admin-token header, so the tool calls get
        // past the authenticating wrapper.
        client = McpClient.sync(HttpClientStreamableHttpTransport.builder(jetty.getURI().toString())
                .requestBuilder(HttpRequest.newBuilder().header("X-Authentication", "admin-token"))
                .build()).build();
        // initialize performs the MCP handshake, which the tool calls in the tests rely on.
        client.initialize();
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown runs in reverse order of startup: client, then Jetty, then the stub process.
        client.closeGracefully();
        jetty.stop();
        stub.destroy();
    }

    /** The sample config, pointed at the stand-in, with Jetty on a free port. */
    static ServiceConfig config(boolean mcpEnabled) throws Exception {
        // Points the sample address at the port chosen in start. Before start runs, stubPort is 0
        // and the config would name localhost:0.
        String json = Files.readString(Path.of("stubs/config.json")).replace("localhost:9000", "localhost:" + stubPort);
        ServiceConfig config = MAPPER.readValue(json, ServiceConfig.class);
        // Port 0 lets Jetty bind a free port; tests read the real one back through jetty.getURI().
        config.setPort(0);
        // The mcp map holds only the enabled flag; false makes Main.start return null.
        config.setMcp(Map.of("enabled", mcpEnabled));
        return config;
    }

    static CallToolResult call(String tool, Map<String, Object> arguments) {
        return client.callTool(new CallToolRequest(tool, arguments));
    }

    /**
     * When the result is an error, the test fails with the tool name and its first text as the
     * message, built lazily by the supplier; otherwise that text is returned.
     */
    static String text(String tool, Map<String, Object> arguments) {
        CallToolResult result = call(tool, arguments);
        assertFalse(result.isError(), () -> tool + ": " + ((TextContent) result.content().get(0)).text());
        return ((TextContent) result.content().get(0)).text();
    }

    /**
     * The reverse of text: asserts that the call ended as an error result and returns its text for
     * matching.
     */
    static String error(String tool, Map<String, Object> arguments) {
        CallToolResult result = call(tool, arguments);
        assertTrue(result.isError(), tool);
        return ((TextContent) result.content().get(0)).text();
    }

    @Test
    void namespaceLoadsWithDocs() {
        for (String name : List.of("create-authenticating-wrapper", "initialize-mcp-server", "register-mcp-servlet", "shutdown-mcp-server")) {
            // Each of these public vars must carry a :doc entry in its metadata.
            assertNotNull(RT.var(NS, name).meta().valAt(Keyword.intern("doc")), name);
        }
        // send-json-error is checked to be private instead.
        assertEquals(Boolean.TRUE, RT.var(NS, "send-json-error").meta().valAt(Keyword.intern("private")));
    }

    @Test
    void listsEveryToolMethod() {
        // 28 @Tool methods of InfraAssistantTools and runPqlQuery of PuppetDBTools.
        assertEquals(29, client.listTools().tools().size());
    }

    @Test
    void serviceStatusAndMetrics() {
        assertTrue(text("getServiceStatus", Map.of("service", "PUPPETDB")).contains("queue_depth"));
        assertTrue(text("getServiceMetrics", Map.of("service", "ORCHESTRATOR")).contains("queue_depth"));
    }

    @Test
    void queryPuppetDbThenRunItsPql() throws Exception {
        // queryPuppetDB answers with JSON whose pql field holds the query. Feeding that field back
        // to runPqlQuery checks the two tools in sequence, and the stub answers from its nodes
        // data.
        String pql = MAPPER.readTree(text("queryPuppetDB", Map.of("query", "nodes[certname] {}"))).get("pql").asText();
        assertEquals("nodes[certname] {}", pql);
        assertTrue(text("runPqlQuery", Map.of("query", pql)).contains("web01.example.com"));
    }

    @Test
    void nodeGroupsAndEnvironments() {
        assertTrue(text("getNodeGroups", Map.of()).contains("All Nodes"));
        assertTrue(text("getEnvironments", Map.of()).contains("production"));
    }

    @Test
    void currentUserUsersAndRoles() {
        assertTrue(text("getCurrentUser", Map.of()).contains("\"login\":\"admin\""));
        assertTrue(text("getUsers", Map.of()).contains("viewer"));
        assertTrue(text("getRoles", Map.of()).contains("Administrators"));
    }

    @Test
    void modulesAndDeployStatus() {
        assertTrue(text("getModules", Map.of()).contains("stdlib"));
        assertTrue(text("getDeployStatus", Map.of()).contains("file-sync-clients"));
    }

    @Test
    void forgeListsKeepOrderAndMarkUnknownModules() throws Exception {
        // Answers come one per line, in input order; the unknown module yields an error line
        // instead of failing the whole call.
        String[] versions = text("getLatestModuleVersionForList", Map.of("list", List.of("puppetlabs-stdlib", "nobody-nothing"))).split("\n");
        assertEquals("Module=puppetlabs-stdlib, Latest version=9.6.0", versions[0]);
        assertTrue(versions[1].startsWith("Error '") && versions[1].endsWith("for module nobody-nothing"), versions[1]);
        // Releases come back as a JSON array aligned with the input list, with null at the unknown
        // module's position.
        JsonNode releases = MAPPER.readTree(text("getLatestModuleReleaseForList", Map.of("list", List.of("nobody-nothing", "puppetlabs-stdlib"))));
        assertTrue(releases.get(0).isNull());
        assertEquals("Apache-2.0", releases.get(1).path("metadata").path("license").asText());
    }

    @Test
    void tasksAndPlans() {
        assertTrue(text("getTasks", Map.of("environment", "production")).contains("package::install"));
        assertTrue(text("getTask", Map.of("taskId", "package/install", "environment", "production")).contains("Install a package"));
        assertTrue(text("getPlans", Map.of("environment", "production")).contains("profile::firewall"));
        assertTrue(text("getPlan", Map.of("planId", "profile/firewall", "environment", "production")).contains("Open the firewall"));
    }

    @Test
    void jobsAndTheirEvents() {
        // getJobs and getScheduledJobs share this pagination map, each receiving it nested under
        // input.
        Map<String, Object> page = Map.of("limit", 10, "offset", 0, "type", "task");
        assertTrue(text("getJobs", Map.of("input", page)).contains("jobs/1"));
        assertTrue(text("getJobEvents", Map.of("jobId", "1")).contains("node_finished"));
        assertTrue(text("getPlanJobs", Map.of("input", Map.of("limit", 10, "offset", 0))).contains("plan_jobs/1"));
        assertTrue(text("getPlanJobEvents", Map.of("planJobId", "1")).contains("plan_finished"));
        assertTrue(text("getScheduledJobs", Map.of("input", page)).contains("next_run_time"));
    }

    @Test
    void patchingAnswersWithTheLicenceMessage() throws Exception {
        Map<String, Object> page = Map.of("limit", 10, "offset", 0);
        // Every patching tool returns an error result containing the licence text, because the
        // stub reports no entitlements.
        assertTrue(error("getPatchGroups", Map.of("params", page)).contains(LICENCE));
        assertTrue(error("getPatchJobs", Map.of("pagination", page)).contains(LICENCE));
        assertTrue(error("getNodePatchSummary", Map.of("certname", "web01.example.com")).contains(LICENCE));
        assertTrue(error("getVulnerabilities", Map.of()).contains(LICENCE));
        assertTrue(error("getVulnerability", Map.of("vulnerabilityId", "5f0c9e2a")).contains(LICENCE));
        assertTrue(error("getNodesAffectedByVulnerability", Map.of("vulnerabilityId", "5f0c9e2a")).contains(LICENCE));
        assertTrue(error("getVulnerabilitiesAffectingNode", Map.of("certname", "web01.example.com")).contains(LICENCE));
        // Behind the check, the patching calls themselves reach PE.
        PEClient peClient = new PEClient(config(true));
        // The RequestContext supplies the token for each direct PEClient call below, which skips
        // the tool layer and its licence check.
        RequestContext context = new RequestContext("admin-token");
        assertEquals("Weekly", peClient.getPatchGroups(context, new GroupParams()).get(0).get("name").asText());
        assertEquals("3", peClient.getPatchJobs(context, new BasicPagination()).get(0).get("patch_group_id").asText());
        assertEquals(2, peClient.getNodePatchSummary(context, "web01.example.com").get("package_updates").asInt());
        assertEquals("5f0c9e2a", peClient.getVulnerabilities(context).get(0).get("id").asText());
        assertEquals("Update openssl", peClient.getVulnerability(context, "5f0c9e2a").get("solution").asText());
        assertEquals("openssl", peClient.getNodesAffectedByVulnerability(context, "5f0c9e2a").get(0).get("package").asText());
        assertEquals("high", peClient.getVulnerabilitiesAffectingNode(context, "web01.example.com").get(0).get("severity").asText());
    }

    @Test
    void wrapperRefusesMissingInvalidAndUnpermittedTokens() throws Exception {
        // The three refusal cases are no token at all, a token the service rejects as invalid, and
        // a token that authenticates but fails the permission check.
        assertRefused(null, 401, "puppetlabs.rbac/user-unauthenticated", "Route requires authentication");
        assertRefused("no-such-token", 401, "puppetlabs.rbac/token-invalid", "invalid or revoked");
        assertRefused("viewer-token", 403, "puppetlabs.rbac/permission-denied", "Permission denied");
    }

    static void assertRefused(String token, int status, String kind, String msg) throws Exception {
        // Sends a raw JSON-RPC tools/list request to /mcp without the MCP client, so the token
        // header can be left out entirely.
        HttpRequest.Builder request = HttpRequest.newBuilder(jetty.getURI().resolve("/mcp"))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}"));
        // A null token sends no X-Authentication header, which is the unauthenticated case.
        if (token != null) {
            request.header("X-Authentication", token);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode());
        JsonNode body = MAPPER.readTree(response.body());
        // The refusal body is a JSON object with kind and msg fields; kind must match exactly,
        // while msg is matched by substring.
        assertEquals(kind, body.get("kind").asText());
        assertTrue(body.get("msg").asText().contains(msg), body.toString());
    }

    @Test
    void disabledMcpStartsNoServer() throws Exception {
        // With mcp.enabled false, no server is returned at all.
        assertNull(Main.start(config(false)));
    }

    @Test
    void shutdownOfAClosedOrNilServerDoesNotThrow() throws Exception {
        // Creates a server outside Main, from an AiService and an options map with :enabled true,
        // so it can be shut down repeatedly here.
        Object server = Clojure.var(NS, "initialize-mcp-server").invoke(new AiService(config(true)), RT.map(Keyword.intern("enabled"), true), "");
        IFn shutdown = Clojure.var(NS, "shutdown-mcp-server");
        // The second close of the same server and the close of nil below must also return
        // normally, because shutdown-mcp-server logs the exception instead of rethrowing it.
        assertDoesNotThrow(() -> shutdown.invoke(server));
        assertDoesNotThrow(() -> shutdown.invoke(server));
        assertDoesNotThrow(() -> shutdown.invoke(null));
    }

    @Test
    void failuresBecomeErrorResults() {
        // The stub cannot read "which nodes failed", since the word which is not followed by [ or
        // {, so it answers 400. The tool turns that into an error result quoting the query in
        // backticks along with the parse error text.
        String rejected = error("runPqlQuery", Map.of("query", "which nodes failed"));
        assertTrue(rejected.contains("`which nodes failed`") && rejected.contains("PQL parse error"), rejected);
        // An unknown task id gets a 404 from the stub, and the error text names both the status
        // and the request path.
        String notFound = error("getTask", Map.of("taskId", "no/such", "environment", "production"));
        assertTrue(notFound.contains("404") && notFound.contains("/orchestrator/v1/tasks/no/such"), notFound);
    }
}
