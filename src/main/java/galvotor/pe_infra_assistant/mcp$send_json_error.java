/*
 * Writes an error as a small JSON object: it sets the status and a UTF-8 JSON content type, then
 * writes a map with the string keys kind and msg, copied from the keyword-keyed error body.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * (send-json-error resp status error-body): writes {"kind":…,"msg":…} with the status.
 */
public final class mcp$send_json_error extends AFunction {
	public static final Keyword const__0 = RT.keyword(null, "kind");
	public static final Keyword const__1 = RT.keyword(null, "msg");
	static final ObjectMapper mapper = new ObjectMapper();

	public static Object invokeStatic(Object resp, Object status, Object error_body) {
		HttpServletResponse response = (HttpServletResponse) resp;
		response.setStatus(RT.intCast(status));
		// This must be set before getWriter, because the writer's charset is fixed once the writer
		// has been obtained.
		response.setContentType("application/json;charset=utf-8");
		try {
			// The keys are strings, not keywords, so Jackson writes "kind" and "msg" as plain
			// field names; a missing entry is written as null.
			response.getWriter().write(mapper.writeValueAsString(
					RT.mapUniqueKeys("kind", RT.get(error_body, const__0), "msg", RT.get(error_body, const__1))));
		} catch (IOException e) {
			// sneakyThrow rethrows the checked IOException without declaring it.
			throw Util.sneakyThrow(e);
		}
		return null;
	}

	public Object invoke(Object resp, Object status, Object error_body) {
		return invokeStatic(resp, status, error_body);
	}
}
