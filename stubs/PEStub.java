// Stand-in for a Puppet Enterprise installation, the Puppet Forge and an OpenAI-compatible
// language model, so that the program can be tried and tested without them. It is not PE: it
// answers each request path with a JSON file under DATA_DIR (path + ".json"), and does no reasoning.
//   java stubs/PEStub.java PORT DATA_DIR
// - PE paths need an X-Authentication token listed in DATA_DIR/tokens.properties (token=user id);
//   any other token gets 401. /rbac-api/v1/users/current answers the token's user.
// - POST /rbac-api/v1/permitted checks DATA_DIR/permissions.properties (user id=permission,...).
// - /pdb/query/v4?query=PQL answers with pdb/query/v4/ENTITY.json, ENTITY being what the PQL
//   names (nodes, facts, ...); a query it cannot read gets 400 with an error text.
// - /license-api/v1/entitlements always answers that nothing is entitled.
// - /v3/modules/NAME is the Forge; POST /v1/chat/completions answers with the last user message.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PEStub {
    static final Pattern PQL_ENTITY = Pattern.compile("^\\s*([a-z_]+)\\s*[\\[{]");
    static final Pattern LAST_USER_MESSAGE = Pattern.compile(
            "(?s).*\"role\"\\s*:\\s*\"user\"\\s*,\\s*\"content\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    static Path data;
    static Properties tokens;
    static Properties permissions;

    public static void main(String[] args) throws IOException {
        data = Path.of(args[1]);
        tokens = load("tokens.properties");
        permissions = load("permissions.properties");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("PE stand-in listening on port " + args[0]);
    }

    static Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(data.resolve(name))) {
            properties.load(reader);
        }
        return properties;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/v1/chat/completions")) {
            Matcher message = LAST_USER_MESSAGE.matcher(body);
            String content = message.find() ? message.group(1) : "\"\"";
            respond(exchange, 200, "{\"id\":\"stub\",\"object\":\"chat.completion\",\"created\":0,\"model\":\"stub\","
                    + "\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":" + content + "},"
                    + "\"finish_reason\":\"stop\"}]}");
        } else if (path.startsWith("/v3/")) {
            file(exchange, path);
        } else if (path.equals("/license-api/v1/entitlements")) {
            respond(exchange, 200, "{\"entitlements\":[]}");
        } else if (path.equals("/rbac-api/v1/permitted")) {
            String granted = permissions.getProperty(field(body, "token"), "");
            String asked = field(body, "object_type") + ":" + field(body, "action") + ":" + field(body, "instance");
            respond(exchange, 200, "[" + Arrays.asList(granted.split(",")).contains(asked) + "]");
        } else {
            String userId = tokens.getProperty(String.valueOf(exchange.getRequestHeaders().getFirst("X-Authentication")));
            if (userId == null) {
                respond(exchange, 401, "{\"kind\":\"puppetlabs.rbac/token-revoked\",\"msg\":\"The provided token is invalid or revoked.\"}");
            } else if (path.equals("/rbac-api/v1/users/current")) {
                file(exchange, "/rbac-api/v1/users/" + userId);
            } else if (path.equals("/pdb/query/v4")) {
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^query=", ""), StandardCharsets.UTF_8);
                Matcher entity = PQL_ENTITY.matcher(query);
                if (entity.find() && Files.exists(data.resolve("pdb/query/v4/" + entity.group(1) + ".json"))) {
                    file(exchange, "/pdb/query/v4/" + entity.group(1));
                } else {
                    respond(exchange, 400, "PQL parse error at line 1, column 1: cannot read the query '" + query + "'");
                }
            } else {
                file(exchange, path);
            }
        }
    }

    static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : "";
    }

    static void file(HttpExchange exchange, String path) throws IOException {
        Path file = data.resolve(path.substring(1) + ".json");
        if (Files.isRegularFile(file)) {
            respond(exchange, 200, Files.readString(file));
        } else {
            respond(exchange, 404, "{\"kind\":\"not-found\",\"msg\":\"Nothing at " + path + "\"}");
        }
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("PQL") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
