/*
 * Stand-in for the demo feed server and the CDN, which cannot be had here: serves the files of
 * the given folders over HTTP on this machine, with the JDK's own HTTP server. A name is looked
 * up in each folder in turn; a missing file gets 404.
 *
 *   java stubs/server/FeedServer.java 8089 stubs/feed [more folders]
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    private final HttpServer server;

    public FeedServer(int port, final File... folders) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File found = null;
            for (File folder : folders) {
                File file = new File(folder, name);
                if (found == null && file.isFile()) {
                    found = file;
                }
            }
            if (found == null) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, found.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(found.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File[] folders = new File[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            folders[i - 1] = new File(args[i]);
        }
        new FeedServer(Integer.parseInt(args[0]), folders);
        System.out.println("Serving " + String.join(", ", java.util.Arrays.copyOfRange(args, 1, args.length))
                + " on http://127.0.0.1:" + args[0] + "/");
    }
}
