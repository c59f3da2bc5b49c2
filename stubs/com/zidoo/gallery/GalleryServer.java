// Stand-in for the vendor's gallery server (http://api.vendor.example/), which can't be had. It listens on
// 127.0.0.1 only; Java's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends the
// dream's requests to it. /api.php lists every file in FOLDER at push PUSH; the files are served too.
// Run: java stubs/com/zidoo/gallery/GalleryServer.java PORT FOLDER PUSH
package com.zidoo.gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GalleryServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    }

    public static HttpServer start(int port, File folder, String push) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api.php")) {
                String[] names = folder.list();
                Arrays.sort(names);
                StringBuilder data = new StringBuilder();
                for (String name : names) {
                    data.append(data.length() == 0 ? "" : ",").append("{\"image\":\"http://api.vendor.example/")
                            .append(name).append("\",\"filename\":\"").append(name).append("\"}");
                }
                reply(exchange, 200, ("{\"push\":\"" + push + "\",\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, new File(path).getName());
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
