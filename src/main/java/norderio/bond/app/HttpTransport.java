/*
 * Implements the upload transport over HttpURLConnection. health sends a GET to /api/health, and
 * upload streams a multipart POST to /api/analyze. Both run inside a NativeHttp.Deadline block and
 * disconnect in finally. They return the status, Retry-After and a size-capped body through the
 * shared read.
 */
package norderio.bond.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONObject;

final class HttpTransport implements UploadEngine.Transport {
    @Override
    public UploadEngine.Response health() throws IOException {
        HttpURLConnection connection = NativeHttp.open("/api/health", "GET",
                NativeHttp.HEALTH_TIMEOUT_MS, NativeHttp.HEALTH_TIMEOUT_MS);
        try (NativeHttp.Deadline ignored = new NativeHttp.Deadline(connection, NativeHttp.HEALTH_DEADLINE_MS)) {
            return read(connection, NativeHttp.MAX_HEALTH_BYTES);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public UploadEngine.Response upload(
        JSONObject session,
        JSONObject fields,
        String draftId,
        byte[] jpeg
    ) throws IOException {
        // A random UUID with hyphens stripped makes a boundary that is unlikely to occur in field
        // values or image bytes.
        String boundary = "Jaga" + UUID.randomUUID().toString().replace("-", "");
        Multipart body = Multipart.build(boundary, CaptureFields.NAMES, fields, draftId);
        HttpURLConnection connection = NativeHttp.open("/api/analyze", "POST",
                NativeHttp.JSON_TIMEOUT_MS, NativeHttp.UPLOAD_READ_TIMEOUT_MS);
        connection.setDoOutput(true);
        // Fixed-length streaming needs the exact byte count of head, image and tail, and that must
        // equal what is written below.
        connection.setFixedLengthStreamingMode(body.contentLength(jpeg.length));
        connection.setRequestProperty("Content-Type", body.contentType());
        connection.setRequestProperty("Cookie", session.optString("cookie"));
        // The CSRF header is added only when the session holds a non-empty token.
        if (!session.optString("csrf", "").isEmpty()) {
            connection.setRequestProperty("X-CSRF-Token", session.optString("csrf"));
        }
        try {
            try (NativeHttp.Deadline ignored = new NativeHttp.Deadline(connection, NativeHttp.UPLOAD_DEADLINE_MS)) {
                // Closing the output stream ends the request body before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.head);
                    out.write(jpeg);
                    out.write(body.tail);
                }
                return read(connection, NativeHttp.MAX_JSON_BYTES);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static UploadEngine.Response read(HttpURLConnection connection, int limit) throws IOException {
        int status = connection.getResponseCode();
        String retryAfter = connection.getHeaderField("Retry-After");
        // Statuses of 400 and above deliver their body on the error stream, which can be null,
        // hence the null check before closing.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try {
            return new UploadEngine.Response(status, retryAfter, NativeHttp.readBounded(input, limit));
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }
}
