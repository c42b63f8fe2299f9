/*
 * Opens HTTP connections only to one fixed HTTPS origin and supplies the limits for each request:
 * timeouts and wall-clock deadlines that depend on the path, and a body reader with a byte cap.
 * timeoutFor bounds each single connect or read wait, while deadlineFor bounds the total time. A
 * Deadline wrapped around a connection's use makes one shared daemon watchdog thread disconnect
 * the connection if the deadline passes before close is called.
 */
package norderio.bond.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Fixed-origin transport with bounded reads and deadlines. */
final class NativeHttp {
    static final String ORIGIN = "https://service.example";
    static final String APP_VERSION = "0.2.4.28";
    static final String VERSION_HEADER = "X-JK-App-Version";

    /**
     * Timeouts limit each socket wait, and deadlines limit the whole exchange. For example, a
     * health check may wait up to 10 s per read but is cut off after 30 s in total.
     */
    static final int HEALTH_TIMEOUT_MS = 10_000;
    static final long HEALTH_DEADLINE_MS = 30_000;
    static final int JSON_TIMEOUT_MS = 20_000;
    static final long JSON_DEADLINE_MS = 60_000;
    static final int UPLOAD_READ_TIMEOUT_MS = 90_000;
    static final long UPLOAD_DEADLINE_MS = 480_000;
    static final int MAX_HEALTH_BYTES = 16 * 1024;
    static final int MAX_JSON_BYTES = 2 * 1024 * 1024;
    static final int MAX_PHOTO_BYTES = 12 * 1024 * 1024;

    /** Disconnects the connection once the deadline elapses unless closed first. */
    static final class Deadline implements AutoCloseable {
        private final ScheduledFuture<?> task;
        Deadline(HttpURLConnection connection, long millis) {
            // When the deadline expires, the watchdog disconnects the connection, which makes a
            // read that is blocked on it fail. close cancels the timer without interrupting a
            // disconnect that has already started.
            task = WATCHDOG.schedule(connection::disconnect, millis, TimeUnit.MILLISECONDS);
        }
        @Override public void close() { task.cancel(false); }
    }

    /**
     * One thread serves every deadline. It is a daemon so that pending timers never keep the
     * process alive.
     */
    private static final ScheduledExecutorService WATCHDOG =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "jaga-http-deadline");
                t.setDaemon(true);
                return t;
            });

    private NativeHttp() {}

    static int timeoutFor(String path) {
        // Only the exact string /api/health gets the shorter limits. Any other path, including
        // /api/health with a query string, gets the JSON limits.
        return "/api/health".equals(path) ? HEALTH_TIMEOUT_MS : JSON_TIMEOUT_MS;
    }

    static long deadlineFor(String path) {
        return "/api/health".equals(path) ? HEALTH_DEADLINE_MS : JSON_DEADLINE_MS;
    }

    static HttpURLConnection open(String path, String method, int connect, int read)
            throws IOException {
        URL url = new URL(ORIGIN + path);
        // The host is checked after the path is appended because the path can change how the URL
        // parses. A path beginning with "@other" would make the parsed host "other", and this
        // check rejects that.
        if (!"https".equals(url.getProtocol()) || !"service.example".equals(url.getHost()))
            throw new SecurityException("Fixed origin required");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connect);
        c.setReadTimeout(read);
        // Redirects are not followed, so a 3xx response reaches the caller instead of moving the
        // request away from the fixed origin.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty(VERSION_HEADER, APP_VERSION);
        return c;
    }

    static byte[] readBounded(InputStream in, int max) throws IOException {
        // Gives an empty array for a null stream, for example when a response has no body.
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            // The check runs before each chunk is written, so a body of exactly max bytes is
            // accepted and one of max + 1 bytes fails.
            if (out.size() + n > max) throw new IOException("Response exceeds size limit");
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
