// Stand-in for jWebSocket's TokenServer: a WebSocket server, served by Java-WebSocket, that turns
// each text frame from a page into a Token for its listeners and writes packets back to a page.
package org.jwebsocket.server;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.token.Token;

public class TokenServer extends WebSocketServer {

    private static final Logger LOG = Logger.getLogger(TokenServer.class);
    private final List<WebSocketServerTokenListener> listeners = new CopyOnWriteArrayList<WebSocketServerTokenListener>();
    private final CountDownLatch started = new CountDownLatch(1);

    public TokenServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    public void addListener(WebSocketServerTokenListener listener) {
        listeners.add(listener);
    }

    public void sendPacket(WebSocketConnector connector, WebSocketPacket packet) {
        connector.getSocket().send(packet.getString());
    }

    /** Waits until the server listens. */
    public void awaitStart() throws InterruptedException {
        started.await();
    }

    @Override
    public void onStart() {
        LOG.info("Token server ts0 listening on port " + getPort());
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        WebSocketConnector connector = new WebSocketConnector(socket, UUID.randomUUID().toString().replace("-", ""));
        socket.setAttachment(connector);
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processOpened(new WebSocketServerEvent(connector));
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        Token token;
        try {
            // Only JSON frames become tokens in this stub; jWebSocket's token server also reads
            // its CSV and XML formats, so any other frame is dropped here.
            token = new Token(new JSONObject(message));
        } catch (Exception ex) {
            LOG.warn("Frame is not a JSON object, dropped: " + message);
            return;
        }
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processToken(new WebSocketServerTokenEvent((WebSocketConnector) socket.getAttachment()), token);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processClosed(new WebSocketServerEvent((WebSocketConnector) socket.getAttachment()));
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        LOG.error("Token server error: " + ex.getMessage());
        started.countDown();
    }
}
