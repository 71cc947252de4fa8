/*
 * Answers every HTTP request on an ephemeral loopback port with the current status and answer,
 * keeping the method, headers and body of the latest request and a count of requests. The handler
 * runs on the server's own thread while tests read these fields from the test thread. idleUntil
 * connects the two by running the Robolectric main looper, where callbacks are delivered, until a
 * condition holds.
 */
package ro.talnotix.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The app's server, stood in by a JDK HttpServer on 127.0.0.1: it keeps the last request and
 * answers every request with the status and body set on it.
 */
class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * These fields are volatile because the handler writes them on the server thread and tests
     * read them on the test thread.
     */
    volatile int status = 200;
    volatile String answer = "{}";
    volatile String method;
    volatile Headers headers;
    volatile byte[] body;
    volatile int requests;

    LoopbackServer() throws IOException {
        // Port 0 asks for any free port, and url() reads back the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            requests++;
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body, so an empty answer such as a 204
            // goes out with no body at all.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper, where the callbacks arrive, until done holds; ten seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no callback in time");
            // Runs any callbacks posted to the main looper. The short sleep lets the request
            // thread make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
