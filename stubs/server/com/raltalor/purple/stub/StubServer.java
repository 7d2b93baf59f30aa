/*
 * Stand-in for the kiosk's servers: one local HTTP server on the port of the setting stub.port (system property or
 * STUB_PORT, default 8089). It serves the kiosk's home page and the files under stubs/server/files.
 */
package com.raltalor.purple.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class StubServer {

    static final Path FILES = Paths.get(System.getProperty("stub.files", "stubs/server/files"));


    private StubServer() {
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("stub.port", System.getenv().getOrDefault("STUB_PORT", "8089")));
    }

    /** Starts the server once per process (Robolectric loads this class once per sandbox); later calls return at once. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("stub.running") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", StubServer::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("stub.running", "true");
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = FILES.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes());
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.toString());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on http://localhost:" + port() + "/");
    }
}
