/*
 * start binds a loopback port that the system picks, and pollingUrl reports it; markPaid must come
 * before the poll that should see "1", lastQuery keeps the latest raw query, and stop shuts the
 * server down with no delay.
 */
package com.cm.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment server's polling endpoint: an HTTP server on 127.0.0.1 that answers
 * "0" (unpaid) for every order, and "1" for a tradeSeq that the caller marked paid.
 */
public final class PaymentServer {
    public static final String POLLING_PATH = "/CMPayment/api/polling.ashx";

    private final HttpServer server;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private volatile String lastQuery;

    private PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(POLLING_PATH, this::poll);
        server.start();
    }

    public static PaymentServer start() throws IOException {
        return new PaymentServer();
    }

    /** The base that WebActivity's "pollingUrl" extra takes; the query follows the "?". */
    public String pollingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + POLLING_PATH + "?";
    }

    public void markPaid(String tradeSeq) {
        paid.add(tradeSeq);
    }

    public String lastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private void poll(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        lastQuery = query;
        String tradeSeq = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("tradeSeq=")) {
                tradeSeq = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
            }
        }
        byte[] body = (tradeSeq != null && paid.contains(tradeSeq) ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
