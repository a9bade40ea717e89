// Stand-in for jWebSocket's WebSocketServerEvent: what happened on one page's connection.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketConnector;

public class WebSocketServerEvent {

    private final WebSocketConnector connector;

    public WebSocketServerEvent(WebSocketConnector connector) {
        this.connector = connector;
    }

    public WebSocketConnector getConnector() {
        return connector;
    }

    public String getSessionId() {
        return connector.getSessionId();
    }

    /**
     * Gives the id, where jWebSocket gives a WebSocketSession object.
     */
    public String getSession() {
        return connector.getSessionId();
    }
}
