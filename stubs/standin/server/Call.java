/*
 * Stand-in for the app's music platform backend, which can't be had (see MusicPlatformServer).
 * One JSON request as it arrived, the reply being built, and what the checks found.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class Call {
    static final String OK = "000";
    static final String NO_DATA = "007";

    final JsonObject in;
    final JsonObject out = new JsonObject();
    /** The request's Range header, or null. */
    final String range;
    /** The session's user on commands that carry a session. */
    Accounts.User user;
    /** A file command's bytes: lyrics or audio. */
    byte[] body;

    Call(JsonObject in, String range) {
        this.in = in;
        this.range = range;
    }

    String str(String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    int num(String key, int otherwise) {
        try {
            return Integer.parseInt(str(key));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** 1 zh, 2 ug (the client's default), 3 ug-new. */
    int language() {
        int language = num("language", 2);
        return language < 1 || language > 3 ? 2 : language;
    }

    /** Puts the page that beginNo (1-based) and returnCount ask for under key: 007 when it is empty. */
    String page(String key, List<JsonObject> items) {
        int begin = Math.max(1, num("beginNo", 1)) - 1;
        int count = num("returnCount", 0);
        int end = count > 0 ? Math.min(items.size(), begin + count) : items.size();
        JsonArray array = new JsonArray();
        for (int i = begin; i < end; i++) {
            array.add(items.get(i));
        }
        out.add(key, array);
        return array.size() == 0 ? NO_DATA : OK;
    }

    /** A JSON object from key, value pairs (strings, numbers, booleans; nulls are left out). */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v != null) {
                o.addProperty((String) pairs[i], String.valueOf(v));
            }
        }
        return o;
    }
}
