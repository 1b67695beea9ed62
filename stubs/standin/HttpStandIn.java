// Stand-in for the app's servers: api.shop.example (accounts), admin.robotstore.example and
// file.robotstore.example (robot firmware), www.downloads.example (app updates). One small HTTPS
// server on port 81 of the address that the hosts file gives those names (stubs/hosts: 127.0.0.1),
// with the key that the build makes in target/standin.p12 (pom.xml), which the tests and the start trust.
// Files it serves sit in a data folder (first argument, default stubs/data).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpStandIn {
    private static HttpServer server;
    public static File dataDir = new File("stubs/data");

    /** Starts the server once per process; later calls only change the data folder. */
    public static synchronized HttpServer start(File data) throws IOException {
        dataDir = data;
        if (server == null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.shop.example"), 81), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = https;
            // each part registers its paths here
            AccountRoutes.register(server);
            ApkRoutes.register(server);
            FirmwareRoutes.register(server);
            server.start();
        }
        return server;
    }

    private static SSLContext tls() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream("target/standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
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
        System.out.println("HTTPS stand-in on " + server.getAddress());
    }
}
