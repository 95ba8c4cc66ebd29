package net.misaren.Dev.mhdjazmatiATgmail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stub.server.WebApiServer;

/**
 * Test helper: starts the stand-in web API once per JVM on 127.0.0.1, on a copy of its seed data,
 * points the app's server setting at it, and runs the main looper while the app's background
 * calls finish.
 */
public final class StandIn {

    private StandIn() {
    }

    /** The server's address; the setting must be made before the app's WebServiceHandler loads. */
    public static synchronized String start() throws Exception {
        if (System.getProperty("misaren.server") == null) {
            Path data = Files.createTempDirectory("stand-in-data");
            Path seed = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(seed)) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = data.resolve(seed.relativize(from).toString());
                    if (Files.isDirectory(from)) Files.createDirectories(to);
                    else Files.copy(from, to);
                }
            }
            WebApiServer server = WebApiServer.start(0, data);
            System.setProperty("misaren.server.data", data.toString());
            System.setProperty("misaren.server", "http://127.0.0.1:" + server.port());
        }
        return System.getProperty("misaren.server");
    }

    /** The copy of the seed data the running server reads. */
    public static Path data() {
        return Paths.get(System.getProperty("misaren.server.data"));
    }

    /** The address of a server that answers every request with this status and body, as a
     *  failing service or gateway does. */
    public static String failing(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
