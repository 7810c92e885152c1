/*
 * Sends a 401 JSON error with RBAC's token-invalid kind. The message is whatever the exception
 * from the failed token lookup said, which may be null.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * (send-invalid-token-error resp error-msg): 401 for a token that RBAC does not accept.
 */
public final class mcp$send_invalid_token_error extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "kind");
	public static final Keyword const__1 = RT.keyword(null, "msg");

	public static Object invokeStatic(Object resp, Object error_msg) {
		// A null message is written as JSON null.
		return mcp$send_json_error.invokeStatic(resp, 401L, RT.mapUniqueKeys(const__0, "puppetlabs.rbac/token-invalid", const__1, error_msg));
	}

	public Object invoke(Object resp, Object error_msg) {
		return invokeStatic(resp, error_msg);
	}
}
