package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's BI/RUM log endpoint (also used by push open/delivered reports):
 * POST ?tag=&timestamp=&num=&signature= with one JSON event as the body. The signature must be
 * md5(tag + timestamp + key) with the key registered for the tag, and the body's ts (when given)
 * must equal the timestamp; otherwise the event is refused. Accepted events are kept in memory.
 */
public class LogEndpoint implements HttpHandler {

    /** The apps registered at the log server: tag -> signing key. */
    private static final Map<String, String> KEYS = new HashMap<>();
    /** Accepted events: each body with its tag added as "tag". */
    private static final List<JSONObject> received = new ArrayList<>();
    private static int refused = 0;

    static {
        KEYS.put("d01global", "d01globalbikey");
        KEYS.put("d01global_rum", "d01globalrumkey");
        KEYS.put("push_open", "push_open_key");
        KEYS.put("push_delivered", "push_delivered_key");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String tag = params.remove("tag");
        String timestamp = params.remove("timestamp");
        String signature = params.remove("signature");
        params.remove("num");
        String key = KEYS.get(tag);
        if (key == null || timestamp == null || !StandInServer.md5(tag + timestamp + key).equals(signature)) {
            refuse(exchange, 403, "bad signature");
            return;
        }
        try {
            JSONObject event = new JSONObject(params);
            if (!event.has("event") || !timestamp.equals(event.optString("ts", timestamp))) {
                refuse(exchange, 400, "bad event");
                return;
            }
            if (event.has("properties")) {
                event.put("properties", new JSONObject(event.getString("properties")));
            }
            event.put("tag", tag);
            int count;
            synchronized (received) {
                received.add(event);
                count = received.size();
            }
            StandInServer.reply(exchange, 200, new JSONObject().put("status", "ok").put("received", count).toString());
        } catch (JSONException e) {
            refuse(exchange, 400, "bad event");
        }
    }

    private static void refuse(HttpExchange exchange, int status, String reason) throws IOException {
        synchronized (received) {
            refused++;
        }
        StandInServer.reply(exchange, status, "{\"status\":\"error\",\"reason\":\"" + reason + "\"}");
    }

    /** The accepted events of this tag and event name, oldest first. */
    public static List<JSONObject> received(String tag, String event) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject e : received) {
                if (tag.equals(e.optString("tag")) && event.equals(e.optString("event"))) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /** How many requests were refused. */
    public static int refused() {
        synchronized (received) {
            return refused;
        }
    }
}
