package norderio.bond.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import norderio.bond.stubs.BackendStandIn;
import norderio.bond.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;

/** The upload and revoke workers through WorkManager, and recovery at start. */
public class WorkJobsTest extends AppTest {
    private final byte[] jpeg;

    public WorkJobsTest() throws Exception {
        // Made once per test, so the bytes enqueued and the photo read back can be compared
        // exactly.
        jpeg = jpeg(8, 6);
    }

    private void registerAndEnqueue() throws Exception {
        device = Device.launch(MainActivity.class);
        request("POST", "/api/auth/register", json("email", "siti@example.com", "password", "padi-2026"));
        // The image goes in as base64 and the fields as strings; d1 is the draft id that the list
        // and the backend's record later show.
        assertTrue(device.call("enqueue", json("accountId", "siti", "clientRequestId", "d1",
                "imageBase64", B64.encode(jpeg), "fields", json("cropName", "Padi", "lat", "1.5", "lng", "103.2")))
                .getBoolean("success"));
    }

    private JSONObject draft() throws Exception {
        // The first of siti's drafts, which is the only one each test enqueues.
        return device.call("list", json("accountId", "siti")).getJSONObject("data").getJSONArray("drafts").getJSONObject(0);
    }

    @Test
    public void anEnqueuedDraftIsUploadedAndTheBackendHoldsItsPhoto() throws Exception {
        registerAndEnqueue();
        assertEquals(List.of("UploadWorker success"), device.work());
        JSONObject submitted = draft();
        assertEquals("submitted", submitted.getString("status"));

        JSONObject record = request("GET", "/api/records?limit=10", null).getJSONObject("data").getJSONObject("body")
                .getJSONArray("records").getJSONObject(0);
        // The record holds the job id the draft stored, which ties the receipt to the record.
        assertEquals(submitted.getString("jobId"), record.getString("jobId"));
        assertEquals("Padi", record.getJSONObject("fields").getString("cropName"));
        JSONObject photo = request("GET", "/api/photos/" + record.getString("photoId"), null).getJSONObject("data");
        assertEquals("base64", photo.getString("encoding"));
        // The photo comes back base64-encoded and must decode to the exact JPEG sent.
        assertArrayEquals(jpeg, B64.decode(photo.getString("body")));
    }

    @Test
    public void anUploadWhileOfflineWaitsAndIsSubmittedLater() throws Exception {
        registerAndEnqueue();
        BackendStandIn.setOffline(true);
        // With connections dropped, the worker leaves the draft pending with network_retry and a
        // next attempt in the future.
        device.work();
        JSONObject waiting = draft();
        assertEquals("pending", waiting.getString("status"));
        assertEquals("network_retry", waiting.getString("error"));
        long next = waiting.getLong("nextAttemptAtMs");
        assertTrue(next > System.currentTimeMillis());

        BackendStandIn.setOffline(false);
        // Nothing runs yet, since that attempt is still ahead; the test then sleeps on the real
        // clock until 100 ms past it.
        assertEquals(List.of(), device.work());
        Thread.sleep(next - System.currentTimeMillis() + 100);
        assertEquals(List.of("UploadWorker success"), device.work());
        assertEquals("submitted", draft().getString("status"));
    }

    @Test
    public void aLogoutQueuedOfflineIsSentWhenOnline() throws Exception {
        registerAndEnqueue();
        String token = NativeStore.session(app, "siti").getString("cookie").substring("jk_session=".length());
        BackendStandIn.setOffline(true);
        JSONObject logout = request("POST", "/api/auth/logout", json());
        // The logout fails with a generic message, yet the app signs out locally and keeps one
        // revoke queued for siti.
        assertEquals("Native request failed safely", logout.getJSONObject("error").getString("message"));
        assertNull(NativeStore.activeAccount(app));
        assertEquals(1, NativeStore.revokes(app).ids("siti").size());
        BackendStandIn.setOffline(false);

        // Once online, the queued revoke ends the session at the backend and leaves the queue
        // empty.
        assertEquals(List.of("RevokeWorker success"), device.work());
        assertFalse(BackendStandIn.sessionActive(token));
        assertTrue(NativeStore.revokes(app).ids("siti").isEmpty());
    }

    @Test
    public void startingTheAppRecoversAnInterruptedUpload() throws Exception {
        registerAndEnqueue();
        // a process that died mid-upload: the row is left uploading and its work is gone
        NativeStore.outbox(app).update("siti", "d1", row -> row.put("status", "uploading") != null);
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        device.activity().finish();
        newProcess();

        device = Device.launch(MainActivity.class);
        // Launching should schedule recovery; the loop polls WorkManager every 10 ms for enqueued
        // work under the upload tag and fails after 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (WorkManager.getInstance(app).getWorkInfosByTag(UploadScheduler.TAG).get().stream()
                .noneMatch(info -> info.getState() == WorkInfo.State.ENQUEUED)) {
            assertTrue("recovery scheduled nothing", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Recovery put the row back to pending before the worker ran and submitted it.
        assertEquals("pending", draft().getString("status"));
        assertEquals(List.of("UploadWorker success"), device.work());
        assertEquals("submitted", draft().getString("status"));
    }
}
