/*
 * Prepares the MCP servlet for mounting: takes it from the :servlet entry of
 * initialize-mcp-server's map, wraps it so the token and permission checks run before any MCP
 * request, and leaves the mounting itself to the supplied callback.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (register-mcp-servlet mcp-server base-route server-id valid-token->subject-fn is-permitted-fn
 * add-servlet-handler-fn): registers the authenticating wrapper of the MCP servlet at
 * {base-route}/mcp, with {:server-id server-id} when server-id is given.
 */
public final class mcp$register_mcp_servlet extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "servlet");
	public static final Var const__1 = RT.var("clojure.core", "str");
	public static final Keyword const__2 = RT.keyword(null, "server-id");

	public static Object invokeStatic(Object mcp_server, Object base_route, Object server_id,
			Object valid_token__GT_subject_fn, Object is_permitted_fn, Object add_servlet_handler_fn) {
		Object wrapper = mcp$create_authenticating_wrapper.invokeStatic(RT.get(mcp_server, const__0),
				valid_token__GT_subject_fn, is_permitted_fn);
		// The mount path is fixed to base-route plus "/mcp", for example "/api/mcp".
		Object path = ((IFn) const__1.getRawRoot()).invoke(base_route, "/mcp");
		// A nil or false server-id picks the two-argument call, as Main's callback expects; any
		// other value adds a {:server-id id} options map.
		if (server_id != null && server_id != Boolean.FALSE) {
			return ((IFn) add_servlet_handler_fn).invoke(wrapper, path, RT.mapUniqueKeys(const__2, server_id));
		}
		return ((IFn) add_servlet_handler_fn).invoke(wrapper, path);
	}

	public Object invoke(Object mcp_server, Object base_route, Object server_id,
			Object valid_token__GT_subject_fn, Object is_permitted_fn, Object add_servlet_handler_fn) {
		return invokeStatic(mcp_server, base_route, server_id, valid_token__GT_subject_fn, is_permitted_fn,
				add_servlet_handler_fn);
	}
}
