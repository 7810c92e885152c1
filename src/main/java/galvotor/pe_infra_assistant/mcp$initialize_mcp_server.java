/*
 * Turns the config map into an MCP server in three steps. First it builds the Streamable HTTP
 * transport, which copies each request's X-Authentication header into the transport context under
 * "token". Next it scans the tool objects for @Tool methods and wraps each one as a sync tool.
 * Finally it builds a server that announces tool support. Each tool call reads the token back as
 * its memory id, so tools run with the caller's RBAC token.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.AiService;
import com.veltenor.ai.RequestContext;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.internal.JsonSchemaElementJsonUtils;
import dev.langchain4j.invocation.InvocationContext;
import dev.langchain4j.service.tool.DefaultToolExecutor;
import dev.langchain4j.service.tool.ToolExecutionResult;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * (initialize-mcp-server ai-service mcp-config base-route): nil unless (:enabled mcp-config).
 * Otherwise {:server :servlet}: an MCP server offering every @Tool method of the ai-service's tool
 * objects, and its Streamable HTTP servlet at base-route + (or (:path mcp-config) "/mcp").
 */
public final class mcp$initialize_mcp_server extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "enabled");
	public static final Keyword const__1 = RT.keyword(null, "path");
	public static final Var const__2 = RT.var("clojure.core", "str");
	public static final Keyword const__3 = RT.keyword(null, "server");
	public static final Keyword const__4 = RT.keyword(null, "servlet");
	static final ObjectMapper mapper = new ObjectMapper();

	public static Object invokeStatic(Object ai_service, Object mcp_config, Object base_route) {
		// booleanCast treats only nil and Boolean false as off, so a missing or false :enabled
		// gives nil, and any other value, even the string "false", enables the server.
		if (!RT.booleanCast(RT.get(mcp_config, const__0))) {
			return null;
		}
		Object path = RT.get(mcp_config, const__1);
		// With base-route "/api" and no :path, the endpoint is "/api/mcp"; a :path of "/x" gives
		// "/api/x".
		HttpServletStreamableServerTransportProvider servlet = HttpServletStreamableServerTransportProvider.builder()
				.mcpEndpoint((String) ((IFn) const__2.getRawRoot()).invoke(base_route, path == null ? "/mcp" : path))
				.contextExtractor(request -> McpTransportContext.create(
						Collections.singletonMap("token", request.getHeader("X-Authentication"))))
				.build();
		List<SyncToolSpecification> tools = new ArrayList<>();
		for (Object tool_object : ((AiService) ai_service).getTools()) {
			// getDeclaredMethods sees only the methods declared on the tool's own class, not
			// inherited ones, and returns them in no fixed order.
			for (Method method : tool_object.getClass().getDeclaredMethods()) {
				if (method.isAnnotationPresent(Tool.class)) {
					tools.add(toolSpecification(tool_object, method));
				}
			}
		}
		Object server = McpServer.sync(servlet)
				.serverInfo("pe-infra-assistant", "1.0.0")
				.capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
				.tools(tools)
				.build();
		// register-mcp-servlet takes the :servlet entry from this map, and Main passes the whole
		// map to shutdown-mcp-server.
		return RT.mapUniqueKeys(const__3, server, const__4, servlet);
	}

	/** The tool runs with the caller's token as its memory id; an exception becomes an error result. */
	static SyncToolSpecification toolSpecification(Object tool_object, Method method) {
		// langchain4j derives the tool's name, description and parameter schema from the method's
		// annotations and signature.
		ToolSpecification spec = ToolSpecifications.toolSpecificationFrom(method);
		DefaultToolExecutor executor = new DefaultToolExecutor(tool_object, method);
		// When the spec has no parameters, an empty object schema is announced instead.
		McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(spec.name())
				.description(spec.description())
				.inputSchema(spec.parameters() == null ? Map.of("type", "object") : JsonSchemaElementJsonUtils.toMap(spec.parameters()))
				.build();
		return new SyncToolSpecification(tool, (exchange, request) -> {
			try {
				// MCP hands the arguments over as a map, while the executor takes a JSON string,
				// so they are written back to JSON; a request without the header gives a
				// RequestContext holding a null token.
				ToolExecutionResult result = executor.executeWithContext(ToolExecutionRequest.builder()
								.name(spec.name())
								.arguments(mapper.writeValueAsString(request.arguments()))
								.build(),
						InvocationContext.builder()
								.chatMemoryId(new RequestContext((String) exchange.transportContext().get("token")))
								.build());
				// isError is carried over, so a failure the executor reports itself still reaches
				// the client as an error.
				return McpSchema.CallToolResult.builder().addTextContent(result.resultText()).isError(result.isError()).build();
			} catch (Exception e) {
				// Any other exception becomes an error result whose text is its message.
				return McpSchema.CallToolResult.builder().addTextContent(e.getMessage()).isError(true).build();
			}
		});
	}

	public Object invoke(Object ai_service, Object mcp_config, Object base_route) {
		return invokeStatic(ai_service, mcp_config, base_route);
	}
}
