/*
 * Drives the outbox through the plugin's bridge calls, with a real activity and a signed-in
 * account. The tests cover idempotent enqueueing by `clientRequestId`, the edit, resume, mark and
 * remove lifecycle, quarantine of a draft whose sealed file is damaged, and migration of an older
 * single-file outbox into separate drafts. Each reply is a JSON object with "success" and either
 * "data" or "error".
 */
package norderio.bond.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import norderio.bond.stubs.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OutboxJobsTest extends AppTest {
    /**
     * A small real JPEG, built again before each test, used as the photo for every draft.
     */
    private byte[] jpeg;

    @Before
    public void launch() throws Exception {
        device = Device.launch(MainActivity.class);
        jpeg = jpeg(8, 6);
    }

    /**
     * The image goes across the bridge as standard Base64, the same form the list and draft
     * replies use when they return it.
     */
    private JSONObject enqueue(String account, String id, byte[] image, JSONObject fields) throws Exception {
        return device.call("enqueue", json("accountId", account, "clientRequestId", id,
                "imageBase64", B64.encode(image), "fields", fields));
    }

    private JSONObject list(String account) throws Exception {
        return device.call("list", json("accountId", account)).getJSONObject("data");
    }

    /**
     * Puts the whole reply into the failure message. It returns "data", or null when a successful
     * reply has none.
     */
    private JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    @Test
    public void enqueuedDraftsAreListedAndAnIdKeepsItsPayload() throws Exception {
        signedIn("alice");
        ok(enqueue("alice", "d1", jpeg, json("lat", "1.5", "lng", "103.25", "cropName", "Padi")));
        ok(enqueue("alice", "d2", jpeg, json("tier", "free")));
        // Reusing d1 with an identical image and fields succeeds but adds no row, which is why the
        // listing below still has two drafts.
        ok(enqueue("alice", "d1", jpeg, json("lat", "1.5", "lng", "103.25", "cropName", "Padi")));

        JSONArray drafts = list("alice").getJSONArray("drafts");
        assertEquals(2, drafts.length());
        assertEquals("d1", drafts.getJSONObject(0).getString("clientRequestId"));
        assertEquals("Padi", drafts.getJSONObject(0).getJSONObject("fields").getString("cropName"));
        // Fields stay with their own draft: d2's "tier" never shows up on d1.
        assertTrue(drafts.getJSONObject(0).getJSONObject("fields").isNull("tier"));
        assertEquals("d2", drafts.getJSONObject(1).getString("clientRequestId"));
        assertEquals("pending", drafts.getJSONObject(1).getString("status"));

        // The same id with a different image (9x6 instead of 8x6) is refused with a fixed message.
        JSONObject reused = enqueue("alice", "d1", jpeg(9, 6), json("lat", "1.5", "lng", "103.25", "cropName", "Padi"));
        assertEquals("clientRequestId reused with different payload", reused.getJSONObject("error").getString("message"));
        // An empty image is refused, and the refused calls leave the draft count at 2.
        assertFalse(enqueue("alice", "d3", new byte[0], json()).getBoolean("success"));
        assertEquals(2, list("alice").getJSONArray("drafts").length());
    }

    @Test
    public void aDraftIsReadEditedResumedMarkedAndRemoved() throws Exception {
        signedIn("alice");
        ok(enqueue("alice", "d1", jpeg, json("cropName", "Padi")));
        JSONObject draft = ok(device.call("draftGet", json("accountId", "alice", "clientRequestId", "d1")))
                .getJSONObject("draft");
        assertArrayEquals(jpeg, B64.decode(draft.getString("imageBase64")));

        // An edit may also rename the draft; the renamed draft is left with status "editing" until
        // `draftResume` sets it back to "pending".
        ok(device.call("draftEdit", json("accountId", "alice", "clientRequestId", "d1",
                "newClientRequestId", "d1b", "fields", json("cropName", "Jagung"))));
        JSONObject edited = list("alice").getJSONArray("drafts").getJSONObject(0);
        assertEquals("d1b", edited.getString("clientRequestId"));
        assertEquals("editing", edited.getString("status"));
        assertEquals("Jagung", edited.getJSONObject("fields").getString("cropName"));
        ok(device.call("draftResume", json("accountId", "alice", "clientRequestId", "d1b")));
        assertEquals("pending", list("alice").getJSONArray("drafts").getJSONObject(0).getString("status"));

        JSONObject mark = json("accountId", "alice", "clientRequestId", "d1b", "status", "rejected", "jobId", "job_7");
        // Marking a draft terminal is refused while it is still "pending".
        assertEquals("Only submitted drafts can be marked terminal",
                device.call("draftMark", mark).getJSONObject("error").getString("message"));
        // as the upload engine records a receipt
        NativeStore.outbox(app).update("alice", "d1b", row -> {
            row.put("status", "submitted").put("jobId", "job_7");
            return true;
        });
        ok(device.call("draftMark", mark));
        assertEquals("rejected", list("alice").getJSONArray("drafts").getJSONObject(0).getString("status"));

        ok(device.call("remove", json("accountId", "alice", "clientRequestId", "d1b")));
        assertEquals(0, list("alice").getJSONArray("drafts").length());
    }

    @Test
    public void aCorruptDraftIsQuarantinedUntilAcknowledged() throws Exception {
        signedIn("alice");
        ok(enqueue("alice", "d1", jpeg, json()));
        ok(enqueue("alice", "d2", jpeg, json()));
        // Only d2's sealed file is damaged; d1 stays readable, so exactly one draft is counted as
        // quarantined.
        try (RandomAccessFile file = new RandomAccessFile(NativeStore.outbox(app).draftFile("alice", "d2"), "rw")) {
            file.seek(file.length() - 1);
            file.write(file.read() ^ 1);
        }
        assertEquals("Draft photo is unreadable", device.call("draftGet",
                json("accountId", "alice", "clientRequestId", "d2")).getJSONObject("error").getString("message"));
        // The failed read is what put d2 into quarantine; `quarantineAck` then resets the count to
        // 0.
        assertEquals(1, list("alice").getInt("quarantined"));
        ok(device.call("quarantineAck", json("accountId", "alice")));
        assertEquals(0, list("alice").getInt("quarantined"));
    }

    @Test
    public void aLegacyOutboxIsMigratedIntoDrafts() throws Exception {
        JSONArray legacy = new JSONArray().put(json("clientRequestId", "old1", "accountId", "carol",
                "createdMs", 5L, "fields", json("cropName", "Sawit"), "imageBase64", B64.encode(jpeg)));
        File file = NativeStore.outbox(app).legacyFile("carol");
        // Writes the old single-file form, a sealed JSON array of full rows with the image inline,
        // sealed with "carol:outbox" as both labels, before carol signs in.
        Files.write(file.toPath(), new NativeStore.KeystoreVault().seal("carol:outbox", "carol:outbox",
                legacy.toString().getBytes(StandardCharsets.UTF_8)));
        signedIn("carol");

        JSONObject migrated = list("carol").getJSONArray("drafts").getJSONObject(0);
        assertEquals("old1", migrated.getString("clientRequestId"));
        assertEquals("pending", migrated.getString("status"));
        assertEquals("Sawit", migrated.getJSONObject("fields").getString("cropName"));
        // After migration the old file is gone, and the row now appears as an ordinary "pending"
        // draft with its fields kept.
        assertFalse(file.exists());
    }
}
