package cn.sylatec.stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the server remembers while it runs: sign-ins (tokens), the SMS codes it "sent", and for each
 * account its favourites, read messages, subscriptions, orders, sign-in days and feedback. Accounts
 * start from data/accounts.json; new ones come from registration. Nobody is Pro: only
 * {@link #grantPro} (called by tests, through the control path that the test helper switches on)
 * makes an account Pro.
 */
public final class State {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** username -> account (copy of the sample account, or a registered one) */
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** token (or sid) -> username */
    private final Map<String, String> sessions = new HashMap<>();
    /** SMS key -> phone and code, of each code "sent" */
    private final Map<String, String[]> smsSent = new HashMap<>();
    /** one-time ticket -> username (WeChat multi-account choice, profile completion) */
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    /** comments written through the app, on top of the sample ones */
    public final List<JsonObject> comments = new ArrayList<>();
    /** comment id -> votes added (dig +1, bury -1) */
    public final Map<Integer, Integer> commentVotes = new HashMap<>();
    /** uploaded files: id -> bytes, and their names */
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final Map<String, String> uploadNames = new HashMap<>();
    /** feedback conversations by user or device: their messages */
    public final Map<String, List<JsonObject>> feedback = new HashMap<>();
    public final Map<String, Integer> feedbackSeen = new HashMap<>();
    /** analytics and push-status uploads received */
    public final List<JsonObject> reports = new ArrayList<>();
    /** article id -> times shared through the app */
    public final Map<Integer, Integer> shares = new HashMap<>();

    /** What one account has changed. */
    public static final class User {
        public final Map<String, LinkedHashSet<String>> favourites = new HashMap<>();
        public final Set<Integer> readMessages = new LinkedHashSet<>();
        public boolean allMessagesRead;
        public Set<Integer> subjects = null;
        public final List<JsonObject> orders = new ArrayList<>();
        public final Set<String> signDays = new LinkedHashSet<>();
        public final List<JsonObject> feedback = new ArrayList<>();
        public int feedbackSeen;
        public final Set<Integer> claimed = new LinkedHashSet<>();
        /** claimed tasks whose instruction photos were sent (waiting for the audit) */
        public final Set<Integer> submitted = new LinkedHashSet<>();
        public final Set<String> likedArticles = new LinkedHashSet<>();
        public String wechatOpenId;
        /** the invitation code this account entered */
        public String inviter;
        public boolean pro;
        public String proExpire;
        public String withhold = "close";
    }

    public State() {
        for (JsonObject a : Data.list("accounts", "accounts")) {
            accounts.put(Json.str(a, "username"), a);
            String openId = Json.str(a, "wechatOpenId");
            if (!openId.isEmpty()) user(Json.str(a, "username")).wechatOpenId = openId;
        }
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public synchronized User user(String username) {
        return users.computeIfAbsent(username, k -> new User());
    }

    public synchronized List<User> allUsers() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<String> usernames() {
        return new ArrayList<>(accounts.keySet());
    }

    public synchronized JsonObject account(String username) {
        return username == null ? null : accounts.get(username);
    }

    /** The account whose username, phone or e-mail this is. */
    public synchronized JsonObject findAccount(String login) {
        if (login == null || login.isEmpty()) return null;
        for (JsonObject a : accounts.values()) {
            if (login.equals(Json.str(a, "username")) || login.equals(Json.str(a, "phone"))
                    || login.equalsIgnoreCase(Json.str(a, "email"))) return a;
        }
        return null;
    }

    public synchronized List<JsonObject> accountsWithOpenId(String openId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject a : accounts.values()) {
            User u = users.get(Json.str(a, "username"));
            if (openId != null && u != null && openId.equals(u.wechatOpenId)) r.add(a);
        }
        return r;
    }

    public synchronized JsonObject register(String username, String phone, String password, String nickname) {
        JsonObject a = Json.obj("username", username, "nickname", nickname, "phone", phone, "email", "",
                "password", password, "profile_img", "/avatars/48/default.png", "doctor", false, "section", "");
        accounts.put(username, a);
        return a;
    }

    /** A new session for this account: returns {token, sid}. */
    public synchronized String[] signIn(String username) {
        String token = randomHex(16);
        String sid = randomHex(8);
        sessions.put(token, username);
        sessions.put(sid, username);
        return new String[] {token, sid};
    }

    public synchronized void signOut(String tokenOrSid) {
        String username = sessions.remove(tokenOrSid);
        if (username != null) sessions.values().removeIf(username::equals);
    }

    public synchronized String usernameOfToken(String token) {
        return token == null ? null : sessions.get(token);
    }

    /**
     * The signed-in user of the request: its token in the DXY-AUTH-TOKEN or app-session-id header, an
     * Authorization bearer, a token/u/sid/accessToken parameter, or a cookie value. Null if none is a
     * live session.
     */
    public String username(Req req) {
        List<String> candidates = new ArrayList<>();
        candidates.add(req.header("DXY-AUTH-TOKEN"));
        candidates.add(req.header("app-session-id"));
        String auth = req.header("Authorization");
        if (auth != null) candidates.add(auth.replaceFirst("(?i)^bearer\\s+", ""));
        for (String p : new String[] {"token", "u", "sid", "accessToken", "access_token", "session"}) {
            candidates.addAll(req.all(p));
        }
        String cookie = req.header("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) candidates.add(c.substring(eq + 1).trim());
            }
        }
        for (String c : candidates) {
            String u = usernameOfToken(c);
            if (u != null) return u;
        }
        return null;
    }

    /** Remembers a code "sent" to this phone; returns the key the client sends back with the code. */
    public synchronized String smsSent(String phone, String code) {
        String key = randomHex(8);
        smsSent.put(key, new String[] {phone, code});
        return key;
    }

    /**
     * True when code is the one sent to phone: under this key if one is given, else under any key
     * (clients that keep no key). A used code stays valid until a new one is sent.
     */
    public synchronized boolean smsMatches(String phone, String code, String key) {
        if (phone == null || code == null) return false;
        if (key != null && !key.isEmpty()) {
            String[] sent = smsSent.get(key);
            return sent != null && sent[0].equals(phone) && sent[1].equals(code);
        }
        for (String[] sent : smsSent.values()) if (sent[0].equals(phone) && sent[1].equals(code)) return true;
        return false;
    }

    private final java.util.Set<String> smsVerifiedKeys = new java.util.HashSet<>();

    /** Remembers that the code sent under this key was checked. */
    public synchronized void smsVerified(String key) {
        if (key != null) smsVerifiedKeys.add(key);
    }

    public synchronized boolean isSmsVerified(String phone, String key) {
        String[] sent = key == null ? null : smsSent.get(key);
        return sent != null && sent[0].equals(phone) && smsVerifiedKeys.contains(key);
    }

    public synchronized String ticket(String username) {
        String t = randomHex(12);
        tickets.put(t, username);
        return t;
    }

    public synchronized String useTicket(String ticket) {
        return ticket == null ? null : tickets.remove(ticket);
    }

    public synchronized String peekTicket(String ticket) {
        return ticket == null ? null : tickets.get(ticket);
    }

    /** Tests only (see ServerRule): makes the account Pro until the given date. */
    public synchronized void grantPro(String username, String expireDate) {
        User u = user(username);
        u.pro = true;
        u.proExpire = expireDate;
    }

    public synchronized boolean isPro(String username) {
        User u = username == null ? null : users.get(username);
        return u != null && u.pro;
    }
}
