/*
 * Stand-in for the Aura HUD card-key (licence) server, which cannot be had here. It speaks the two
 * endpoints that AuthClient calls, POST /api/verify and POST /api/heartbeat, on 127.0.0.1, reads
 * each JSON request body and always refuses: {"ok":false,"message":...}, whatever the key.
 * Start: java stubs/authserver/LicenceServerStub.java 8787
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStub {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/verify", exchange -> refuse(exchange, "卡密无效或未授权"));
        server.createContext("/api/heartbeat", exchange -> refuse(exchange, "授权已被服务器撤销"));
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI().getPath() + " " + body);
        }
        byte[] out = ("{\"ok\":false,\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("licence-server stand-in on http://127.0.0.1:" + port + " (always refuses)");
    }
}
