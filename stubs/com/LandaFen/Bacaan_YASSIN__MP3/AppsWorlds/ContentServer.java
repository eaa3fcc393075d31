package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the remote host, not part of the app: a small HTTP file server on localhost that
 * serves a folder (stubs/content) for the remote tracks, the live stream and its status page
 * (7.html), and the expandable playlists. It answers GET and HEAD, and 404 for missing files.
 * Start it with:
 * java stubs/com/LandaFen/Bacaan_YASSIN__MP3/AppsWorlds/ContentServer.java stubs/content 8765
 */
public final class ContentServer {
    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    public static ContentServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(root, exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return new ContentServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean head = "HEAD".equals(method);
        if (!head && !"GET".equals(method)) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        // Only files inside the root are served
        if (!file.isFile()
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, length);
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
    }

    private static String contentType(String name) {
        // "stream" is the live stream's body: a WAV file without an extension
        if (name.endsWith(".wav") || name.equals("stream")) {
            return "audio/wav";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(root, port);
        System.out.println("Serving " + root + " on http://localhost:" + port + "/");
    }
}
