// Stand-in for the app's servers: api.shop.example (accounts), admin.robotstore.example and
// file.robotstore.example (robot firmware), www.downloads.example (app updates). One small HTTP
// server on port 81 of the address that the hosts file gives those names (stubs/hosts: 127.0.0.1).
// Files it serves sit in a data folder (first argument, default stubs/data).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class HttpStandIn {
    private static HttpServer server;
    public static File dataDir = new File("stubs/data");

    /** Starts the server once per process; later calls only change the data folder. */
    public static synchronized HttpServer start(File data) throws IOException {
        dataDir = data;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.shop.example"), 81), 0);
            // each part registers its paths here
            AccountRoutes.register(server);
            ApkRoutes.register(server);
            FirmwareRoutes.register(server);
            server.start();
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("HTTP stand-in on " + server.getAddress());
    }
}
