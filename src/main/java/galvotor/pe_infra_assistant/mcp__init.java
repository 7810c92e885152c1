/*
 * Creates the Clojure namespace galvotor.pe-infra-assistant.mcp and fills eight of its vars when
 * the class is initialized. The static initializer builds every symbol, var and metadata map
 * through initConstants. It then pushes namespace and class loader bindings, runs load, and pops
 * those bindings. load switches to the namespace, sets its metadata, runs a loading function and a
 * transaction, then gives each var its metadata and a function object. All shared state lives in
 * the public static fields, which initConstants writes and load reads, so initConstants has to run
 * first.
 */
package galvotor.pe_infra_assistant;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Never instantiated here; all work happens in the static initializer, so loading this class is
 * what makes the namespace's vars callable.
 */
public class mcp__init {
	/**
	 * The clojure.core/in-ns var, whose root function switches the current namespace and creates
	 * it if needed.
	 */
	public static Var inNsVar;
	/**
	 * The namespace symbol carries a doc map as metadata, but symbol equality ignores metadata, so
	 * comparisons still go by name alone.
	 */
	public static AFn nsSymbol;
	public static AFn nsMeta;
	/**
	 * Read only in load, to test whether the namespace being loaded is clojure.core itself.
	 */
	public static AFn clojureCoreSymbol;
	/**
	 * Each Var field below pairs with the Meta field after it: initConstants interns the Var, and
	 * load later gives it that metadata map and a root function.
	 */
	public static Var sendJsonErrorVar;
	public static AFn sendJsonErrorMeta;
	public static Var sendUnauthenticatedErrorVar;
	public static AFn sendUnauthenticatedErrorMeta;
	public static Var sendInvalidTokenErrorVar;
	public static AFn sendInvalidTokenErrorMeta;
	public static Var sendForbiddenErrorVar;
	public static AFn sendForbiddenErrorMeta;
	public static Var createAuthenticatingWrapperVar;
	public static AFn createAuthenticatingWrapperMeta;
	public static Var initializeMcpServerVar;
	public static AFn initializeMcpServerMeta;
	public static Var registerMcpServletVar;
	public static AFn registerMcpServletMeta;
	public static Var shutdownMcpServerVar;
	public static AFn shutdownMcpServerMeta;

	static {
		// Has to come before load, which dereferences every static field and would throw
		// NullPointerException on any field still null.
		initConstants();
		// Namespace and class loader bindings are pushed for the duration of load()
		clojure.lang.Compiler.pushNSandLoader(
				RT.classForName("galvotor.pe_infra_assistant.mcp__init").getClassLoader());

		try {
			load();
		} finally {
			// Because this pop sits in finally, it runs even when load throws, so the pushed
			// bindings never stay on the thread that triggered class initialization.
			Var.popThreadBindings();
		}
	}

	/**
	 * For each var, metadata is set before the root is bound, so its doc and arglists are already
	 * in place when its function becomes reachable.
	 */
	public static void load() {
		try {
			((IFn) inNsVar.getRawRoot()).invoke(nsSymbol);
			// in-ns has just run, so Namespace.find returns the namespace switched to above;
			// resetMeta replaces its metadata with the doc map instead of merging into it.
			Namespace.find((Symbol) nsSymbol).resetMeta((IPersistentMap) nsMeta);
			new mcp$loading__6814__auto____33463().invoke();
			// Symbols compare by namespace part and name, and the two names here differ, so for
			// this namespace the transaction branch always runs.
			if (!nsSymbol.equals(clojureCoreSymbol)) {
				// runInTransaction makes any ref changes done by this function commit together,
				// retrying the function on conflict.
				LockingTransaction.runInTransaction(new mcp$fn__33465());
			}

			(sendJsonErrorVar).setMeta((IPersistentMap) sendJsonErrorMeta);
			(sendJsonErrorVar).bindRoot(new mcp$send_json_error());
			(sendUnauthenticatedErrorVar).setMeta((IPersistentMap) sendUnauthenticatedErrorMeta);
			(sendUnauthenticatedErrorVar).bindRoot(new mcp$send_unauthenticated_error());
			(sendInvalidTokenErrorVar).setMeta((IPersistentMap) sendInvalidTokenErrorMeta);
			(sendInvalidTokenErrorVar).bindRoot(new mcp$send_invalid_token_error());
			(sendForbiddenErrorVar).setMeta((IPersistentMap) sendForbiddenErrorMeta);
			(sendForbiddenErrorVar).bindRoot(new mcp$send_forbidden_error());
			(createAuthenticatingWrapperVar).setMeta((IPersistentMap) createAuthenticatingWrapperMeta);
			(createAuthenticatingWrapperVar).bindRoot(new mcp$create_authenticating_wrapper());
			(initializeMcpServerVar).setMeta((IPersistentMap) initializeMcpServerMeta);
			(initializeMcpServerVar).bindRoot(new mcp$initialize_mcp_server());
			(registerMcpServletVar).setMeta((IPersistentMap) registerMcpServletMeta);
			(registerMcpServletVar).bindRoot(new mcp$register_mcp_servlet());
			(shutdownMcpServerVar).setMeta((IPersistentMap) shutdownMcpServerMeta);
			(shutdownMcpServerVar).bindRoot(new mcp$shutdown_mcp_server());
		} catch (Throwable throwable) {
			// sneakyThrow rethrows the original Throwable, checked or not, without wrapping it, so
			// it propagates out of the static initializer as is.
			throw Util.sneakyThrow(throwable);
		}
	}

	/**
	 * Each RT.var call interns the named var in its namespace, creating it unbound if absent, so
	 * every var exists before load binds it.
	 */
	public static void initConstants() {
		// in-ns is looked up in clojure.core, because the target namespace may not exist yet.
		inNsVar = RT.var("clojure.core", "in-ns");
		// The namespace name uses hyphens while the Java package and the :file paths below use
		// underscores; both spellings refer to the same namespace.
		nsSymbol = (AFn) Symbol.intern(null, "galvotor.pe-infra-assistant.mcp").withMeta(
				RT.map(RT.keyword(null, "doc"),
						"MCP (Model Context Protocol) server integration for PE Infrastructure Assistant.\n  Handles MCP server initialization, authentication, and servlet registration."));
		// Holds the same doc string as the symbol's metadata but is a separate map; this one is
		// placed on the namespace object itself.
		nsMeta        = ((AFn) (RT.map(RT.keyword(null, "doc"),
				"MCP (Model Context Protocol) server integration for PE Infrastructure Assistant.\n  Handles MCP server initialization, authentication, and servlet registration.")));
		clojureCoreSymbol = Symbol.intern(null, "clojure.core");
		sendJsonErrorVar = RT.var("galvotor.pe-infra-assistant.mcp", "send-json-error");
		// Every metadata map records :arglists, :doc, :line, :column and :file. Here :arglists is
		// a list holding one vector of three symbols, resp, status and error-body, with a :tag of
		// HttpServletResponse recorded on resp.
		sendJsonErrorMeta           = ((AFn) (RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT
				.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[] {
				(Tuple.create(
						Symbol.intern(null, "resp").withMeta(RT.map(
								RT.keyword(null, "tag"),
								Symbol.intern(null, "HttpServletResponse"))),
						Symbol.intern(null, "status"), Symbol.intern(null, "error-body")))
		}))), RT.keyword(null, "doc"),
				"Sends a JSON error response matching the format used by RBAC Ring middleware.\n\n  Parameters:\n  - resp: The HttpServletResponse\n  - status: HTTP status code\n  - error-body: Map with :kind and :msg keys", RT.keyword(null, "line"),
				Integer.valueOf(11), RT.keyword(null, "column"), Integer.valueOf(1),
				RT.keyword(null, "file"), "galvotor/pe_infra_assistant/mcp.clj")));
		// The four error senders, send-json-error through send-forbidden-error, carry :private
		// true. The four vars from create-authenticating-wrapper onward have no :private key and
		// stay public.
		sendUnauthenticatedErrorVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"send-unauthenticated-error");
		// A single one-parameter arglist: resp, tagged HttpServletResponse.
		sendUnauthenticatedErrorMeta = ((AFn) (RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT
				.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[] {
				(Tuple.create(
						Symbol.intern(null, "resp").withMeta(RT.map(
								RT.keyword(null, "tag"),
								Symbol.intern(null, "HttpServletResponse")))))
		}))), RT.keyword(null, "doc"),
				"Sends a 401 error matching RBAC middleware for missing/no authentication.\n  Uses the exact same format as wrap-block-anonymous-access.", RT.keyword(null, "line"),
				Integer.valueOf(25), RT.keyword(null, "column"), Integer.valueOf(1),
				RT.keyword(null, "file"), "galvotor/pe_infra_assistant/mcp.clj")));
		sendInvalidTokenErrorVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"send-invalid-token-error");
		// Two parameters, resp and an untagged error-msg.
		sendInvalidTokenErrorMeta = ((AFn) (RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT
				.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[] {
				(Tuple.create(
						Symbol.intern(null, "resp").withMeta(RT.map(
								RT.keyword(null, "tag"),
								Symbol.intern(null, "HttpServletResponse"))),
						Symbol.intern(null, "error-msg")))
		}))), RT.keyword(null, "doc"), "Sends a 401 error matching RBAC middleware for invalid tokens.",
				RT.keyword(null, "line"), Integer.valueOf(33), RT.keyword(null, "column"),
				Integer.valueOf(1), RT.keyword(null, "file"),
				"galvotor/pe_infra_assistant/mcp.clj")));
		sendForbiddenErrorVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"send-forbidden-error");
		// Same shape as the unauthenticated sender's metadata: one arglist holding only the tagged
		// resp, differing only in doc and source position.
		sendForbiddenErrorMeta = ((AFn) (RT.map(RT.keyword(null, "private"), Boolean.TRUE, RT
				.keyword(null, "arglists"), (PersistentList.create(Arrays.asList(new Object[] {
				(Tuple.create(
						Symbol.intern(null, "resp").withMeta(RT.map(
								RT.keyword(null, "tag"),
								Symbol.intern(null, "HttpServletResponse")))))
		}))), RT.keyword(null, "doc"),
				"Sends a 403 error matching the format used by routes.clj handlers.",
				RT.keyword(null, "line"), Integer.valueOf(40), RT.keyword(null, "column"),
				Integer.valueOf(1), RT.keyword(null, "file"),
				"galvotor/pe_infra_assistant/mcp.clj")));
		createAuthenticatingWrapperVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"create-authenticating-wrapper");
		// No :private entry, so this var is public. Its single arglist takes mcp-servlet, tagged
		// Servlet, followed by two untagged function arguments.
		createAuthenticatingWrapperMeta = ((AFn) (RT.map(RT.keyword(null, "arglists"),
				(PersistentList.create(Arrays.asList(new Object[] {
						(Tuple.create(
								Symbol.intern(null, "mcp-servlet").withMeta(
										RT.map(RT.keyword(null, "tag"),
												Symbol.intern(null, "Servlet"))),
								Symbol.intern(null, "valid-token->subject-fn"),
								Symbol.intern(null, "is-permitted-fn")))
				}))), RT.keyword(null, "doc"),
				"Creates a servlet wrapper that adds RBAC authentication to MCP requests.\n\n  Parameters:\n  - mcp-servlet: The MCP servlet to wrap\n  - valid-token->subject-fn: Function to validate token and get subject\n  - is-permitted-fn: Function to check if subject has permission\n\n  Returns a servlet that authenticates requests before delegating to the MCP servlet.",
				RT.keyword(null, "line"), Integer.valueOf(47), RT.keyword(null, "column"),
				Integer.valueOf(1), RT.keyword(null, "file"),
				"galvotor/pe_infra_assistant/mcp.clj")));
		initializeMcpServerVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"initialize-mcp-server");
		// One arglist of three untagged parameters: ai-service, mcp-config and base-route.
		initializeMcpServerMeta = ((AFn) (RT.map(RT.keyword(null, "arglists"),
				(PersistentList.create(Arrays.asList(new Object[] {
						(Tuple.create(Symbol.intern(null, "ai-service"),
								Symbol.intern(null, "mcp-config"),
								Symbol.intern(null, "base-route")))
				}))), RT.keyword(null, "doc"),
				"Initializes the MCP server if configured.\n\n  Parameters:\n  - ai-service: The AI service instance\n  - mcp-config: MCP configuration map with :enabled and optional :path\n  - base-route: The base route for the service (e.g., empty string for root)\n\n  Returns the initialized MCP server or nil if not enabled.",
						RT.keyword(null, "line"), Integer.valueOf(101), RT.keyword(null,
						"column"), Integer.valueOf(1), RT.keyword(null, "file"),
						"galvotor/pe_infra_assistant/mcp.clj")));
		registerMcpServletVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"register-mcp-servlet");
		// A six-parameter arglist, the longest in this namespace, ending in
		// add-servlet-handler-fn; none of its parameters carry a tag.
		registerMcpServletMeta = ((AFn) (RT.map(RT.keyword(null, "arglists"),
				(PersistentList.create(Arrays.asList(new Object[] {
						(Tuple.create(Symbol.intern(null, "mcp-server"),
								Symbol.intern(null, "base-route"),
								Symbol.intern(null, "server-id"),
								Symbol.intern(null, "valid-token->subject-fn"),
								Symbol.intern(null, "is-permitted-fn"),
								Symbol.intern(null, "add-servlet-handler-fn")))
				}))), RT.keyword(null, "doc"),
				"Registers the MCP servlet with authentication.\n\n  Parameters:\n  - mcp-server: The initialized MCP server\n  - base-route: The base route for the service\n  - server-id: The server ID to register with (or nil for default)\n  - valid-token->subject-fn: Function to validate token and get subject\n  - is-permitted-fn: Function to check if subject has permission\n  - add-servlet-handler-fn: Function to register servlet with webserver\n\n  The servlet is registered at {base-route}/mcp with authentication wrapper.",
						RT.keyword(null, "line"), Integer.valueOf(124), RT.keyword(null,
						"column"), Integer.valueOf(1), RT.keyword(null, "file"),
						"galvotor/pe_infra_assistant/mcp.clj")));
		shutdownMcpServerVar = RT.var("galvotor.pe-infra-assistant.mcp",
				"shutdown-mcp-server");
		// One arglist with the single parameter mcp-server, and like the three maps before it no
		// :private entry.
		shutdownMcpServerMeta = ((AFn) (RT.map(RT.keyword(null, "arglists"),
				(PersistentList.create(Arrays.asList(new Object[] {
						(Tuple.create(Symbol.intern(null, "mcp-server")))
				}))), RT.keyword(null, "doc"),
				"Safely shuts down the MCP server.\n\n  Parameters:\n  - mcp-server: The MCP server instance to shut down\n\n  Logs any errors that occur during shutdown but doesn't throw.",
				RT.keyword(null, "line"), Integer.valueOf(151), RT.keyword(null,
						"column"), Integer.valueOf(1), RT.keyword(null, "file"),
				"galvotor/pe_infra_assistant/mcp.clj")));
	}
}
