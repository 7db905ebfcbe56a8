package com.mivorio.dev331365.app1001184;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast host that the pages' data names (http://localhost:8765/...): a small
 * HTTP server that serves the files it holds, the feeds under stubs/www (feeds/podcast.xml) and
 * the audio under src/main/assets (audio/*.ogg), paths relative to the project folder, and a
 * live stream with its status page (LiveStream: /live, /7.html).
 * Tests and the start run it in-process; `main` runs it alone. Add a handler in start() with
 * server.createContext(path, handler).
 */
public final class PodcastHost {

    public static final int PORT = 8765;
    private static final String[] ROOTS = {"stubs/www", "src/main/assets"};

    private static HttpServer server;

    private PodcastHost() {
    }

    /**
     * Starts the server once; later calls return the running one. While another process holds
     * the port (a parallel test run), it tries again for up to a minute.
     */
    public static synchronized HttpServer start() throws IOException {
        if (server == null) {
            server = bind(60);
            server.createContext("/", new FileHandler());
            LiveStream live = new LiveStream(new File("src/main/assets/audio/tone_a4.ogg"));
            server.createContext("/live", live.stream());
            server.createContext("/7.html", live.statusPage());
            server.start();
        }
        return server;
    }

    private static HttpServer bind(int retries) throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            if (retries == 0) {
                throw e;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                throw e;
            }
            return bind(retries - 1);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Podcast host on http://localhost:" + PORT + "/");
    }

    /** Serves a file of the first root that holds the request's path, else 404. */
    static final class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            File file = null;
            for (String root : ROOTS) {
                File candidate = new File(root, path);
                if (!path.contains("..") && candidate.isFile()) {
                    file = candidate;
                    break;
                }
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = path.endsWith(".xml") ? "application/rss+xml"
                    : path.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, file.length());
            OutputStream body = exchange.getResponseBody();
            try {
                Files.copy(file.toPath(), body);
            } finally {
                body.close();
            }
        }
    }
}
