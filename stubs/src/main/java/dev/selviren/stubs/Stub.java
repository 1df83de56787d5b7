/*
 * start must run before url or stop, because both read the server that start sets; port 0 gets a
 * free port, which url() then reports. handle records each request before calling serve, and a
 * RuntimeException thrown by serve becomes a 500 that carries the exception's text.
 */
package dev.selviren.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the stand-ins in stubs/: a small in-memory HTTP server (JDK HttpServer) on 127.0.0.1
 * that keeps each request it gets and prints each change it makes. Not the real services.
 */
public abstract class Stub implements HttpHandler {
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * "METHOD /path" of each request, in order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public Stub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        System.out.println("[" + getClass().getSimpleName() + "] listening at " + url());
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(request);
        try {
            serve(exchange, request, exchange.getRequestBody().readAllBytes());
        } catch (RuntimeException e) {
            respond(exchange, 500, e.toString());
        }
    }

    protected abstract void serve(HttpExchange exchange, String request, byte[] body) throws IOException;

    protected void change(String format, Object... args) {
        System.out.println("[" + getClass().getSimpleName() + "] " + String.format(format, args));
    }

    /**
     * The groups of the request when it matches the pattern, else null.
     */
    protected static String[] match(String request, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(request);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i);
        }
        return groups;
    }

    /**
     * Sends a String as text, null as no content, anything else as JSON.
     */
    protected static void respond(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", body instanceof String ? "text/plain; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    protected static JsonNode load(String resource) throws IOException {
        try (InputStream in = Stub.class.getResourceAsStream("/" + resource)) {
            return MAPPER.readTree(in);
        }
    }
}
