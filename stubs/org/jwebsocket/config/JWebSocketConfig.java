// Stand-in for jWebSocket's JWebSocketConfig: the port the token server listens on.
package org.jwebsocket.config;

public class JWebSocketConfig {

    public static final int DEFAULT_PORT = 8787;
    private static int port = DEFAULT_PORT;

    public static void initForConsoleApp(String[] args) {
        port = DEFAULT_PORT;
    }

    public static int getPort() {
        return port;
    }
}
