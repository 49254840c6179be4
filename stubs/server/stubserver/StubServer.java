// StubServer: a stand-in for the app's servers (api.newsapp.example, www.newsapp.example,
// api.listings.example, the check_version hosts, the stats host and www.apps.example), used by the
// tests and the start run. Every answer is computed from the store (a JSON data file, normally
// stubs/data/store.json) and from the request. It listens on 127.0.0.1:80; the JVM maps the hosts
// to 127.0.0.1 through -Djdk.net.hosts.file=stubs/hosts.
//
// API:  StubServer.start(dataFile)  starts the server once per JVM;
//       StubServer.reset()          reloads the data file (POST /__reset);
//       StubServer.set(key, json)   sets a store key, dotted path allowed, e.g. "versions.version_code"
//                                   (POST /__store with form fields key, value=JSON text).
//       java -cp ... stubserver.StubServer stubs/data/store.json   runs it until killed.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StubServer implements HttpHandler {

    static final int PORT = 80;
    static final long COMMENT_XOR = 0x5050505L;
    static final int COMMENT_PAGE = 20;
    static final int TOP_COMMENTS = 3;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final String[] NEWS_LIST_KEYS = {"id", "datetime", "digest", "title", "source",
        "original_pic", "bmiddle_pic", "thumbnail_pic", "hot_time", "comments_number"};
    static final String[] NEWS_DETAIL_KEYS = {"id", "title", "body", "ori_url", "datetime", "site_url",
        "source", "original_pic", "bmiddle_pic", "thumbnail_pic", "original_weibo_id"};
    static final String[] GUIDE_KEYS = {"id", "title", "datetime", "source", "digest", "ori_url",
        "site_url", "community_name", "community_id"};
    static final String[] DIARY_LIST_KEYS = {"id", "title", "digest", "date", "addresses"};
    static final String[] DIARY_DETAIL_KEYS = {"id", "title", "body", "author", "url", "site_url",
        "date", "star", "communities", "addresses"};
    static final String[] SEARCH_KEYS = {"id", "title", "datetime", "digest", "source"};
    static final String[] COMMENT_KEYS = {"id", "target_id", "weibo_id", "created_at", "text",
        "user_name", "uid", "user_profile_image_url", "user_verified"};
    static final String[] APP_KEYS = {"name", "verbose_name", "intro", "last_version", "icon", "url",
        "market", "package"};

    /** The server this class loader started, or null (another class loader may have started one). */
    static StubServer running;

    final File dataFile;
    JSONObject store;

    StubServer(String dataFile) throws IOException, JSONException {
        this.dataFile = new File(dataFile).getAbsoluteFile();
        load();
    }

    synchronized void load() throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- public API

    public static synchronized void start(String dataFile) {
        if (running != null) {
            return;
        }
        try {
            StubServer stub = new StubServer(dataFile);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", stub);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that calls start(), so
            // start it from a daemon thread: the server then never keeps the JVM alive.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = stub;
        } catch (BindException e) {
            // Port 80 is taken: a start from another class loader in this JVM is serving already.
        } catch (Exception e) {
            throw new RuntimeException("stub server start failed", e);
        }
    }

    /** Puts the store back to the data file's contents; works whichever class loader started it. */
    public static void reset() {
        admin("/__reset", "");
    }

    /** Sets store key (dotted path for nested keys) to the JSON value given as text. */
    public static void set(String key, String jsonValue) {
        admin("/__store", "key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&value=" + URLEncoder.encode(jsonValue, StandardCharsets.UTF_8));
    }

    static void admin(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path)
                    .openConnection(Proxy.NO_PROXY);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException(path + " answered " + code);
            }
            try (InputStream in = c.getInputStream()) {
                in.readAllBytes();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? args[0] : "stubs/data/store.json");
        System.out.println("stub server on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            }
            boolean done;
            synchronized (this) {
                done = route(ex, host, path, p);
            }
            if (!done) {
                send(ex, 404, "text/plain", ("no such page: " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static boolean json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, JSON_TYPE, o.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** Parses a query string or form body: percent-encoded UTF-8. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), decode(i < 0 ? "" : kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- routing

    boolean route(HttpExchange ex, String host, String path, Map<String, String> p) throws Exception {
        if (path.equals("/__reset")) {
            load();
            return json(ex, ok());
        }
        if (path.equals("/__store")) {
            setKey(p.get("key"), new JSONTokener(p.get("value")).nextValue());
            return json(ex, ok());
        }
        switch (host) {
            case "api.newsapp.example":
                return api(ex, path, p);
            case "api.listings.example":
                return (path.startsWith("/feedback/") || path.equals("/service/1/more_apps")) && api(ex, path, p);
            case "www.newsapp.example":
                if (path.startsWith("/news/d") && path.endsWith("/comments/add")) {
                    return addComment(ex, path, p);
                }
                if (path.startsWith("/images/")) {
                    return file(ex, new File(dataFile.getParentFile(), "images/" + path.substring(8)), "image/png");
                }
                // falls through: www.newsapp.example also answers check_version
            case "www.housing.example":
            case "www.homes-service.example":
            case "www.update-service.example":
                if (path.equals("/service/check_version")) {
                    return json(ex, checkVersion(p));
                }
                return path.startsWith("/app/") && path.endsWith(".apk") && apk(ex);
            case "www.apps.example":
                return path.startsWith("/app/android/") && path.endsWith(".apk") && apk(ex);
            case "api.stats-host.example":
                if (path.equals("/__utm.gif")) {
                    send(ex, 200, "image/gif", new byte[0]);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    boolean api(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/news/1/channel": {
                String name = p.get("name");
                String dateKey = name != null && name.equals(store.optString("hot_channel")) ? "hot_time" : "datetime";
                List<JSONObject> items = newest(where("news", o -> o.optString("channel").equals(name)), dateKey);
                JSONObject reply = ok().put("data", page(items, p, NEWS_LIST_KEYS, true));
                if (store.optJSONObject("alert") != null) {
                    reply.put("alert", store.getJSONObject("alert")); // read by AppAlert.checkData
                }
                return json(ex, reply);
            }
            case "/news/1/local": {
                String city = p.get("city");
                String channel = p.get("channel");
                if (channel != null) {
                    return list(ex, newest(where("guides", o -> o.optString("city").equals(city)
                            && o.optString("channel").equals(channel)), "datetime"), p, GUIDE_KEYS, false);
                }
                return list(ex, newest(where("news", o -> o.optString("city").equals(city)), "datetime"), p, NEWS_LIST_KEYS, true);
            }
            case "/news/1/detail":
                return newsDetail(ex, p);
            case "/news/1/search": {
                String city = p.get("city");
                String q = p.getOrDefault("q", "");
                return list(ex, newest(where("news", o -> (city == null ? o.has("channel") : o.optString("city").equals(city))
                        && contains(o, q)), "datetime"), p, SEARCH_KEYS, false);
            }
            case "/diary/2/detail": {
                JSONObject d = byId("diaries", p.get("id"));
                return d != null && json(ex, ok().put("data", pick(d, DIARY_DETAIL_KEYS)));
            }
            case "/diary/2/recent": {
                String city = p.get("city");
                return list(ex, newest(where("diaries", o -> o.optString("city").equals(city)), "date"), p, DIARY_LIST_KEYS, false);
            }
            case "/diary/1/search": {
                String city = p.get("city");
                String q = p.getOrDefault("q", "");
                return list(ex, newest(where("diaries", o -> o.optString("city").equals(city) && contains(o, q)), "date"),
                        p, DIARY_LIST_KEYS, false);
            }
            case "/news/1/comments":
            case "/news/1/top_comments": {
                long id = Long.parseLong(p.get("id"));
                List<JSONObject> all = newest(where("comments", o -> o.optLong("news_id") == id), "created_at");
                int from = path.endsWith("top_comments") ? 0 : Integer.parseInt(p.getOrDefault("offset", "0"));
                int size = path.endsWith("top_comments") ? TOP_COMMENTS : COMMENT_PAGE;
                return json(ex, ok().put("comments_number", all.size()).put("data", slice(all, from, size, COMMENT_KEYS)));
            }
            case "/service/1/item_summary": {
                JSONObject c = counter(p.get("app_name"), p.get("item_id"));
                return json(ex, ok().put("data", new JSONObject().put("digg", c.optInt("digg")).put("bury", c.optInt("bury"))));
            }
            case "/service/1/item_action": {
                String action = p.get("action");
                if (!Arrays.asList("digg", "bury", "favorate").contains(action)) {
                    return json(ex, new JSONObject().put("message", "unknown action"));
                }
                JSONObject c = counter(p.get("app_name"), p.get("item_id"));
                c.put(action, c.optInt(action) + 1);
                return json(ex, ok());
            }
            case "/news/1/support_cities":
                return json(ex, ok().put("data", store.optJSONArray("news_cities")));
            case "/diary/2/support_cities":
                return json(ex, ok().put("data", store.optJSONArray("diary_cities")));
            case "/core/1/support_cities": {
                // cities that have guide items, with their pinyin from the news or diary city lists
                JSONArray out = new JSONArray();
                List<String> seen = new ArrayList<>();
                for (JSONObject c : concat(all("news_cities"), all("diary_cities"))) {
                    String name = c.optString("city");
                    if (!seen.contains(name) && !where("guides", g -> g.optString("city").equals(name)).isEmpty()) {
                        seen.add(name);
                        out.put(c);
                    }
                }
                return json(ex, ok().put("data", out));
            }
            case "/service/1/more_apps": {
                String current = p.getOrDefault("current", "");
                JSONArray out = new JSONArray();
                for (JSONObject a : all("more_apps")) {
                    if (!a.optString("name").equalsIgnoreCase(current)) {
                        JSONObject o = new JSONObject();
                        for (String k : APP_KEYS) {
                            o.putOpt(k, a.opt(k));
                        }
                        out.put(o);
                    }
                }
                return json(ex, ok().put("data", out));
            }
            case "/feedback/1/submit": {
                JSONObject f = new JSONObject().put("id", nextId("feedback"));
                for (String k : new String[] {"uuid", "type", "user_agent", "referer", "subject", "question", "param"}) {
                    if (p.containsKey(k)) {
                        f.put(k, p.get(k));
                    }
                }
                f.put("question_time", now()).put("answer", "").put("answer_time", "");
                array("feedback").put(f);
                return json(ex, ok());
            }
            case "/feedback/1/list":
                return json(ex, ok().put("data", feedbackList(p.getOrDefault("uuid", ""))));
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** News detail, or a guide's page (page param, 0-based; total_page = number of pages). */
    boolean newsDetail(HttpExchange ex, Map<String, String> p) throws Exception {
        String id = p.get("id");
        JSONObject n = byId("news", id);
        if (n != null) {
            JSONObject data = pick(n, NEWS_DETAIL_KEYS).put("comments_number", commentCount(n.optLong("id")));
            return json(ex, ok().put("total_page", 1).put("data", data));
        }
        JSONObject g = byId("guides", id);
        if (g == null) {
            return false;
        }
        JSONArray pages = g.optJSONArray("pages");
        int page = Integer.parseInt(p.getOrDefault("page", "0"));
        if (pages == null || page < 0 || page >= pages.length()) {
            return false;
        }
        JSONObject data = pick(g, GUIDE_KEYS).put("body", pages.getString(page))
                .put("comments_number", commentCount(g.optLong("id")));
        return json(ex, ok().put("total_page", pages.length()).put("data", data));
    }

    /** POST /news/d<N>/comments/add/: N xor 0x5050505 is the news id. */
    boolean addComment(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        long masked = Long.parseLong(path.substring("/news/d".length(), path.length() - "/comments/add".length()));
        long newsId = masked ^ COMMENT_XOR;
        if (byId("news", String.valueOf(newsId)) == null && byId("guides", String.valueOf(newsId)) == null) {
            return false;
        }
        long createdAt;
        try {
            createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("created_at")).getTime() / 1000;
        } catch (Exception e) {
            createdAt = System.currentTimeMillis() / 1000;
        }
        JSONObject c = new JSONObject()
                .put("id", nextId("comments"))
                .put("news_id", newsId)
                .put("target_id", number(p.get("comment_id")))
                .put("weibo_id", number(p.get("weibo_id")))
                .put("created_at", createdAt)
                .put("text", p.getOrDefault("text", ""))
                .put("user_name", p.getOrDefault("user_name", ""))
                .put("uid", number(p.get("user_id")))
                .put("user_profile_image_url", p.getOrDefault("user_profile_image_url", ""))
                .put("user_verified", number(p.get("user_verified")))
                .put("user_followers_count", number(p.get("user_followers_count")))
                .put("source", p.getOrDefault("source", ""));
        array("comments").put(c);
        return json(ex, ok());
    }

    /** A uuid's questions, ids increasing; an unanswered one takes the first matching rule's answer. */
    JSONArray feedbackList(String uuid) throws JSONException {
        List<JSONObject> mine = where("feedback", f -> f.optString("uuid").equals(uuid));
        mine.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        JSONArray out = new JSONArray();
        for (JSONObject f : mine) {
            String question = f.optString("question");
            String answer = f.optString("answer");
            String answerTime = f.optString("answer_time");
            if (answer.isEmpty()) {
                for (JSONObject rule : all("feedback_rules")) {
                    if (question.contains(rule.optString("question_contains"))) {
                        answer = rule.optString("answer");
                        answerTime = f.optString("question_time");
                        break;
                    }
                }
            }
            if (answer.isEmpty()) {
                answerTime = store.optString("unanswered_answer_time", "");
            }
            out.put(new JSONObject().put("id", f.optInt("id")).put("question", question)
                    .put("question_time", f.optString("question_time")).put("answer", answer)
                    .put("answer_time", answerTime));
        }
        return out;
    }

    JSONObject checkVersion(Map<String, String> p) throws JSONException {
        JSONObject v = store.getJSONObject("versions");
        String name = p.getOrDefault("name", "news");
        return ok().put("version_code", v.getInt("version_code"))
                .put("last_version", v.getString("last_version"))
                .put("url", "http://www.housing.example/app/" + name + ".apk")
                .put("whats_new", v.getString("whats_new"));
    }

    /**
     * The APK named by the store (path relative to the working directory), signed as its publisher
     * does with the key in update.jks beside the store (a file that is no APK goes out as it is),
     * with Range and If-Match; a whole-file answer breaks off after versions.cut_after bytes when
     * the store sets it.
     */
    boolean apk(HttpExchange ex) throws Exception {
        File f = new File(store.getJSONObject("versions").getString("apk"));
        if (!f.isFile()) {
            return false;
        }
        byte[] all = signed(f);
        String etag = "\"" + all.length + "-" + f.lastModified() + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = "application/vnd.android.package-archive";
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(etag)) {
            send(ex, 412, type, new byte[0]);
            return true;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= all.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return true;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            send(ex, 206, type, Arrays.copyOfRange(all, from, all.length));
            return true;
        }
        int cut = store.getJSONObject("versions").optInt("cut_after", 0);
        if (cut > 0 && cut < all.length) {
            // the connection drops: the whole length announced, only the first cut bytes sent
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, all.length);
            ex.getResponseBody().write(all, 0, cut);
            ex.getResponseBody().flush();
            ex.close();
            return true;
        }
        send(ex, 200, type, all);
        return true;
    }

    byte[] signed(File f) throws Exception {
        File out = File.createTempFile("signed", ".apk");
        try {
            char[] pass = "android".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dataFile.getParentFile(), "update.jks"))) {
                ks.load(in, pass);
            }
            ApkSigner.SignerConfig key = new ApkSigner.SignerConfig.Builder("update",
                    (PrivateKey) ks.getKey("update", pass), List.of((X509Certificate) ks.getCertificate("update"))).build();
            new ApkSigner.Builder(List.of(key)).setInputApk(f).setOutputApk(out).setMinSdkVersion(24)
                    .setV1SigningEnabled(false).setV4SigningEnabled(false).build().sign();
            return Files.readAllBytes(out.toPath());
        } catch (Exception e) {
            return Files.readAllBytes(f.toPath());
        } finally {
            out.delete();
        }
    }

    static boolean file(HttpExchange ex, File f, String type) throws IOException {
        if (!f.isFile()) {
            return false;
        }
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
        return true;
    }

    // ---------------------------------------------------------------- store helpers

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("message", "success");
    }

    JSONArray array(String key) throws JSONException {
        if (store.optJSONArray(key) == null) {
            store.put(key, new JSONArray());
        }
        return store.getJSONArray(key);
    }

    List<JSONObject> all(String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = store.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    static List<JSONObject> concat(List<JSONObject> a, List<JSONObject> b) {
        List<JSONObject> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    List<JSONObject> where(String key, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(key)) {
            if (test.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    JSONObject byId(String key, String id) {
        List<JSONObject> l = where(key, o -> o.optString("id").equals(id));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Newest first: by the date key (strings "yyyy-MM-dd HH:mm:ss" or epoch numbers), then id. */
    static List<JSONObject> newest(List<JSONObject> l, String dateKey) {
        l.sort((a, b) -> {
            int c = compare(b.opt(dateKey), a.opt(dateKey));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
        return l;
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    static boolean contains(JSONObject o, String q) {
        return o.optString("title").contains(q) || o.optString("digest").contains(q) || o.optString("body").contains(q);
    }

    boolean list(HttpExchange ex, List<JSONObject> l, Map<String, String> p, String[] keys, boolean withComments)
            throws Exception {
        return json(ex, ok().put("data", page(l, p, keys, withComments)));
    }

    /** The offset/count slice of l (count 20 by default), with comments_number added for news. */
    JSONArray page(List<JSONObject> l, Map<String, String> p, String[] keys, boolean withComments)
            throws JSONException {
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int count = Integer.parseInt(p.getOrDefault("count", "20"));
        JSONArray data = slice(l, offset, count, keys);
        if (withComments) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = data.getJSONObject(i);
                if (!o.has("comments_number")) { // a store's own value (e.g. null) stays
                    o.put("comments_number", commentCount(o.optLong("id")));
                }
            }
        }
        return data;
    }

    static JSONArray slice(List<JSONObject> l, int offset, int count, String[] keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(offset, 0); i < l.size() && i < offset + count; i++) {
            out.put(pick(l.get(i), keys));
        }
        return out;
    }

    static JSONObject pick(JSONObject o, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            if (o.has(k)) {
                out.put(k, o.get(k));
            }
        }
        return out;
    }

    int commentCount(long newsId) {
        return where("comments", o -> o.optLong("news_id") == newsId).size();
    }

    JSONObject counter(String app, String item) throws JSONException {
        List<JSONObject> l = where("counters", o -> o.optString("app_name").equals(app) && o.optString("item_id").equals(item));
        if (!l.isEmpty()) {
            return l.get(0);
        }
        JSONObject c = new JSONObject().put("app_name", app).put("item_id", item).put("digg", 0).put("bury", 0).put("favorate", 0);
        array("counters").put(c);
        return c;
    }

    long nextId(String key) {
        long max = 0;
        for (JSONObject o : all(key)) {
            max = Math.max(max, o.optLong("id"));
        }
        return max + 1;
    }

    static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    void setKey(String key, Object value) throws JSONException {
        String[] parts = key.split("\\.");
        JSONObject o = store;
        for (int i = 0; i < parts.length - 1; i++) {
            o = o.getJSONObject(parts[i]);
        }
        o.put(parts[parts.length - 1], value);
    }
}
