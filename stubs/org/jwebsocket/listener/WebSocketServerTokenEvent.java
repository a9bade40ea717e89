// Stand-in for jWebSocket's WebSocketServerTokenEvent: a token that came from one page.
package org.jwebsocket.listener;

import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.kit.WebSocketServerEvent;

public class WebSocketServerTokenEvent extends WebSocketServerEvent {

    public WebSocketServerTokenEvent(WebSocketConnector connector) {
        super(connector);
    }
}
