// Stand-in for jWebSocket's Token: the JSON object of one text frame.
package org.jwebsocket.token;

import java.util.Map;

import org.json.JSONObject;

public class Token {

    private final JSONObject json;

    public Token(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return getString("type");
    }

    /** The value under key as text, or null when the token has no such key. */
    public String getString(String key) {
        return json.has(key) ? String.valueOf(json.get(key)) : null;
    }

    public Map getMap() {
        return json.toMap();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
