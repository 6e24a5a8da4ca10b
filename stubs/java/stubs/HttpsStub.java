/*
 * Test HTTPS stand-in for the app's servers (chat.appsite.example, releases.example), which tests
 * cannot reach. It listens on port 443 of the loopback address it is given (the test JVM's hosts
 * file maps the host names there) with the self-signed keystore named by the system properties
 * stubs.keystore and stubs.keystorePassword, and serves the files of a folder: GET /a/b sends
 * <folder>/a/b, or 404 when there is no such file. A test sets, per path, extra response headers
 * (a Content-Length header set this way replaces the real one) and redirects, and can read the
 * request headers each path last received. Nothing else is answered.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStub implements AutoCloseable {
    private final Path root;
    private final HttpsServer server;
    private final Map<String, Map<String, String>> headers = new ConcurrentHashMap<>();
    private final Map<String, Integer> redirects = new ConcurrentHashMap<>();
    private final Map<String, Headers> received = new ConcurrentHashMap<>();

    /** Starts serving root on address:443, e.g. new HttpsStub("127.0.0.2", folder). */
    public HttpsStub(String address, Path root) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        char[] password = System.getProperty("stubs.keystorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds a response header to every answer for path. */
    public void header(String path, String name, String value) {
        headers.computeIfAbsent(path, p -> new LinkedHashMap<>()).put(name, value);
    }

    /** Answers path with status (301, 302, 303, 307 or 308) and Location: location. */
    public void redirect(String path, int status, String location) {
        header(path, "Location", location);
        redirects.put(path, status);
    }

    /** The request headers path last received, or null. */
    public Headers requestHeaders(String path) {
        return received.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received.put(path, exchange.getRequestHeaders());
        Map<String, String> extra = headers.getOrDefault(path, Map.of());
        String length = null;
        int status = redirects.getOrDefault(path, 200);
        for (Map.Entry<String, String> header : extra.entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Length")) {
                length = header.getValue();
            } else {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (status == 200 && (!file.startsWith(root) || !Files.isRegularFile(file))) status = 404;
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        // A Content-Length the test set is sent as a plain header over a chunked body, so the
        // client receives the whole body whatever length it announces.
        if (length != null) exchange.getResponseHeaders().set("Content-Length", length);
        exchange.sendResponseHeaders(200, length != null ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
