// Stand-in of the BizTalk order receiver: an HTTP server on 127.0.0.1 that checks basic authentication and answers an id.
package org.cyberix.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A POST whose Authorization header is Basic of the user and password given is received: its body is kept and the
 * answer is 200 with the id given to it; any other request is answered 401.
 */
public class BiztalkServer implements AutoCloseable {

    private final String expectedAuthorization;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts the server on a free port of 127.0.0.1 for one user and password. */
    public BiztalkServer(String username, String password) throws IOException {
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    /** The URL orders are posted to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
    }

    /** The bodies received, in order. */
    public List<String> getReceived() {
        return received;
    }

    private void receive(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod()) || !expectedAuthorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "Unauthorized");
            return;
        }
        received.add(body);
        answer(ex, 200, UUID.randomUUID().toString());
    }

    private static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
