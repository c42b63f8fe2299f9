/*
 * Builds a multipart/form-data body around an image without copying the image. head holds one text
 * part per non-null field, then clientRequestId, then the image part's headers. tail holds the
 * closing boundary. The caller writes head, image and tail in that order.
 */
package norderio.bond.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Multipart {
    final String boundary;
    final byte[] head;
    final byte[] tail;

    private Multipart(String boundary, byte[] head, byte[] tail) {
        this.boundary = boundary;
        this.head = head;
        this.tail = tail;
    }

    static Multipart build(
            String boundary,
            String[] names,
            JSONObject fields,
            String draftId
    ) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        for (String name : names) {
            // Null or missing fields get no part at all.
            if (!fields.isNull(name)) {
                part(out, boundary, name, fields.optString(name));
            }
        }
        part(out, boundary, "clientRequestId", draftId);
        // writeBytes keeps only the low byte of each char, so boundary and header text must be
        // ASCII; values instead go through UTF-8 in part.
        out.writeBytes("--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"capture.jpg\""
                + "\r\nContent-Type: image/jpeg\r\n\r\n");
        String closing = "\r\n--" + boundary + "--\r\n";
        return new Multipart(
            boundary,
            head.toByteArray(),
            closing.getBytes(StandardCharsets.US_ASCII)
        );
    }

    long contentLength(int imageSize) {
        // For example, a 300-byte head, a 1000-byte image and a 40-byte tail give 1340.
        return (long) head.length + imageSize + tail.length;
    }

    String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    static void part(DataOutputStream out, String boundary, String name, String value) throws IOException {
        out.writeBytes("--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }
}
