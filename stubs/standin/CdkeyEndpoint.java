package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's cd-key payment server: a form POST of the exchange parameters,
 * signed in the Authorization header with md5(sorted "k=v&..." + game key). It keeps a set of
 * one-time keys (given by the test or run that starts it) and answers {"status":1} for a key not
 * yet redeemed for that game, else another status with a "reason"; the answer echoes the cdkey.
 */
public class CdkeyEndpoint implements HttpHandler {

    /** The games registered at the payment server: game id -> signing key. */
    private static final Map<String, String> GAME_KEYS = new HashMap<>();
    private static final Set<String> keys = new HashSet<>();
    /** Redeemed keys as "game_id:cdkey". */
    private static final Set<String> redeemed = new HashSet<>();
    private static final List<Map<String, String>> requests = new ArrayList<>();

    static {
        GAME_KEYS.put("2210", "d01global2210key");
    }

    /** Adds one-time keys that can be redeemed once per game. */
    public static synchronized void addKeys(String... cdkeys) {
        Collections.addAll(keys, cdkeys);
    }

    /** The parameters of every request received, oldest first. */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String cdkey = params.get("cdkey");
        int status;
        String reason;
        synchronized (CdkeyEndpoint.class) {
            requests.add(params);
            String gameKey = GAME_KEYS.get(params.get("game_id"));
            if (gameKey == null || !sign(params, gameKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 4;
                reason = "bad signature";
            } else if (!keys.contains(cdkey)) {
                status = 3;
                reason = "cdkey not found";
            } else if (!redeemed.add(params.get("game_id") + ":" + cdkey)) {
                status = 2;
                reason = "cdkey already used";
            } else {
                status = 1;
                reason = "ok";
            }
        }
        try {
            StandInServer.reply(exchange, 200, new JSONObject().put("status", status).put("reason", reason)
                    .put("cdkey", cdkey).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String sign(Map<String, String> params, String gameKey) {
        List<String> names = new ArrayList<>(params.keySet());
        Collections.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(params.get(name));
        }
        text.append(gameKey);
        return StandInServer.md5(text.toString());
    }
}
