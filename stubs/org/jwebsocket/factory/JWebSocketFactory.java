// Stand-in for jWebSocket's JWebSocketFactory: starts the one token server "ts0".
package org.jwebsocket.factory;

import org.jwebsocket.config.JWebSocketConfig;
import org.jwebsocket.server.TokenServer;

public class JWebSocketFactory {

    private static TokenServer server;

    public static void printCopyrightToConsole() {
        System.out.println("jWebSocket stand-in (Java-WebSocket), token server ts0");
    }

    public static void start() throws InterruptedException {
        server = new TokenServer(JWebSocketConfig.PORT);
        server.start();
        server.awaitStart();
    }

    public static Object getServer(String id) {
        // Only ts0 is known here; jWebSocket looks up every configured server.
        return "ts0".equals(id) ? server : null;
    }
}
