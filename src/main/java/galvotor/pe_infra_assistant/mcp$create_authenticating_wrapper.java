package galvotor.pe_infra_assistant;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;

import jakarta.servlet.GenericServlet;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

/**
 * (create-authenticating-wrapper mcp-servlet valid-token->subject-fn is-permitted-fn): a servlet
 * that reads the RBAC token from X-Authentication, checks it and the permission, and only then
 * hands the request to the MCP servlet.
 */
public final class mcp$create_authenticating_wrapper extends AFunction {
	/** The RBAC permission, in object_type:action:instance form, that a user needs to use MCP. */
	public static final Object const__0 = "infra_assistant:use:*";

	public static Object invokeStatic(Object mcp_servlet, Object valid_token__GT_subject_fn, Object is_permitted_fn) {
		final Servlet servlet = (Servlet) mcp_servlet;
		return new GenericServlet() {
			public void init(ServletConfig config) throws ServletException {
				super.init(config);
				servlet.init(config);
			}

			public void destroy() {
				servlet.destroy();
			}

			public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
				Object token = ((HttpServletRequest) req).getHeader("X-Authentication");
				if (token == null) {
					mcp$send_unauthenticated_error.invokeStatic(resp);
					return;
				}
				Object subject;
				try {
					subject = ((IFn) valid_token__GT_subject_fn).invoke(token);
				} catch (Exception e) {
					mcp$send_invalid_token_error.invokeStatic(resp, e.getMessage());
					return;
				}
				if (!RT.booleanCast(((IFn) is_permitted_fn).invoke(subject, const__0))) {
					mcp$send_forbidden_error.invokeStatic(resp);
					return;
				}
				servlet.service(req, resp);
			}
		};
	}

	public Object invoke(Object mcp_servlet, Object valid_token__GT_subject_fn, Object is_permitted_fn) {
		return invokeStatic(mcp_servlet, valid_token__GT_subject_fn, is_permitted_fn);
	}
}
