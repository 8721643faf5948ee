// Stand-in servers for everything the app reaches over the network (none of it can be had here):
// one listener on 127.0.0.1:443 (HTTPS, the self-signed certificate that the build makes with
// keytool) and :80 (HTTP), dispatching by the Host header to the VK stand-in (VkServer) and the
// stand-ins for the app's own servers, Amazon Polly and the time servers (AppServers). The JVM
// reaches them through -Djdk.net.hosts.file=stubs/hosts; started by the tests and by the start.
package com.melvevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every imitated host from one HTTPS and one HTTP listener on the loopback address, handing
 * VK's hosts to VkServer and all others to AppServers by the Host header. A host that neither
 * imitates gets a 404 instead of reaching a real service, unless one of AppServers'
 * host-independent paths matches it.
 */
public final class StandIns {
    /** One served site: answers the requests for its hosts. */
    interface Site {
        void handle(Request request) throws Exception;
    }

    private static HttpServer http;
    private static HttpsServer https;
    private static volatile VkServer vk;
    private static volatile AppServers app;

    /** Starts the listeners once; every call seeds the servers afresh from stubs/data. */
    public static synchronized void start() throws Exception {
        vk = new VkServer(Files.read("stubs/data/vk.json"));
        app = new AppServers(Files.read("stubs/data/app.json"));
        if (https != null) return;
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandIns::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        https = null;
        http = null;
    }

    public static VkServer vk() {
        return vk;
    }

    public static AppServers app() {
        return app;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        try {
            Site site = request.host.endsWith("vk.com") || request.host.endsWith("userapi.com") || request.host.equals("vk.me")
                    ? vk : app;
            site.handle(request);
        } catch (Exception e) {
            System.err.println("[stubs] " + request.host + request.path + ": " + e);
            e.printStackTrace();
            request.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** A request: its host, path, parameters (query and form), body; and the answer. */
    static final class Request {
        final HttpExchange exchange;
        final String host, method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = (hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "")).toLowerCase(Locale.ROOT);
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(out);
            body = out.toByteArray();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(body, StandardCharsets.UTF_8));
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The bytes of the multipart part with this name, or null. */
        byte[] part(String name) {
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary=")) return null;
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String d = new String(delimiter, StandardCharsets.ISO_8859_1);
            for (int start = all.indexOf(d); start >= 0; start = all.indexOf(d, start + d.length())) {
                int headersEnd = all.indexOf("\r\n\r\n", start);
                int next = all.indexOf("\r\n" + d, headersEnd);
                if (headersEnd < 0 || next < 0) return null;
                if (all.substring(start, headersEnd).contains("name=\"" + name + "\""))
                    return all.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            return null;
        }

        void send(int code, String contentType, byte[] data) {
            try {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } catch (IOException e) {
                System.err.println("[stubs] answer lost: " + e);
            }
        }

        void json(Object value) {
            send(200, "application/json; charset=utf-8", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }
    }
}
