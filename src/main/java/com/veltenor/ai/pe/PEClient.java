/*
 * Wraps PE's REST endpoints as one method each, built from the configured base URLs. Each method
 * composes a URL, may append a query string from params, and goes through get or send, which add
 * the token, check the status and parse the body into a JsonNode tree. The licence lookup, the
 * permission check and the Forge calls pass no context, so they go out without a token. The
 * HttpClient belongs to the instance, while the ObjectMapper is shared by all instances.
 */
package com.veltenor.ai.pe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.RequestContext;
import com.veltenor.ai.ServiceConfig;
import com.veltenor.ai.pe.orchestrator.JobsPaginationInput;
import com.veltenor.ai.pe.orchestrator.PlanJobPaginationInput;
import com.veltenor.ai.pe.orchestrator.ScheduledJobPaginationInput;
import com.veltenor.ai.pe.patching.BasicPagination;
import com.veltenor.ai.pe.patching.GroupParams;
import com.veltenor.ai.pe.primary.ModuleRelease;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.SneakyThrows;

/**
 * Calls PE's REST APIs and the Forge. Each PE request carries the caller's RBAC token as
 * X-Authentication. A non-2xx answer throws with the status and PE's error text.
 */
public class PEClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http = HttpClient.newHttpClient();
    private final ServiceConfig config;

    public PEClient(ServiceConfig config) {
        this.config = config;
    }

    /**
     * The PQL text is URL-encoded by params, so spaces and brackets are safe in the query string.
     */
    public JsonNode queryPDB(String query, RequestContext context) {
        return get(config.getPuppetDbUrl() + "/pdb/query/v4" + params("query", query), context);
    }

    public JsonNode getServiceStatuses(Service service, String level, RequestContext context) {
        // This is a switch expression over the enum with no default, so adding a Service constant
        // stops compilation until a base URL is chosen for it.
        String baseUrl = switch (service) {
            case PUPPET_SERVER -> config.getPuppetServerUrl();
            case PUPPETDB -> config.getPuppetDbUrl();
            case NODE_CLASSIFIER -> config.getConsoleServicesUrl();
            case ORCHESTRATOR -> config.getOrchestratorUrl();
        };
        // A null level, for example, gives .../status/v1/services with no query string.
        return get(baseUrl + "/status/v1/services" + params("level", level), context);
    }

    public JsonNode getGroups(RequestContext context) {
        return get(config.getConsoleServicesUrl() + "/classifier-api/v1/groups", context);
    }

    public JsonNode getEnvironments(RequestContext context) {
        return get(config.getConsoleServicesUrl() + "/classifier-api/v1/environments", context);
    }

    public JsonNode getCurrentUser(RequestContext context) {
        return get(config.getConsoleServicesUrl() + "/rbac-api/v1/users/current", context);
    }

    public JsonNode getUsers(RequestContext context) {
        return get(config.getConsoleServicesUrl() + "/rbac-api/v1/users", context);
    }

    public JsonNode getRoles(RequestContext context) {
        return get(config.getConsoleServicesUrl() + "/rbac-api/v1/roles", context);
    }

    /** Whether the RBAC subject holds a permission given as "object_type:action:instance". */
    @SneakyThrows
    public boolean isPermitted(JsonNode subject, String permission) {
        // The limit of 3 keeps any further colons in the instance, so "a:b:c:d" yields the
        // instance "c:d"; fewer than three parts throw ArrayIndexOutOfBoundsException below.
        String[] parts = permission.split(":", 3);
        // The body holds the subject's "id" field under "token", together with a one-element
        // permissions list.
        Map<String, Object> body = Map.of("token", subject.path("id").asText(), "permissions",
                List.of(Map.of("object_type", parts[0], "action", parts[1], "instance", parts[2])));
        // Sent with no context, so without an X-Authentication header; the first element of the
        // answer is the result, and a missing first element reads as false.
        return send(HttpRequest.newBuilder(URI.create(config.getConsoleServicesUrl() + "/rbac-api/v1/permitted"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body))), null)
                .path(0).asBoolean();
    }

    /** The entitlements that the installation's licence grants. */
    public JsonNode getEntitlements() {
        // path gives a missing node when the field is absent, and a missing node iterates as
        // empty.
        return get(config.getConsoleServicesUrl() + "/license-api/v1/entitlements", null).path("entitlements");
    }

    public JsonNode getPuppetModules(RequestContext context) {
        return get(config.getPuppetServerUrl() + "/puppet/v3/environment_modules", context);
    }

    public JsonNode getPatchGroups(RequestContext context, GroupParams params) {
        return get(config.getPatchingUrl() + "/patching/v1/groups"
                + params("limit", params.getLimit(), "offset", params.getOffset()), context);
    }

    public JsonNode getPatchJobs(RequestContext context, BasicPagination pagination) {
        return get(config.getPatchingUrl() + "/patching/v1/jobs"
                + params("limit", pagination.getLimit(), "offset", pagination.getOffset()), context);
    }

    public JsonNode getNodePatchSummary(RequestContext context, String certname) {
        // The certname is placed into the path as given; only query values pass through the
        // encoding in params.
        return get(config.getPatchingUrl() + "/patching/v1/nodes/" + certname + "/summary", context);
    }

    public JsonNode getVulnerabilities(RequestContext context) {
        return get(config.getPatchingUrl() + "/patching/v1/vulnerabilities", context);
    }

    public JsonNode getVulnerability(RequestContext context, String vulnerabilityId) {
        return get(config.getPatchingUrl() + "/patching/v1/vulnerabilities/" + vulnerabilityId, context);
    }

    public JsonNode getNodesAffectedByVulnerability(RequestContext context, String vulnerabilityId) {
        return get(config.getPatchingUrl() + "/patching/v1/vulnerabilities/" + vulnerabilityId + "/nodes", context);
    }

    public JsonNode getVulnerabilitiesAffectingNode(RequestContext context, String certname) {
        return get(config.getPatchingUrl() + "/patching/v1/nodes/" + certname + "/vulnerabilities", context);
    }

    public JsonNode getDeployStatus(RequestContext context) {
        return get(config.getCodeManagerUrl() + "/code-manager/v1/deploys/status", context);
    }

    /** The Forge is not PE, so the caller's token is not sent to it. */
    public String getLatestModuleVersion(String module, RequestContext context) {
        // Because path never throws, an answer without current_release or version causes no
        // exception here.
        return getForgeModule(module).path("current_release").path("version").asText();
    }

    @SneakyThrows
    public ModuleRelease getLatestModuleRelease(String module, RequestContext context) {
        // Jackson maps the snake_case fields onto ModuleRelease and ignores the rest, following
        // that class's annotations.
        return MAPPER.treeToValue(getForgeModule(module).path("current_release"), ModuleRelease.class);
    }

    private JsonNode getForgeModule(String module) {
        return get(config.getForgeUrl() + "/v3/modules/" + module, null);
    }

    public JsonNode getTasks(RequestContext context, String environment) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/tasks" + params("environment", environment), context);
    }

    public JsonNode getTask(RequestContext context, String taskId, String environment) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/tasks/" + taskId + params("environment", environment), context);
    }

    public JsonNode getPlans(RequestContext context, String environment) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/plans" + params("environment", environment), context);
    }

    public JsonNode getPlan(RequestContext context, String planId, String environment) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/plans/" + planId + params("environment", environment), context);
    }

    public JsonNode getJobs(RequestContext context, JobsPaginationInput input) {
        // A null limit, offset or type is left out, so a fresh JobsPaginationInput adds no query
        // string at all.
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/jobs"
                + params("limit", input.getLimit(), "offset", input.getOffset(), "type", input.getType()), context);
    }

    public JsonNode getJobEvents(RequestContext context, String jobId) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/jobs/" + jobId + "/events", context);
    }

    public JsonNode getPlanJobs(RequestContext context, PlanJobPaginationInput input) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/plan_jobs"
                + params("limit", input.getLimit(), "offset", input.getOffset()), context);
    }

    public JsonNode getPlanJobEvents(RequestContext context, String planJobId) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/plan_jobs/" + planJobId + "/events", context);
    }

    public JsonNode getScheduledJobs(RequestContext context, ScheduledJobPaginationInput input) {
        return get(config.getOrchestratorUrl() + "/orchestrator/v1/scheduled_jobs"
                + params("limit", input.getLimit(), "offset", input.getOffset(), "type", input.getType()), context);
    }

    /** A query string of the name and value pairs whose value is not null. */
    private static String params(Object... namesAndValues) {
        // setEmptyValue keeps the "?" out when nothing is added: params("a", null) gives no text
        // at all, while params("limit", 10, "offset", null) gives "?limit=10".
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        // Arguments must alternate name and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                // Only the value is encoded, as UTF-8, so "a b" becomes "a+b"; names are used as
                // given.
                query.add(namesAndValues[i] + "=" + URLEncoder.encode(namesAndValues[i + 1].toString(), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    private JsonNode get(String url, RequestContext context) {
        // Every GET goes through send, so it gets the same token header and status check.
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), context);
    }

    @SneakyThrows
    private JsonNode send(HttpRequest.Builder request, RequestContext context) {
        // A null context sends the request without a token, which is what the licence, permission
        // and Forge calls use.
        if (context != null) {
            request.header("X-Authentication", context.getToken());
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division keeps only the hundreds digit: 204 passes, while 302 or 404 throws with
        // the body text.
        if (response.statusCode() / 100 != 2) {
            throw new RuntimeException("PE answered " + response.statusCode() + ": " + response.body());
        }
        // The body must be JSON; a parse failure escapes unchecked through @SneakyThrows, as do
        // I/O and interrupt errors from http.send.
        return MAPPER.readTree(response.body());
    }
}
