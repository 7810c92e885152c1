/*
 * Sends a 403 JSON error whose kind names RBAC's permission-denied case; the wrapper calls it when
 * is-permitted-fn answers false or nil.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * (send-forbidden-error resp): 403 for a user without the permission.
 */
public final class mcp$send_forbidden_error extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "kind");
	public static final Keyword const__1 = RT.keyword(null, "msg");

	public static Object invokeStatic(Object resp) {
		// 403L is a long, as Clojure numbers are; send-json-error narrows it to an int.
		return mcp$send_json_error.invokeStatic(resp, 403L, RT.mapUniqueKeys(const__0, "puppetlabs.rbac/permission-denied", const__1, "Permission denied"));
	}

	public Object invoke(Object resp) {
		return invokeStatic(resp);
	}
}
