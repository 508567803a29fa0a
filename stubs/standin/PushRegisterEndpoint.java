package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's push-token registration server: POST of a JSON object of string
 * fields signed with "s" = md5(the other fields' values in key order, each followed by "#", then
 * the salt). A request of a game this server doesn't serve, without funplus_id or push_token, or
 * with a wrong signature is refused (403); otherwise the fields are kept as the user's
 * registration, one per funplus_id.
 */
public class PushRegisterEndpoint implements HttpHandler {

    private static final String SALT = "YOUR_PUSH_SALT";
    /** The games this push server serves. */
    private static final List<String> GAMES = Collections.singletonList("2210");

    private static final Map<String, JSONObject> registrations = new HashMap<>();
    private static int refused = 0;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String signature = params.remove("s");
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder signed = new StringBuilder();
        for (String key : keys) {
            signed.append(params.get(key)).append('#');
        }
        String fpid = params.get("funplus_id");
        if (!GAMES.contains(params.get("game_id")) || fpid == null || params.get("push_token") == null
                || !StandInServer.md5(signed + SALT).equals(signature)) {
            synchronized (registrations) {
                refused++;
            }
            StandInServer.reply(exchange, 403, "{\"status\":\"error\",\"reason\":\"refused\"}");
            return;
        }
        JSONObject registration = new JSONObject(params);
        synchronized (registrations) {
            registrations.put(fpid, registration);
        }
        try {
            StandInServer.reply(exchange, 200, new JSONObject().put("status", "ok").put("funplus_id", fpid).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The fields of the user's last accepted registration (without "s"), or null. */
    public static JSONObject registration(String fpid) {
        synchronized (registrations) {
            return registrations.get(fpid);
        }
    }

    /** How many requests were refused. */
    public static int refused() {
        synchronized (registrations) {
            return refused;
        }
    }
}
