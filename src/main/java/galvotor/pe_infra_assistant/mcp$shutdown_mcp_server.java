/*
 * Closes the MCP sync server stored under the :server key of the given map. Any Exception is
 * logged rather than rethrown, so the function returns null whether or not the close succeeds.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

import io.modelcontextprotocol.server.McpSyncServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (shutdown-mcp-server mcp-server): closes the MCP server gracefully. Logs any error, never throws.
 */
public final class mcp$shutdown_mcp_server extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "server");
	static final Logger log = LoggerFactory.getLogger("galvotor.pe-infra-assistant.mcp");

	public static Object invokeStatic(Object mcp_server) {
		// A nil map or a missing server also lands in the catch: RT.get yields null, and calling
		// closeGracefully on it throws NullPointerException, which is logged like any other
		// failure.
		try {
			((McpSyncServer) RT.get(mcp_server, const__0)).closeGracefully();
		} catch (Exception e) {
			log.error("Error shutting down the MCP server", e);
		}
		return null;
	}

	public Object invoke(Object mcp_server) {
		return invokeStatic(mcp_server);
	}
}
