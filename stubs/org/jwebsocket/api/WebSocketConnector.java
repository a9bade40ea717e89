// Stand-in for jWebSocket's WebSocketConnector: one connected page, served by Java-WebSocket.
package org.jwebsocket.api;

import org.java_websocket.WebSocket;

public class WebSocketConnector {

    private final WebSocket socket;
    private final String sessionId;

    public WebSocketConnector(WebSocket socket, String sessionId) {
        this.socket = socket;
        this.sessionId = sessionId;
    }

    public WebSocket getSocket() {
        return socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return sessionId + "@" + socket.getRemoteSocketAddress();
    }
}
