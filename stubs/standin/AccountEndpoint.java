package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's account (passport) API, which can't be had. One endpoint takes a
 * form whose "method" names the call. It keeps, in memory: accounts (a guest per device, e-mail +
 * password, mobile + password, platform bindings "<platform>:<uid>"), sessions with expiry, the
 * SMS codes it issued, VIP-mall authorizations and the country calling codes it serves. A login
 * request that carries a session_key is a bind: free credentials are added to the session's
 * account, credentials owned by another account answer that account (the client sees the other
 * fpid). A failure answers {"error_code": n, "error_msg": "..."}.
 */
public class AccountEndpoint implements HttpHandler {

    /** Lifetimes in seconds; a run or test may shorten them to see sessions and codes expire. */
    public static volatile long sessionLifetime = 30L * 24 * 3600;
    public static volatile long smsCodeLifetime = 300;

    static final int UNKNOWN_SESSION = 2000;
    static final int WRONG_PASSWORD = 2001;
    static final int INVALID_PLATFORM_TOKEN = 2003;
    static final int PLATFORM_BOUND = 2004;
    static final int NOT_FOUND = 2010;
    static final int ALREADY_REGISTERED = 2011;
    static final int BAD_CODE = 2012;
    static final int BAD_PARAMETER = 2013;

    private static final String[][] COUNTRIES = {
            {"KR", "82", "Korea"}, {"JP", "81", "Japan"}, {"TW", "886", "Taiwan"}, {"US", "1", "United States"}};

    /**
     * Accounts, sessions, SMS codes and VIP-mall roles live only in these static maps, so they are
     * lost when the process ends, whereas a real account service keeps them stored.
     */
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, String[]> smsCodes = new HashMap<>();
    private static final Map<String, JSONObject> vipMall = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long nextFpid = 100001;

    private static class Account {
        String fpid;
        String email;
        String mobile;
        String csc;
        String password;
        long createdTs = System.currentTimeMillis() / 1000;
        int resetMails;
        Set<String> platformIds = new LinkedHashSet<>();
    }

    private static class Session {
        String fpid;
        long expiresAt;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The last SMS code sent to a number, as its phone would show it. */
    public static synchronized String smsCode(String csc, String mobile) {
        String[] code = smsCodes.get(csc + ":" + mobile);
        return code == null ? null : code[0];
    }

    /** How many password-reset mails went to an address. */
    public static synchronized int resetMails(String email) {
        Account account = byEmail(email);
        return account == null ? 0 : account.resetMails;
    }

    /** The role an account authorized for the VIP mall, or null. */
    public static synchronized JSONObject vipMallRole(String fpid) {
        return vipMall.get(fpid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = StandInServer.params(exchange);
        JSONObject answer;
        try {
            try {
                answer = answer(p);
            } catch (Failure f) {
                answer = new JSONObject().put("error_code", f.code).put("error_msg", f.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandInServer.reply(exchange, 200, answer.toString());
    }

    private static synchronized JSONObject answer(Map<String, String> p) throws Failure, JSONException {
        String method = String.valueOf(p.get("method"));
        boolean isLogin = method.endsWith("_login") || method.endsWith("_register");
        Account bindTo = isLogin && p.containsKey("session_key") ? accounts.get(session(p).fpid) : null;
        switch (method) {
            case "express_login": {
                String platformId = "express:" + required(p, "device_id");
                Account owner = owner(platformId);
                if (bindTo != null) {
                    return login(attach(bindTo, owner, platformId), false, p);
                }
                if (owner == null || "1".equals(p.get("create_new"))) {
                    if (owner != null) {
                        owner.platformIds.remove(platformId);
                    }
                    Account account = create();
                    account.platformIds.add(platformId);
                    return login(account, true, p);
                }
                return login(owner, false, p);
            }
            case "platform_login": {
                String platformId = required(p, "platform_id");
                if (platformId.indexOf(':') <= 0) {
                    throw new Failure(BAD_PARAMETER, "platform_id is not <platform>:<uid>");
                }
                // The stub only checks that some access_token is present and never has the
                // platform verify it, so any non-empty token logs in, whereas a real account
                // service checks the token with the platform before answering.
                if (isEmpty(p.get("access_token"))) {
                    throw new Failure(INVALID_PLATFORM_TOKEN, "invalid platform token");
                }
                Account owner = owner(platformId);
                if (bindTo != null) {
                    return login(attach(bindTo, owner, platformId), false, p);
                }
                if (owner == null) {
                    owner = create();
                    owner.platformIds.add(platformId);
                    return login(owner, true, p);
                }
                return login(owner, false, p);
            }
            case "email_login":
            case "mobile_login": {
                Account account = method.equals("email_login") ? byEmail(required(p, "email")) : byMobile(p);
                if (account == null) {
                    throw new Failure(NOT_FOUND, "account not found");
                }
                checkPassword(account, p);
                return login(account, false, p);
            }
            case "email_register": {
                String email = required(p, "email");
                String password = required(p, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Failure(BAD_PARAMETER, "not an e-mail address: " + email);
                }
                Account owner = byEmail(email);
                if (owner != null) {
                    if (bindTo == null || !password.equals(owner.password)) {
                        throw new Failure(ALREADY_REGISTERED, "e-mail already registered");
                    }
                    return login(owner, false, p);
                }
                Account account = bindTo != null ? bindTo : create();
                account.email = email;
                account.password = password;
                return login(account, bindTo == null, p);
            }
            case "mobile_register": {
                String password = required(p, "password");
                Account owner = byMobile(p);
                if (owner != null && (bindTo == null || !password.equals(owner.password))) {
                    throw new Failure(ALREADY_REGISTERED, "number already registered");
                }
                useCode(p);
                if (owner != null) {
                    return login(owner, false, p);
                }
                Account account = bindTo != null ? bindTo : create();
                account.csc = p.get("csc");
                account.mobile = p.get("mobile");
                account.password = password;
                return login(account, bindTo == null, p);
            }
            case "mobile_send_code": {
                boolean registered = byMobile(p) != null;
                if ("0".equals(p.get("sms_type")) && registered) {
                    throw new Failure(ALREADY_REGISTERED, "number already registered");
                }
                if ("1".equals(p.get("sms_type")) && !registered) {
                    throw new Failure(NOT_FOUND, "number not registered");
                }
                // No SMS is sent, unlike a real code service. The six-digit code is only stored
                // under "<csc>:<mobile>" with its expiry time in milliseconds, and a run reads it
                // back through smsCode instead of from a phone.
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(p.get("csc") + ":" + p.get("mobile"),
                        new String[]{code, String.valueOf(System.currentTimeMillis() + smsCodeLifetime * 1000)});
                return new JSONObject().put("message", String.format("code sent to +%s %s", p.get("csc"), p.get("mobile")));
            }
            case "mobile_reset_password": {
                Account account = byMobile(p);
                if (account == null) {
                    throw new Failure(NOT_FOUND, "number not registered");
                }
                String password = required(p, "password");
                useCode(p);
                account.password = password;
                return new JSONObject().put("message", "password of +" + p.get("csc") + " " + p.get("mobile") + " reset");
            }
            case "email_reset_password": {
                Account account = byEmail(required(p, "email"));
                if (account == null) {
                    throw new Failure(NOT_FOUND, "account not found");
                }
                // No mail is sent, unlike a real reset: the stub only counts the request, so
                // resetMails can report how many reset mails an address would have received.
                account.resetMails++;
                return new JSONObject().put("message", "reset mail sent to " + account.email);
            }
            case "country_calling_code": {
                JSONArray list = new JSONArray();
                for (String[] country : COUNTRIES) {
                    list.put(new JSONObject().put("country", country[0]).put("code", country[1]).put("name", country[2]));
                }
                return new JSONObject().put("list", list);
            }
            case "check_session": {
                Session session = session(p);
                return new JSONObject().put("fpid", session.fpid)
                        .put("session_expire_in", (session.expiresAt - System.currentTimeMillis()) / 1000);
            }
            case "clear_sessions": {
                String fpid = session(p).fpid;
                int cleared = 0;
                for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                    if (it.next().fpid.equals(fpid)) {
                        it.remove();
                        cleared++;
                    }
                }
                return new JSONObject().put("cleared", cleared);
            }
            case "platform_ids":
                return new JSONObject().put("platform_ids", new JSONArray(accounts.get(session(p).fpid).platformIds));
            case "bindGooglePgs": {
                Account account = accounts.get(p.get("fpid"));
                if (account == null) {
                    throw new Failure(NOT_FOUND, "account not found");
                }
                String platformId = "google-pgs:" + required(p, "player_id");
                Account owner = owner(platformId);
                if (owner != null && owner != account) {
                    throw new Failure(PLATFORM_BOUND, "player is bound to another account");
                }
                account.platformIds.add(platformId);
                return new JSONObject().put("platform_ids", new JSONArray(account.platformIds));
            }
            case "vip_mall_status":
                return new JSONObject().put("authorized", vipMall.containsKey(session(p).fpid));
            case "vip_mall_authorize": {
                Session session = session(p);
                JSONObject role = new JSONObject().put("server_id", p.get("server_id"))
                        .put("role_id", required(p, "role_id")).put("role_name", p.get("role_name"));
                vipMall.put(session.fpid, role);
                return new JSONObject().put("authorized", true);
            }
            default:
                throw new Failure(BAD_PARAMETER, "unknown method " + method);
        }
    }

    private static Account create() {
        Account account = new Account();
        account.fpid = String.valueOf(nextFpid++);
        accounts.put(account.fpid, account);
        return account;
    }

    /** Binds a free platform id to the account; answers the account that owns it. */
    private static Account attach(Account account, Account owner, String platformId) {
        if (owner == null) {
            account.platformIds.add(platformId);
            return account;
        }
        return owner;
    }

    private static JSONObject login(Account account, boolean isNew, Map<String, String> p) throws JSONException {
        Session session = new Session();
        session.fpid = account.fpid;
        session.expiresAt = System.currentTimeMillis() + sessionLifetime * 1000;
        String key = UUID.randomUUID().toString();
        sessions.put(key, session);
        JSONObject answer = new JSONObject()
                .put("fpid", account.fpid)
                .put("session_key", key)
                .put("session_expire_in", sessionLifetime)
                .put("email", account.email)
                .put("mobile", account.mobile)
                .put("csc", account.csc)
                .put("created_ts", String.valueOf(account.createdTs))
                .put("is_new", isNew)
                .put("bi_session_id", UUID.randomUUID().toString())
                .put("platform_ids", new JSONArray(account.platformIds));
        // an account bound to a CGID gets a one-time code to log in there too
        boolean viaCgid = String.valueOf(p.get("platform_id")).startsWith("cgid:");
        for (String platformId : account.platformIds) {
            if (platformId.startsWith("cgid:") && !viaCgid) {
                answer.put("cg_code", String.format("%08d", random.nextInt(100000000)));
            }
        }
        return answer;
    }

    private static Account owner(String platformId) {
        for (Account account : accounts.values()) {
            if (account.platformIds.contains(platformId)) {
                return account;
            }
        }
        return null;
    }

    private static Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    private static Account byMobile(Map<String, String> p) throws Failure {
        String csc = required(p, "csc");
        String mobile = required(p, "mobile");
        boolean served = false;
        for (String[] country : COUNTRIES) {
            served |= country[1].equals(csc);
        }
        if (!served) {
            throw new Failure(BAD_PARAMETER, "unsupported country calling code " + csc);
        }
        for (Account account : accounts.values()) {
            if (csc.equals(account.csc) && mobile.equals(account.mobile)) {
                return account;
            }
        }
        return null;
    }

    private static void checkPassword(Account account, Map<String, String> p) throws Failure {
        if (account.password == null || !account.password.equals(p.get("password"))) {
            throw new Failure(WRONG_PASSWORD, "wrong password");
        }
    }

    /** An SMS code is good once, before it expires. */
    private static void useCode(Map<String, String> p) throws Failure {
        String[] code = smsCodes.get(p.get("csc") + ":" + p.get("mobile"));
        if (code == null || !code[0].equals(p.get("code")) || Long.parseLong(code[1]) <= System.currentTimeMillis()) {
            throw new Failure(BAD_CODE, "sms code invalid or expired");
        }
        smsCodes.remove(p.get("csc") + ":" + p.get("mobile"));
    }

    private static Session session(Map<String, String> p) throws Failure {
        Session session = sessions.get(p.get("session_key"));
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            throw new Failure(UNKNOWN_SESSION, "session unknown or expired");
        }
        return session;
    }

    private static String required(Map<String, String> p, String key) throws Failure {
        if (isEmpty(p.get(key))) {
            throw new Failure(BAD_PARAMETER, "missing " + key);
        }
        return p.get(key);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
