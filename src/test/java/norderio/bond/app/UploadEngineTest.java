/*
 * Runs UploadEngine on one pending draft, d1 of alice, kept in a real OutboxStore under a
 * temporary folder. The Env and Transport seams read fields that each test changes: the active
 * account, the generation, the health and upload replies, a hook run inside the health call and a
 * session fault. calls logs every transport call, scheduled logs every reschedule as id@delayMs,
 * and status() reads the row back as status or status:error.
 */
package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One draft's upload through the engine's Transport and Env seams. */
public class UploadEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private static final String HEALTHY = "{\"version\":\"2.4.0\",\"capabilities\":{\"treeContinuity\":true}}";
    private OutboxStore store;
    private final List<String> calls = new ArrayList<>();
    private final List<String> scheduled = new ArrayList<>();
    private String active = "alice";
    private long generation = 7;
    private UploadEngine.Response health = response(200, HEALTHY);
    private UploadEngine.Response upload = response(200, "{\"job_id\":\"job_1\"}");
    /**
     * Runs inside health() after the call is logged and before the reply, so a test can change the
     * account or the generation in the middle of the check.
     */
    private Runnable duringHealth = () -> {};
    private boolean sessionFault;

    private static UploadEngine.Response response(int status, String body) {
        return new UploadEngine.Response(status, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private final UploadEngine.Env env = new UploadEngine.Env() {
        @Override public String activeAccount() { return active; }
        @Override public long generation() { return generation; }
        @Override public long now() { return 1_800_000_000_000L; }
        @Override public JSONObject session(String account) throws Exception {
            // Lets the store-fault path run: reading the session fails.
            if (sessionFault) throw new IOException("session file unreadable");
            return new JSONObject().put("cookie", "jk_session=" + account);
        }
        @Override public void schedule(String account, String id, long delayMs) { scheduled.add(id + "@" + delayMs); }
    };

    private final UploadEngine.Transport transport = new UploadEngine.Transport() {
        @Override public UploadEngine.Response health() throws IOException {
            calls.add("health");
            duringHealth.run();
            if (health == null) throw new IOException("unreachable");
            return health;
        }
        @Override public UploadEngine.Response upload(JSONObject session, JSONObject fields, String id, byte[] image) {
            calls.add("upload " + id + " " + session.optString("cookie"));
            return upload;
        }
    };

    @Before
    public void draft() throws Exception {
        store = new OutboxStore(folder.getRoot(), new TestStores.MemoryVault(), new TestStores.PlainFiles(),
                new TestStores.Clock(), new Object());
        // The row starts pending with a cropId field, the kind of draft that needs treeContinuity;
        // the image bytes begin 0xff 0xd8, as a JPEG does.
        store.add("alice", "d1", new JSONObject().put("cropId", "c1"), 1, "pending", new byte[]{(byte) 0xff, (byte) 0xd8, 9});
    }

    private UploadEngine.Result run(int attempt) {
        return new UploadEngine(store, env, transport, new Object()).run("alice", "d1", attempt);
    }

    private String status() throws Exception {
        JSONObject row = store.meta("alice", "d1");
        return row.getString("status") + (row.has("error") ? ":" + row.getString("error") : "");
    }

    @Test
    public void aClaimedDraftIsPostedAndSubmitted() throws Exception {
        assertEquals(UploadEngine.Result.DONE, run(0));
        // Health is checked before the upload, and the upload carries the cookie built from the
        // active account's session.
        assertEquals(List.of("health", "upload d1 jk_session=alice"), calls);
        assertEquals("submitted", status());
        assertEquals("job_1", store.meta("alice", "d1").getString("jobId"));
        assertEquals(List.of(), scheduled);
    }

    @Test
    public void aCropNeedsTreeContinuityAndNetworkTroubleBacksOff() throws Exception {
        // A health reply with a good version but without treeContinuity blocks the crop draft, and
        // no upload is attempted.
        health = response(200, "{\"version\":\"2.4.0\"}");
        run(0);
        assertEquals(List.of("health"), calls);
        assertEquals("blocked:server_update_required", status());

        // An unreachable server puts the row back to pending with network_retry and schedules it
        // 30000 ms later, the first backoff step.
        health = null;
        run(0);
        assertEquals("pending:network_retry", status());
        assertEquals(List.of("d1@30000"), scheduled);
        // not due yet: rescheduled for the rest of the wait without a claim
        calls.clear();
        // Env.now never moves, so the whole 30000 ms wait remains and the same delay is scheduled
        // again.
        run(0);
        assertEquals(List.of(), calls);
        assertEquals(List.of("d1@30000", "d1@30000"), scheduled);
    }

    @Test
    public void aSwitchDuringTheHealthCheckReleasesTheClaim() throws Exception {
        // A generation bump during health releases the claim: the row returns to pending with no
        // error and is rescheduled at once, with delay 0.
        duringHealth = () -> generation++;
        run(0);
        assertEquals(List.of("health"), calls);
        assertEquals("pending", status());
        assertEquals(List.of("d1@0"), scheduled);

        // A switch to bob during health also leaves the row pending, but nothing is scheduled for
        // alice's draft.
        duringHealth = () -> active = "bob";
        scheduled.clear();
        run(0);
        assertEquals("pending", status());
        assertEquals(List.of(), scheduled);
        // the draft of an account that is no longer active is not claimed at all
        assertEquals(UploadEngine.Result.DONE, run(0));
        // The two earlier health calls are the only ones; the third run made none.
        assertEquals(2, calls.size());
        assertEquals("pending", status());
    }

    @Test
    public void onlyAReceiptLandsOnARowThatMovedOn() {
        // Which outcomes may land on a row in a given status: a failure on a row still uploading,
        // a receipt even on a pending or blocked row, but no network retry on a pending row and no
        // receipt on a row being edited.
        assertTrue(UploadEngine.acceptsOutcome("uploading", UploadPolicy.Decision.failed("http_404")));
        assertTrue(UploadEngine.acceptsOutcome("pending", UploadPolicy.Decision.submitted("j")));
        assertTrue(UploadEngine.acceptsOutcome("blocked", UploadPolicy.Decision.submitted("j")));
        assertFalse(UploadEngine.acceptsOutcome("pending", UploadPolicy.Decision.network()));
        assertFalse(UploadEngine.acceptsOutcome("editing", UploadPolicy.Decision.submitted("j")));
    }

    @Test
    public void aStoreFaultRetriesFourTimesThenFailsTheDraft() throws Exception {
        sessionFault = true;
        // Attempt 3 still returns RETRY and leaves the row pending; attempt 4 gives up and marks
        // the row failed with store_error.
        assertEquals(UploadEngine.Result.RETRY, run(3));
        assertEquals("pending", status());
        assertEquals(UploadEngine.Result.FAIL, run(4));
        assertEquals("failed:store_error", status());
        assertEquals(List.of(), calls);
    }
}
