/*
 * Serves files from the stubs directory, relative to the working directory, on a fixed local port
 * through one handler for every path. The constructor binds and starts the server, and stop shuts
 * it down at once. Because the port is fixed, only one instance can run at a time, so each test
 * must stop its server before the next test starts one.
 */
package com.lordenia.songs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

/**
 * Serves stubs/ on the playlists' port, as the README's python3 -m http.server does: GET /audio/x.mp3
 * answers stubs/audio/x.mp3, anything missing 404; /slow/audio/x.mp3 answers the same, slowly.
 */
final class StubServer {
    static final int PORT = 8765;
    static final String BASE = "http://localhost:" + PORT;

    private final HttpServer server;

    StubServer() throws IOException {
        // Binding throws IOException if the port is still taken, for example by a server that was
        // never stopped.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Under /slow/ the file comes 16 bytes every 100 ms, so its download can be cancelled.
            boolean slow = path.startsWith("/slow/");
            // substring(5) drops "/slow" but keeps the slash: /slow/audio/x.mp3 maps to
            // stubs/audio/x.mp3.
            File file = new File("stubs", slow ? path.substring(5) : path);
            if (!file.isFile()) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared up front, so the slow path's chunks still form one
                // fixed-length body.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For example, a 4,000-byte file goes out in 250 chunks of 16 bytes, about 25
                    // seconds when slow; otherwise it is a single write.
                    int chunk = slow ? 16 : body.length;
                    for (int i = 0; i < body.length; i += chunk) {
                        out.write(body, i, Math.min(chunk, body.length - i));
                        out.flush();
                        if (slow)
                            LockSupport.parkNanos(100_000_000L);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
