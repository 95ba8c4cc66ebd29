// Stand-in for the app's web API: the MobileWebApi, QAAWebAPI/api and Authentication services that
// network.WebServiceHandler names, served on 127.0.0.1 by the JDK's HTTP server from an in-memory
// store (Store) loaded from the seed files in stubs/server/data. Paths match without regard to
// case. Run it with
//   java -cp <classes>:<org.json jar> stub.server.WebApiServer [port]
// (port also from -Dmisaren.server.port, default 8080; seed data directory from
// -Dmisaren.server.data, default stubs/server/data), or start it in a test: WebApiServer.start(0).
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebApiServer {

    private static final String JSON = "application/json; charset=utf-8";

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;

    private WebApiServer(int port, Path data) throws Exception {
        store = new Store(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with the seed data of
     *  -Dmisaren.server.data, default stubs/server/data under the working directory. */
    public static WebApiServer start(int port) throws Exception {
        return start(port, Paths.get(System.getProperty("misaren.server.data", "stubs/server/data")));
    }

    public static WebApiServer start(int port, Path data) throws Exception {
        WebApiServer server = new WebApiServer(port, data);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        WebApiServer server = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("misaren.server.port", "8080")));
        System.out.println("Stand-in web API listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON;
        byte[] out;
        try {
            // The request target as sent: a path starting with "//" must not be read as a host.
            String target = ex.getRequestURI().toString();
            int mark = target.indexOf('?');
            String path = URLDecoder.decode((mark < 0 ? target : target.substring(0, mark)).replace("+", "%2B"), StandardCharsets.UTF_8)
                    .replaceAll("/{2,}", "/").toLowerCase(Locale.ROOT);
            if (path.startsWith(Store.PHOTOS.toLowerCase(Locale.ROOT))) {
                out = found(store.photo(path));
                type = out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
            } else if (path.startsWith("/qaawebapi/files/")) { // attachments
                out = found(store.file(path.substring("/qaawebapi/files/".length())));
                type = path.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONObject body;
                try {
                    body = new JSONObject(text.isEmpty() ? "{}" : text);
                } catch (Exception e) {
                    throw new Store.ApiError(400, "The request body is not a JSON object.");
                }
                Object result = store.call(ex.getRequestMethod(), path, query(mark < 0 ? "" : target.substring(mark + 1)), body);
                out = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Store.ApiError e) {
            status = e.status;
            out = message(e.getMessage());
        } catch (Exception e) { // never a crash: any other failure is a 500 with its message
            e.printStackTrace();
            status = 500;
            out = message(e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? type : JSON);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] found(byte[] b) {
        if (b == null) throw new Store.ApiError(404, "The file was not found.");
        return b;
    }

    private static byte[] message(String text) {
        return ("{\"message\":" + JSONObject.quote(text) + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** Query values by lower-case key (the app's keys carry their own "?"/"&"); empty values and
     *  the text "null" (what the app sends for a missing value) count as absent. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim();
            if (!value.isEmpty() && !value.equals("null")) q.put(key.toLowerCase(Locale.ROOT), value);
        }
        return q;
    }
}
