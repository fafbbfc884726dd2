/*
 * Stand-in for the bridge feeds on ntfy.sh and for the static bridge JSON files, which these machines lack.
 * Served over https on 127.0.0.1 with the certificate in the build's keystore (target/stubs.p12), whose names the
 * repo's hosts file maps to 127.0.0.1.
 *   POST or PUT /<topic>      publishes the body to the topic
 *   GET /<topic>/raw?poll=1   the topic's messages, one a line, oldest first
 *   PUT /<path>.json          the studio writes a bridge JSON file; GET /<path>.json serves it as last written
 */
package com.alvarel.akademi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BridgeServer {
    private final HttpsServer server;
    private final Map<String, List<String>> topics = new ConcurrentHashMap<>();
    private final Map<String, String> files = new ConcurrentHashMap<>();

    public BridgeServer(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void publish(String topic, String message) {
        topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(message.trim());
    }

    public void writeFile(String path, String body) {
        files.put(path, body);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String[] parts = path.substring(1).split("/");
        if (method.equals("POST") || method.equals("PUT")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith(".json")) writeFile(path, body);
            else if (parts.length == 1 && !parts[0].isEmpty()) publish(parts[0], body);
            else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            AcademyServer.send(exchange, "text/plain", "ok\n");
        } else if (path.endsWith(".json") && files.containsKey(path)) {
            AcademyServer.send(exchange, "application/json", files.get(path));
        } else if (parts.length == 2 && parts[1].equals("raw")) {
            List<String> messages = topics.getOrDefault(parts[0], new ArrayList<>());
            AcademyServer.send(exchange, "text/plain; charset=utf-8", messages.isEmpty() ? "" : String.join("\n", messages) + "\n");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
