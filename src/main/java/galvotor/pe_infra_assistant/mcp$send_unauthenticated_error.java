/*
 * Answers a request that carried no token with HTTP 401. It passes resp, the status and a
 * two-entry map of kind and msg to mcp$send_json_error, which writes the error.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * (send-unauthenticated-error resp): 401 for a request with no token.
 */
public final class mcp$send_unauthenticated_error extends AFunction {
	/**
	 * Keywords are interned once here and reused on every call.
	 */
	public static final Keyword const__0 = RT.keyword(null, "kind");
	public static final Keyword const__1 = RT.keyword(null, "msg");

	public static Object invokeStatic(Object resp) {
		return mcp$send_json_error.invokeStatic(resp, 401L, RT.mapUniqueKeys(const__0, "puppetlabs.rbac/user-unauthenticated", const__1, "Route requires authentication"));
	}

	public Object invoke(Object resp) {
		return invokeStatic(resp);
	}
}
