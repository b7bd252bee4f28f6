/*
 * STAND-IN: the account server that FavoritesApi and UpdateCheck talk to, which cannot be had here.
 * It keeps accounts, favorites, availability, transfers and the release descriptor in memory and
 * checks HTTP Basic; nothing is canned.
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AccountServer {
    private static final String RELEASE = "GET /voip/android-release.json";
    private static final String SUB = "/voip-subscriber/api/", ADMIN = "/voip-admin/api/";
    private static final long WATCH_MILLIS = 20_000;
    /** "The number does not exist", in Arabic. */
    private static final String NO_SUCH_NUMBER =
            "\u0627\u0644\u0631\u0642\u0645 \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f";

    private interface Route { Reply run(String me, Map<String, String> query, String body) throws Exception; }
    private record Reply(int status, Map<String, Object> body) {}
    private record Transfer(String id, String account, String number, String target, long started) {}

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), names = new HashMap<>();
    private final Map<String, List<String>> favorites = new HashMap<>();
    private final Map<String, Boolean> available = new HashMap<>();
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final Set<String> ended = new HashSet<>();
    private final List<String> joined = new ArrayList<>();
    private Map<String, Object> release;
    private long changes;

    public AccountServer(int port) throws IOException {
        routes.put(RELEASE, (me, q, b) -> release == null ? fail(404) : ok(release));
        routes.put("GET " + SUB + "favorites", (me, q, b) -> ok(map("favorites", favorites.getOrDefault(me, List.of()))));
        routes.put("POST " + SUB + "favorites", (me, q, b) -> {
            JSONArray given = new JSONObject(b).getJSONArray("favorites");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < given.length(); i++) {
                if (!(given.get(i) instanceof String s && s.matches("[0-9]{1,24}"))) return fail(400);
                list.add(s);
            }
            favorites.put(me, list);
            return ok(map("favorites", list));
        });
        routes.put("POST " + SUB + "availability", (me, q, b) -> {
            JSONArray numbers = new JSONObject(b).getJSONArray("numbers");
            Map<String, Object> result = map();
            for (int i = 0; i < numbers.length(); i++) {
                result.put(numbers.getString(i), available.getOrDefault(numbers.getString(i), false));
            }
            return ok(map("available", result));
        });
        routes.put("GET " + SUB + "call-names", (me, q, b) -> {
            Map<String, Object> result = map();
            for (String n : q.getOrDefault("numbers", "").split(",")) {
                if (names.containsKey(n)) result.put(n, names.get(n));
            }
            return ok(map("names", result));
        });
        routes.put("GET " + SUB + "number-status", (me, q, b) -> ok(names.containsKey(q.get("number"))
                ? map("exists", true, "name", names.get(q.get("number"))) : map("exists", false, "message", NO_SUCH_NUMBER)));
        routes.put("GET " + SUB + "availability-watch", (me, q, b) -> {
            long seen = changes, end = System.currentTimeMillis() + WATCH_MILLIS;
            while ("1".equals(q.get("enabled")) && changes == seen && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return ok(map("changed", changes != seen));
        });
        routes.put("POST " + ADMIN + "app-session", (me, q, b) -> ok(map("ok", true, "number", me, "name", names.get(me))));
        routes.put("GET " + ADMIN + "my-transfers", (me, q, b) -> {
            List<Object> mine = new ArrayList<>();
            for (Transfer t : transfers.values()) {
                if (t.account().equals(me)) mine.add(0, map("id", t.id(), "number", t.number(), "target", t.target(),
                        "active", !ended.contains(t.id()), "started", t.started()));
            }
            return ok(map("transfers", mine));
        });
        routes.put("POST " + ADMIN + "join-my-transfer", (me, q, b) -> {
            String id = new JSONObject(b).optString("id", "");
            Transfer t = transfers.get(id);
            if (id.isEmpty()) return fail(400);
            if (t != null && !t.account().equals(me)) return fail(403);
            if (t == null || ended.contains(id)) return fail(409);
            joined.add(id);
            return ok(map("ok", true, "id", id));
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** An account that can log in; its number is also known to the lookups. */
    public synchronized void addAccount(String number, String password, String name) {
        passwords.put(number, password);
        names.put(number, name);
    }

    /** A number the lookups know, without a login. */
    public synchronized void addNumber(String number, String name) { names.put(number, name); }

    public synchronized void setAvailable(String number, boolean isAvailable) {
        available.put(number, isAvailable);
        changes++;
        notifyAll();
    }

    public synchronized String addTransfer(String account, String number, String target) {
        String id = "t" + (transfers.size() + 1);
        transfers.put(id, new Transfer(id, account, number, target, System.currentTimeMillis() / 1000));
        return id;
    }

    public synchronized void endTransfer(String id) {
        if (!transfers.containsKey(id)) throw new IllegalArgumentException("no transfer " + id);
        ended.add(id);
    }

    public synchronized void setRelease(long code, String version, String path, String notes) {
        release = map("code", code, "version", version, "path", path, "notes", notes);
    }

    public synchronized List<String> joined() { return List.copyOf(joined); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Reply reply;
            try {
                reply = answer(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
                        query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Authorization"), body);
            } catch (InterruptedException e) {
                return; // stopped while watching
            } catch (JSONException e) {
                reply = fail(400);
            } catch (Exception e) {
                reply = fail(500);
            }
            byte[] out = new JSONObject(reply.body()).toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), out.length);
            ex.getResponseBody().write(out);
        }
    }

    private synchronized Reply answer(String route, Map<String, String> q, String auth, String body) throws Exception {
        Route r = routes.get(route);
        if (r == null) return fail(404);
        String me = caller(auth);
        return me == null && !route.equals(RELEASE) ? fail(401) : r.run(me, q, body);
    }

    /** The number named by an HTTP Basic header whose password matches that account's, or null. */
    private String caller(String auth) {
        try {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
            return auth.startsWith("Basic ") && pair[1].equals(passwords.get(pair[0])) ? pair[0] : null;
        } catch (RuntimeException e) {
            return null; // absent, not Base64 or without a colon
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
        }
        return q;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Reply ok(Map<String, Object> body) { return new Reply(200, body); }
    private static Reply fail(int status) { return new Reply(status, map()); }

    /** args[0] is the port, the rest are accounts as number:password:name. */
    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":", 3);
            s.addAccount(a[0], a[1], a.length > 2 ? a[2] : a[0]);
        }
        System.out.println(s.origin());
    }
}
