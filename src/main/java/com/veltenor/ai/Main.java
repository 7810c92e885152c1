/*
 * Reads the JSON settings, builds the tool objects and hands them to the Clojure MCP namespace,
 * which returns a server map or nil. Jetty is created only when a server comes back. The namespace
 * then mounts its guarded servlet through a callback, so the routing, the token check and the
 * permission check all end in calls made from here, two of them into PEClient.
 */
package com.veltenor.ai;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veltenor.ai.pe.PEClient;

import jakarta.servlet.Servlet;

import java.io.File;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * The start: serves the tools over MCP, guarded by PE RBAC. The argument is the config file.
 */
@Slf4j
public class Main {
    static final String NS = "galvotor.pe-infra-assistant.mcp";

    public static void main(String[] args) throws Exception {
        Server jetty = start(new ObjectMapper().readValue(new File(args[0]), ServiceConfig.class));
        if (jetty != null) {
            // Blocks the main thread until Jetty stops; with MCP disabled, main simply returns.
            jetty.join();
        }
    }

    /** Starts Jetty with the MCP servlet, or returns null when MCP is disabled. */
    public static Server start(ServiceConfig config) throws Exception {
        AiService aiService = new AiService(config);
        PEClient peClient = aiService.getPeClient();
        // The require must run first, because the vars looked up below only resolve once the
        // namespace has loaded.
        Clojure.var("clojure.core", "require").invoke(Clojure.read(NS));
        IPersistentMap mcpConfig = PersistentHashMap.EMPTY;
        // String keys become keywords so the Clojure side can find them: {"enabled": true, "path":
        // "/x"} turns into {:enabled true, :path "/x"}. A null mcp map throws here.
        for (Map.Entry<String, Object> entry : config.getMcp().entrySet()) {
            mcpConfig = mcpConfig.assoc(Keyword.intern(entry.getKey()), entry.getValue());
        }
        Object mcpServer = Clojure.var(NS, "initialize-mcp-server").invoke(aiService, mcpConfig, config.getBaseRoute());
        if (mcpServer == null) {
            log.info("MCP is disabled in the config, so no MCP server is started");
            return null;
        }
        Server jetty = new Server(config.getPort());
        ServletContextHandler context = new ServletContextHandler();
        jetty.setHandler(context);
        // The null is the server id, so register-mcp-servlet calls the last callback with two
        // arguments, which matches its invoke. A token that RBAC rejects makes getCurrentUser
        // throw, and the wrapper turns that into a 401.
        Clojure.var(NS, "register-mcp-servlet").invoke(mcpServer, config.getBaseRoute(), null,
                new AFn() {
                    public Object invoke(Object token) {
                        return peClient.getCurrentUser(new RequestContext((String) token));
                    }
                },
                new AFn() {
                    public Object invoke(Object subject, Object permission) {
                        return peClient.isPermitted((JsonNode) subject, (String) permission);
                    }
                },
                new AFn() {
                    public Object invoke(Object servlet, Object path) {
                        ServletHolder holder = new ServletHolder((Servlet) servlet);
                        holder.setAsyncSupported(true);
                        context.addServlet(holder, (String) path);
                        return holder;
                    }
                });
        jetty.start();
        // The hook shuts the MCP server down before stopping Jetty; a failed stop is only logged.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Clojure.var(NS, "shutdown-mcp-server").invoke(mcpServer);
            try {
                jetty.stop();
            } catch (Exception e) {
                log.error("Error stopping Jetty", e);
            }
        }));
        log.info("MCP server listening at {}", jetty.getURI().resolve(config.getBaseRoute() + "/mcp"));
        return jetty;
    }
}
