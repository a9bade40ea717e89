// Stand-in for jWebSocket's JWebSocketConfig: the token server listens on jWebSocket's default port.
package org.jwebsocket.config;

public class JWebSocketConfig {

    public static final int PORT = 8787;

    /** A console app needs no settings beyond the default port. */
    public static void initForConsoleApp(String[] args) {
    }
}
