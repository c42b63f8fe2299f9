package norderio.bond.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend at https://service.example, which is not to be had here: a small
 * HTTPS server on 127.0.0.1:443 with real state (accounts, sessions with CSRF, Google sign-in
 * nonces, idempotent analysis jobs, records and their photos). The JVM reaches it through the
 * hosts file and trust store that the build makes. Routes it does not know answer 404 JSON.
 */
public final class BackendStandIn {
    /** The OAuth client id this backend accepts Google ID tokens for. */
    public static final String GOOGLE_CLIENT_ID = "204866133-standin.apps.googleusercontent.com";
    /** Key shared with the sign-in stand-in, which signs the ID tokens it issues (HS256). */
    static final byte[] GOOGLE_SIGNING_KEY = "google-sign-in-stand-in-key".getBytes(StandardCharsets.UTF_8);
    static final long SESSION_SECONDS = 7 * 24 * 3600;
    private static final Pattern EMAIL = Pattern.compile("([A-Za-z0-9_-]{1,64})@[A-Za-z0-9.-]+");

    private static HttpsServer server;
    private static volatile boolean offline;

    private static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<>(); // id -> {email, salt, hash}
    private static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>(); // token -> {token, account, csrf}
    private static final Map<String, Boolean> NONCES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> JOBS = new LinkedHashMap<>();        // jobId -> record
    private static final Map<String, byte[]> PHOTOS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private BackendStandIn() {}

    /** Starts the server once per process and forgets all state, as a new backend would. */
    public static synchronized void start() throws Exception {
        ACCOUNTS.clear(); SESSIONS.clear(); NONCES.clear(); PHOTOS.clear();
        synchronized (JOBS) { JOBS.clear(); }
        offline = false;
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    /** The backend becomes unreachable (connections are dropped) or reachable again. */
    public static void setOffline(boolean value) { offline = value; }

    /** Whether the session cookie value is still a live session here. */
    public static boolean sessionActive(String token) { return SESSIONS.containsKey(token); }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (offline) return; // closed without a response: the client sees a failed connection
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Reply reply;
            try {
                reply = route(exchange, method, path, query, body);
            } catch (Exception e) {
                reply = json(400, new JSONObject().put("detail", "Bad request: " + e.getMessage()));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception ignored) {
            // the exchange is closed either way
        }
    }

    private static Reply route(HttpExchange ex, String method, String path, String query, byte[] body)
            throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "GET /api/health":
                return json(200, new JSONObject().put("version", "2.4.0")
                        .put("capabilities", new JSONObject().put("treeContinuity", true)));
            case "POST /api/auth/register":
            case "POST /api/auth/login":
                return passwordSignIn(route.endsWith("register"), new JSONObject(utf8(body)));
            case "GET /api/auth/google/config":
                return json(200, new JSONObject().put("clientId", GOOGLE_CLIENT_ID));
            case "POST /api/auth/google/nonce": {
                String nonce = token(24);
                NONCES.put(nonce, true);
                return json(200, new JSONObject().put("nonce", nonce));
            }
            case "POST /api/auth/google":
                return googleSignIn(new JSONObject(utf8(body)));
            default:
                break;
        }
        String[] session = session(ex);
        if (session == null) return json(401, new JSONObject().put("detail", "Authentication required"));
        String account = session[1];
        if (method.equals("POST") && !session[2].equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            return json(403, new JSONObject().put("detail", "CSRF token missing or wrong"));
        }
        if (route.equals("GET /api/auth/me")) {
            return json(200, new JSONObject().put("ok", true).put("csrf", session[2])
                    .put("account", accountJson(account)));
        }
        if (route.equals("POST /api/auth/logout")) {
            SESSIONS.remove(session[0]);
            return new Reply(200, "application/json", utf8("{\"ok\":true}"), "jk_session=; Max-Age=0; Path=/");
        }
        if (route.equals("POST /api/analyze")) return analyze(account, ex, body);
        Matcher m;
        if (method.equals("GET") && (m = Pattern.compile("/api/analyze/([A-Za-z0-9_-]+)").matcher(path)).matches()) {
            JSONObject job = job(account, m.group(1));
            return job == null ? notFound() : json(200, new JSONObject().put("job_id", m.group(1))
                    .put("status", "done").put("record_id", job.getString("id")));
        }
        if (route.equals("GET /api/records")) return records(account, query);
        if (method.equals("GET") && (m = Pattern.compile("/api/photos/([A-Za-z0-9_-]+)(/thumbnail)?").matcher(path)).matches()) {
            byte[] photo = null;
            synchronized (JOBS) {
                for (JSONObject record : JOBS.values()) {
                    if (record.getString("account").equals(account) && record.getString("photoId").equals(m.group(1))) {
                        photo = PHOTOS.get(m.group(1));
                    }
                }
            }
            if (photo == null) return notFound();
            return new Reply(200, "image/jpeg", m.group(2) == null ? photo : thumbnail(photo), null);
        }
        return notFound();
    }

    private static Reply passwordSignIn(boolean register, JSONObject request) throws Exception {
        String email = request.optString("email", "");
        String password = request.optString("password", "");
        Matcher m = EMAIL.matcher(email);
        if (!m.matches() || password.length() < 8) {
            return json(422, new JSONObject().put("detail", "A valid email and a password of 8 or more characters are required"));
        }
        String id = m.group(1);
        String[] account = ACCOUNTS.get(id);
        if (register) {
            if (account != null) return json(409, new JSONObject().put("detail", "Account already exists"));
            String salt = token(12);
            ACCOUNTS.put(id, new String[]{email, salt, hash(salt, password)});
        } else if (account == null || !account[0].equals(email) || !account[2].equals(hash(account[1], password))) {
            return json(401, new JSONObject().put("detail", "Wrong email or password"));
        }
        return openSession(register ? 201 : 200, id);
    }

    private static Reply googleSignIn(JSONObject request) throws Exception {
        String[] parts = request.optString("idToken", "").split("\\.");
        // Accepts only tokens carrying an HS256 signature made with GOOGLE_SIGNING_KEY through
        // sign(). Google itself signs ID tokens with RS256 under its own key pairs, so a token
        // that Google really issued fails this check.
        if (parts.length != 3 || !parts[2].equals(sign(parts[0] + "." + parts[1]))) {
            return json(401, new JSONObject().put("detail", "Invalid Google ID token"));
        }
        JSONObject claims = new JSONObject(utf8(Base64.getUrlDecoder().decode(parts[1])));
        if (!GOOGLE_CLIENT_ID.equals(claims.optString("aud"))
                || claims.optLong("exp") * 1000 < System.currentTimeMillis()
                || NONCES.remove(claims.optString("nonce")) == null) {
            return json(401, new JSONObject().put("detail", "Google ID token audience, expiry or nonce rejected"));
        }
        Matcher m = EMAIL.matcher(claims.optString("email"));
        if (!m.matches()) return json(422, new JSONObject().put("detail", "Google account email unusable"));
        ACCOUNTS.putIfAbsent(m.group(1), new String[]{claims.getString("email"), "", ""});
        return openSession(200, m.group(1));
    }

    private static Reply openSession(int status, String account) throws Exception {
        String token = token(24);
        String csrf = token(16);
        SESSIONS.put(token, new String[]{token, account, csrf});
        JSONObject body = new JSONObject().put("ok", true).put("csrf", csrf).put("account", accountJson(account));
        // No HttpOnly: with a CookieHandler set (Capacitor sets one) the JVM's HttpURLConnection
        // hides HttpOnly cookies from the app, where Android's does not.
        return new Reply(status, "application/json", utf8(body.toString()),
                "jk_session=" + token + "; Max-Age=" + SESSION_SECONDS + "; Path=/; Secure; SameSite=Lax");
    }

    private static Reply analyze(String account, HttpExchange ex, byte[] body) throws Exception {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] image = parts.get("image");
        String requestId = parts.containsKey("clientRequestId") ? utf8(parts.get("clientRequestId")) : "";
        if (requestId.isEmpty() || image == null || image.length < 4
                || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
            return json(422, new JSONObject().put("detail", "clientRequestId and a JPEG image are required"));
        }
        String imageSha = hash("", Base64.getEncoder().encodeToString(image));
        synchronized (JOBS) {
            for (Map.Entry<String, JSONObject> job : JOBS.entrySet()) {
                JSONObject record = job.getValue();
                if (record.getString("account").equals(account) && record.getString("clientRequestId").equals(requestId)) {
                    // the same request again gets the same receipt; another payload under its id is a conflict
                    return record.getString("imageSha").equals(imageSha)
                            ? json(200, new JSONObject().put("job_id", job.getKey()))
                            : json(409, new JSONObject().put("code", "idempotency_conflict"));
                }
            }
            String jobId = "job_" + (JOBS.size() + 1);
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                if (!part.getKey().equals("image") && !part.getKey().equals("clientRequestId")) {
                    fields.put(part.getKey(), utf8(part.getValue()));
                }
            }
            String photoId = "photo_" + (JOBS.size() + 1);
            PHOTOS.put(photoId, image);
            JOBS.put(jobId, new JSONObject().put("id", "rec_" + (JOBS.size() + 1)).put("account", account)
                    .put("clientRequestId", requestId).put("jobId", jobId).put("photoId", photoId)
                    .put("imageSha", imageSha).put("fields", fields));
            return json(200, new JSONObject().put("job_id", jobId));
        }
    }

    private static Reply records(String account, String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        int limit = Integer.parseInt(params.getOrDefault("limit", "50"));
        int from = Integer.parseInt(params.getOrDefault("cursor", "0"));
        List<JSONObject> mine = new ArrayList<>();
        synchronized (JOBS) {
            for (JSONObject record : JOBS.values()) if (record.getString("account").equals(account)) mine.add(record);
        }
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(mine.size(), from + limit); i++) {
            JSONObject r = mine.get(i);
            page.put(new JSONObject().put("id", r.get("id")).put("jobId", r.get("jobId"))
                    .put("clientRequestId", r.get("clientRequestId")).put("photoId", r.get("photoId"))
                    .put("fields", r.get("fields")));
        }
        JSONObject out = new JSONObject().put("records", page);
        if (from + limit < mine.size()) out.put("nextCursor", String.valueOf(from + limit));
        return json(200, out);
    }

    private static JSONObject job(String account, String jobId) {
        synchronized (JOBS) {
            JSONObject record = JOBS.get(jobId);
            return record != null && record.optString("account").equals(account) ? record : null;
        }
    }

    /**
     * The session of the last jk_session cookie sent: with a CookieHandler set (Capacitor sets
     * one) the JVM's HttpURLConnection puts the handler's cookies before the app's own Cookie
     * header, where Android's sends the app's first.
     */
    private static String[] session(HttpExchange ex) {
        String token = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";\\s*")) {
                if (pair.startsWith("jk_session=")) token = pair.substring("jk_session=".length());
            }
        }
        return token == null ? null : SESSIONS.get(token);
    }

    private static JSONObject accountJson(String id) throws Exception {
        return new JSONObject().put("id", id).put("email", ACCOUNTS.get(id)[0]);
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0) {
            int start = at + boundary.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(start, headersEnd));
            if (name.find()) {
                byte[] value = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name.group(1), value);
            }
            at = next + 2;
        }
        return parts;
    }

    /** A JPEG of at most 64 pixels a side (well under 16 KiB). */
    private static byte[] thumbnail(byte[] jpeg) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        double scale = Math.min(1.0, 64.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    static String sign(String signingInput) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(GOOGLE_SIGNING_KEY, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String hash(String salt, String password) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json", utf8(body.toString()), null);
    }

    private static Reply notFound() throws Exception {
        return json(404, new JSONObject().put("detail", "Not found"));
    }

    private static final class Reply {
        final int status; final String type; final byte[] body; final String cookie;
        Reply(int status, String type, byte[] body, String cookie) {
            this.status = status; this.type = type; this.body = body; this.cookie = cookie;
        }
    }
}
