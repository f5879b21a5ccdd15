/*
 * Answers authentification POSTs from a local JDK HttpServer, for tokens given as
 * token:expiry:analyticsId. A POST to /clientapi/v2/auth/app is form-decoded, and its
 * app_metadata, if present, is base64-decoded to collect its gid values; any other request gets a
 * 404. The token then decides the answer: 400 without token or udid, 403 if unknown, 410 if
 * expired, otherwise 200 with a key derived from token and udid, plus warning fields when 30 or
 * fewer days remain. Every answer is appended to log.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the kiosk content server: a small JDK-only HTTP server that answers
 * POST /clientapi/v2/auth/app as the real server does, for the app tokens it is started with.
 *
 * <pre>java stubs/contentserver/ContentServer.java PORT TOKEN:EXPIRY(yyyy-MM-dd):ANALYTICS_ID ...</pre>
 *
 * It prints one line per request: what it got, the subscription gids in app_metadata, and its answer.
 */
public class ContentServer {

    private static final Pattern GID = Pattern.compile("\"gid\"\\s*:\\s*([^,}\\s]+)");

    /** The printed lines, newest last. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final HttpServer server;

    public ContentServer(int port, String... tokenSpecs) throws IOException {
        for (String spec : tokenSpecs) {
            String[] parts = spec.split(":", 3);
            tokens.put(parts[0], parts);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/clientapi/v2/auth/app".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI(), 404, "");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String token = form.getOrDefault("app_token", "");
        String udid = form.getOrDefault("udid", "");
        String got = "POST auth/app " + form;
        String metadata = form.get("app_metadata");
        if (metadata != null) {
            List<String> gids = new ArrayList<>();
            try {
                String json = new String(Base64.getMimeDecoder().decode(metadata), StandardCharsets.UTF_8).trim();
                if (!json.startsWith("{") || !json.endsWith("}")) {
                    throw new IllegalArgumentException("not a JSON object");
                }
                Matcher matcher = GID.matcher(json);
                while (matcher.find()) {
                    gids.add(matcher.group(1));
                }
            } catch (IllegalArgumentException e) {
                answer(exchange, got, 500, "{\"error\":\"app_metadata could not be decoded\"}");
                return;
            }
            got += " gids=" + gids;
        }
        String[] known = tokens.get(token);
        if (token.isEmpty() || udid.isEmpty()) {
            answer(exchange, got, 400, "{\"error\":\"app_token and udid are required\"}");
        } else if (known == null) {
            answer(exchange, got, 403, "{\"error\":\"Unknown app token\"}");
        } else {
            String link = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/renew";
            long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(known[1]));
            if (daysLeft < 0) {
                answer(exchange, got, 410, "{\"expire_date\":\"" + known[1] + "\",\"expired_link\":\"" + link
                        + "\",\"message\":\"The app token has expired\"}");
                return;
            }
            String warning = daysLeft > 30 ? "" : ",\"warning_date\":\"" + known[1] + "\",\"warning_link\":\"" + link
                    + "\",\"message\":\"The app token expires in " + daysLeft + " days\"";
            String key = UUID.nameUUIDFromBytes((token + "/" + udid).getBytes(StandardCharsets.UTF_8)).toString();
            answer(exchange, got, 200, "{\"key\":\"" + key + "\",\"appSettings\":{\"3dz_google_analytics_id\":\""
                    + (known.length > 2 ? known[2] : "") + "\"}" + warning + "}");
        }
    }

    private void answer(HttpExchange exchange, String got, int status, String body) throws IOException {
        String line = (got + " -> " + status + " " + body).replace("\n", "");
        log.add(line);
        System.out.println(line);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("content server stand-in on http://localhost:" + server.getPort());
    }
}
