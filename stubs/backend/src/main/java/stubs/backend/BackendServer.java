// Stand-in for the app's backend (the real server can't be had): a small HTTP server on 127.0.0.1
// that answers the endpoints the app calls, keeping what the app sends per company token.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /v2/index.php/&lt;endpoint&gt; with url-encoded UTF-8 form fields answers the endpoint's JSON array;
 * GET /download/&lt;key&gt; answers bytes handed out by {@link #publish}. Endpoint families register
 * themselves in {@link #start}.
 */
public final class BackendServer {
    public static final String API_PATH = "/v2/index.php/";
    private static final String DOWNLOAD_PATH = "/download/";

    private static final class Registration {
        final boolean needsToken;
        final Endpoint endpoint;

        Registration(boolean needsToken, Endpoint endpoint) {
            this.needsToken = needsToken;
            this.endpoint = endpoint;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Store store = new Store();
    private final Map<String, Registration> endpoints = new ConcurrentHashMap<>();
    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
    }

    /** Binds 127.0.0.1:port (0 = any free port), registers every endpoint family and starts serving. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        AccountEndpoints.register(server);
        BillEndpoints.register(server);
        FormatEndpoints.register(server);
        CustomerProductEndpoints.register(server);
        OrderEndpoints.register(server);
        CatalogueEndpoints.register(server);
        PaymentEndpoints.register(server);
        SettingsEndpoints.register(server);
        SyncEndpoints.register(server);
        SubscriptionEndpoints.register(server);
        OtpEndpoints.register(server);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public Store data() {
        return store;
    }

    /** needsToken: the call answers 1001 unless its "token" field is an open session token. */
    public void register(String name, boolean needsToken, Endpoint endpoint) {
        endpoints.put(name, new Registration(needsToken, endpoint));
    }

    /** Keeps bytes for download and answers their URL (GET, on this server). */
    public String publish(byte[] bytes) {
        String key = store.newToken();
        downloads.put(key, bytes);
        return baseUrl() + DOWNLOAD_PATH.substring(1) + key;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(DOWNLOAD_PATH) && "GET".equals(exchange.getRequestMethod())) {
                byte[] bytes = downloads.get(path.substring(DOWNLOAD_PATH.length()));
                send(exchange, bytes == null ? 404 : 200, "application/octet-stream", bytes == null ? new byte[0] : bytes);
                return;
            }
            Registration reg = path.startsWith(API_PATH) ? endpoints.get(path.substring(API_PATH.length())) : null;
            if (reg == null || !"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            Store.Company company = store.company(params.get("token"));
            JSONArray answer;
            String name = path.substring(API_PATH.length());
            // Errors carry an empty element 1 under the endpoint's name too: some callers read two
            // elements before they look at the code (addinventory).
            if (reg.needsToken && company == null) {
                answer = Responses.error(Responses.AUTH, name, new JSONArray());
            } else {
                try {
                    answer = reg.endpoint.handle(new Request(params, company));
                } catch (Responses.Failure f) {
                    answer = Responses.error(f.code, name, new JSONArray());
                }
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }

    /** Runs the stand-in on its own: port from args[0] (default 8080); prints the base URL; runs until killed. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
        new CountDownLatch(1).await();
    }
}
