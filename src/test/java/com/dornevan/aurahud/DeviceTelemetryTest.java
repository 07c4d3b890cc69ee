/*
 * Checks the two latency probes against a local HTTP server and a port known to be closed. A
 * successful request or connection must give at least 1 ms, while an HTTP 503 reply or a refused
 * connection must give -1.
 */
package com.dornevan.aurahud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class DeviceTelemetryTest {

    @Test
    public void pingProbesAgainstLoopbackAndClosedPort() throws Exception {
        // Port 0 picks a free port on loopback; the handler answers 503 for "/down" and 200 for
        // any other path, with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/down") ? 503 : 200, -1);
            exchange.close();
        });
        server.start();
        int closed;
        // Binding to port 0 and closing the socket straight away gives a port that nothing is
        // listening on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            int port = server.getAddress().getPort();
            assertTrue(DeviceTelemetry.measureHttpPingMs("http://127.0.0.1:" + port + "/") >= 1);
            // A reply that is not a success counts as a failure, the same as having no server at
            // all.
            assertEquals(-1, DeviceTelemetry.measureHttpPingMs("http://127.0.0.1:" + port + "/down"));
            assertEquals(-1, DeviceTelemetry.measureHttpPingMs("http://127.0.0.1:" + closed + "/"));
            assertTrue(DeviceTelemetry.measureTcpPingMs("127.0.0.1", port) >= 1);
            assertEquals(-1, DeviceTelemetry.measureTcpPingMs("127.0.0.1", closed));
        } finally {
            server.stop(0);
        }
    }
}
