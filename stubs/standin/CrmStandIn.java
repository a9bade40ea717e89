// Stand-in for the CRM: an HTTP server on 127.0.0.1:<port> that takes TorriDex's call-log POSTs and
// prints each, and a console for the agent's page that sends each line typed on standard input to
// ws://127.0.0.1:8787/ as a token and prints each packet that comes back.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import com.sun.net.httpserver.HttpServer;

/**
 * Prints every HTTP request on the loopback port, whatever its method, path or body, with only its
 * URL query pairs decoded into a map, and answers 200 OK. Each line typed is sent as one WebSocket
 * text frame; if the link has dropped, it reconnects once first, and the line is lost when that
 * fails.
 */
public class CrmStandIn {

    public static void main(String[] args) throws Exception {
        serve(Integer.parseInt(args[0]));
        WebSocketClient page = new WebSocketClient(new URI("ws://127.0.0.1:8787/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                System.out.println("CRM page connected to ws://127.0.0.1:8787/");
            }

            @Override
            public void onMessage(String message) {
                System.out.println("CRM page < " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                System.out.println("CRM page disconnected");
            }

            @Override
            public void onError(Exception ex) {
                System.out.println("CRM page error: " + ex.getMessage());
            }
        };
        page.connectBlocking();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (!page.isOpen()) {
                page.reconnectBlocking();
            }
            if (page.isOpen()) {
                page.send(line);
            }
        }
        page.closeBlocking();
        System.exit(0);
    }

    /** Takes call-log POSTs on the port, prints each call log and answers 200. */
    public static void serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> log = new LinkedHashMap<String, String>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    log.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            System.out.println("CRM call log " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + log);
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        System.out.println("CRM stand-in taking call logs on http://127.0.0.1:" + port + "/");
    }
}
