/* Stand-in for the ip-api.com geolocation service (GET /json/<address or host>) on 127.0.0.1:80. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Answers GET /json/<query> from the caller's table of addresses and host names to country codes. */
public final class GeoServer {
    private final Map<String, String> countries = new HashMap<>();
    private HttpServer server;

    public GeoServer(Map<String, String> countries) {
        for (Map.Entry<String, String> e : countries.entrySet()) {
            this.countries.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
    }

    /** Binds port 80 on 127.0.0.1, waiting up to ten seconds while another process holds it. */
    public synchronized void start() throws IOException, InterruptedException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 80);
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                server = HttpServer.create(address, 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"status\":\"fail\",\"message\":\"method not allowed\"}";
        } else if (path == null || !path.startsWith("/json/") || path.length() == "/json/".length()) {
            // ip-api.com answers an empty query with the caller's own location, but here it is a
            // 404 failure.
            status = 404;
            body = "{\"status\":\"fail\",\"message\":\"invalid query\"}";
        } else {
            String query = path.substring("/json/".length()).toLowerCase(Locale.ROOT);
            String code = countries.get(query);
            // Only table entries resolve, and a success carries just status and countryCode, while
            // ip-api.com looks up any address and also returns fields such as query and country.
            body = code == null
                ? "{\"status\":\"fail\",\"message\":\"invalid query\",\"query\":\"" + query.replaceAll("[\"\\\\]", "") + "\"}"
                : "{\"status\":\"success\",\"countryCode\":\"" + code + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
