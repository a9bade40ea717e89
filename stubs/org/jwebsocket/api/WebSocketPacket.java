// Stand-in for jWebSocket's WebSocketPacket: the text of one frame.
package org.jwebsocket.api;

public interface WebSocketPacket {

    String getString();
}
