/*
 * Checks `RecoveryPlanner` against a table of drafts that pairs each draft status with a
 * background-work state. It checks which drafts get a plan, with what delay and whether existing
 * work is replaced, and how each row's stored status is rewritten. It also checks `RevokeQueue`
 * expiry, its split between status codes that are retried and those that are final, and that an
 * entry which no longer opens is dropped. Both use an in-memory vault and a fixed clock.
 */
package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Recovery plans per draft status and work state; the revoke journal's retry and expiry. */
public class RecoveryAndRevokeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final TestStores.MemoryVault vault = new TestStores.MemoryVault();
    private final TestStores.Clock clock = new TestStores.Clock();
    private final byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1};

    /**
     * Each row is {id, status, extra JSON}. The draft is added with `createdMs` 1, and every key
     * of the extra JSON is then written into its stored row.
     */
    private OutboxStore outbox(Object[][] rows) throws Exception {
        OutboxStore store = new OutboxStore(folder.getRoot(), vault, new TestStores.PlainFiles(), clock, new Object());
        for (Object[] r : rows) {
            store.add("alice", (String) r[0], new JSONObject(), 1, (String) r[1], jpeg);
            JSONObject extra = new JSONObject((String) r[2]);
            store.update("alice", (String) r[0], row -> {
                for (String key : extra.keySet()) row.put(key, extra.get(key));
                return true;
            });
        }
        return store;
    }

    /**
     * Renders each plan as "id@delayMs", with " replace" added when existing work is to be
     * replaced.
     */
    private static List<String> plans(List<RecoveryPlanner.Plan> plans) {
        List<String> out = new ArrayList<>();
        for (RecoveryPlanner.Plan p : plans) out.add(p.id + "@" + p.delayMs + (p.replace ? " replace" : ""));
        return out;
    }

    @Test
    public void eachDraftIsPlannedByItsStatusAndItsWork() throws Exception {
        long now = clock.now;
        OutboxStore store = outbox(new Object[][]{
                {"up-none", "uploading", "{}"},
                {"up-running", "uploading", "{}"},
                {"wait-server", "pending", "{\"error\":\"rate_limited\",\"nextAttemptAtMs\":" + (now + 5000) + "}"},
                {"wait-own", "pending", "{\"error\":\"network_retry\",\"nextAttemptAtMs\":" + (now + 5000) + "}"},
                {"pending-waiting", "pending", "{}"},
                {"blocked-auth", "blocked", "{\"error\":\"authentication_required\"}"},
                {"blocked-mismatch", "blocked", "{\"error\":\"account_mismatch\"}"},
                {"failed-server", "failed", "{\"error\":\"server_failures\",\"srvFails\":10}"},
                {"failed-conflict", "failed", "{\"error\":\"idempotency_conflict\"}"},
        });
        // Drafts missing from this map have no work at all. The lookup ignores its account
        // argument and returns the same map.
        Map<String, RecoveryPlanner.State> work = Map.of(
                "up-running", RecoveryPlanner.State.RUNNING,
                "wait-own", RecoveryPlanner.State.WAITING,
                "pending-waiting", RecoveryPlanner.State.WAITING);
        List<RecoveryPlanner.Plan> plans = RecoveryPlanner.run(store, "alice", account -> work, now);
        // up-none has no work, so it is reset to "pending" and planned at 0. wait-server waits out
        // its server time: 5000 = nextAttemptAtMs − now. wait-own has its own waiting retry, so it
        // is replaced at 0 and the retry time is cleared. up-running, pending-waiting,
        // blocked-mismatch and failed-conflict get no plan. failed-server is revived.
        assertEquals(List.of("up-none@0", "wait-server@5000", "wait-own@0 replace", "blocked-auth@0", "failed-server@0"),
                plans(plans));
        assertEquals("pending", store.meta("alice", "up-none").getString("status"));
        assertEquals("uploading", store.meta("alice", "up-running").getString("status"));
        assertFalse(store.meta("alice", "wait-own").has("nextAttemptAtMs"));
        JSONObject revived = store.meta("alice", "failed-server");
        assertEquals("pending", revived.getString("status"));
        assertFalse(revived.has("srvFails") || revived.has("error"));

        // Returns true here, and only the "account_mismatch" block is released;
        // "authentication_required" stays blocked.
        assertTrue(RecoveryPlanner.releaseAfterLogin(store, "alice"));
        assertEquals("pending", store.meta("alice", "blocked-mismatch").getString("status"));
        assertEquals("blocked", store.meta("alice", "blocked-auth").getString("status"));
    }

    @Test
    public void anUnknownWorkStateLeavesUploadsAlone() throws Exception {
        OutboxStore store = outbox(new Object[][]{{"up", "uploading", "{}"}, {"p", "pending", "{}"}});
        // When the work-state lookup throws, nothing is known about running work. The uploading
        // draft is left as it is, while the pending one is still planned at 0.
        List<RecoveryPlanner.Plan> plans = RecoveryPlanner.run(store, "alice", account -> {
            throw new IllegalStateException("WorkManager timed out");
        }, clock.now);
        assertEquals(List.of("p@0"), plans(plans));
        assertEquals("uploading", store.meta("alice", "up").getString("status"));
    }

    @Test
    public void revokesRetryOnTransientStatusesAndExpire() throws Exception {
        RevokeQueue queue = new RevokeQueue(folder.getRoot(), vault, new TestStores.PlainFiles(), clock, new Object());
        // A null CSRF is stored as "", and an expiry 60 s ahead is not yet expired.
        String live = queue.add("alice", "jk_session=a", null, clock.now + 60_000);
        RevokeQueue.Entry entry = queue.read("alice", live);
        assertEquals("", entry.csrf);
        assertFalse(queue.expired(entry));
        // An expiry equal to the current time already counts as expired.
        assertTrue(queue.expired(queue.read("alice", queue.add("alice", "jk_session=b", "c", clock.now))));
        // An expiry of 0 falls back to an age limit: the entry expires once the clock has moved
        // more than `MAX_AGE_MS` past the time it was added.
        String noExpiry = queue.add("alice", "jk_session=c", "c", 0);
        assertFalse(queue.expired(queue.read("alice", noExpiry)));
        clock.now += RevokeQueue.MAX_AGE_MS + 1;
        assertTrue(queue.expired(queue.read("alice", noExpiry)));

        // Redirects, timeouts, "too early", rate limiting and server errors are retried; success
        // and other client errors are final.
        for (int status : new int[]{301, 408, 425, 429, 500, 503}) assertTrue(status + "", RevokeQueue.shouldRetry(status));
        for (int status : new int[]{200, 204, 400, 401, 403, 404}) assertFalse(status + "", RevokeQueue.shouldRetry(status));

        // an entry that no longer opens is dropped with its key
        File file = new File(folder.getRoot(), StoreNames.fileKey("alice") + ".revoke." + live);
        Files.write(file.toPath(), new byte[40]);
        assertNull(queue.read("alice", live));
        assertFalse(file.exists());
        assertFalse(vault.hasKey("alice:revoke:" + live));
        assertEquals(2, queue.ids("alice").size());
    }
}
