// Stand-in for jWebSocket's RawPacket: a packet holding the text it was made with.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketPacket;

public class RawPacket implements WebSocketPacket {

    private final String text;

    public RawPacket(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
