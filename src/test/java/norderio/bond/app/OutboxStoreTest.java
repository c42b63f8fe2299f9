/*
 * Builds an `OutboxStore` over a temporary folder with an in-memory vault, plain files and a fixed
 * clock. It checks what the store repairs when it is opened again: a corrupt index is rebuilt from
 * the readable drafts, stray temp files are removed, an old single-file outbox is migrated and its
 * backup retired later, and unreadable input is counted as quarantined until acknowledged. Each
 * `open()` builds a new store over the same folder, vault and clock, so state carries over only
 * through what the previous store wrote.
 */
package norderio.bond.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The outbox's self-heal on open: index rebuild, legacy migration, quarantine accounting. */
public class OutboxStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final TestStores.MemoryVault vault = new TestStores.MemoryVault();
    private final TestStores.PlainFiles files = new TestStores.PlainFiles();
    private final TestStores.Clock clock = new TestStores.Clock();
    private final byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};

    /** The store as a new process opens it. */
    private OutboxStore open() {
        return new OutboxStore(folder.getRoot(), vault, files, clock, new Object());
    }

    /**
     * Turns each listed row into "id:status", so order and status are checked in one comparison.
     */
    private static List<String> ids(OutboxStore.Listing listing) {
        List<String> ids = new ArrayList<>();
        for (JSONObject row : listing.rows) ids.add(row.optString("clientRequestId") + ":" + row.optString("status"));
        return ids;
    }

    @Before
    public void twoDrafts() throws Exception {
        OutboxStore store = open();
        store.add("alice", "d2", new JSONObject().put("cropName", "Padi"), 20, "submitted", jpeg);
        store.add("alice", "d1", new JSONObject(), 10, "pending", jpeg);
    }

    @Test
    public void aCorruptIndexIsRebuiltFromTheReadableDrafts() throws Exception {
        OutboxStore store = open();
        File dir = store.dir("alice");
        // Overwrites the index with bytes that cannot be opened, which forces a rebuild from the
        // draft files on the next open.
        Files.write(new File(dir, "index").toPath(), "garbage-garbage-garbage-garbage".getBytes(StandardCharsets.UTF_8));
        // a file that claims another draft's id under its own name
        Files.copy(store.draftFile("alice", "d1").toPath(), store.draftFile("alice", "d3").toPath());
        Files.write(new File(dir, "d.stale.tmp").toPath(), new byte[]{1});

        OutboxStore.Listing listing = open().list("alice");
        // After the rebuild the order is d1 then d2, and d2 comes back "pending" rather than
        // "submitted", while its fields and image are kept.
        assertEquals(List.of("d1:pending", "d2:pending"), ids(listing));
        assertEquals("Padi", listing.rows.get(1).getJSONObject("fields").getString("cropName"));
        assertEquals(1, listing.quarantined);
        assertFalse(new File(dir, "d.stale.tmp").exists());
        assertArrayEquals(jpeg, open().readDraft("alice", "d2").image);
    }

    private File legacy(String account, String rows) throws Exception {
        File file = open().legacyFile(account);
        // The old outbox is sealed with "<account>:outbox" as both labels.
        Files.write(file.toPath(), vault.seal(account + ":outbox", account + ":outbox", rows.getBytes(StandardCharsets.UTF_8)));
        return file;
    }

    @Test
    public void anIntactLegacyOutboxIsMigratedThenItsBackupRetired() throws Exception {
        // old1 has a valid image and no `createdMs`; old2 has a `createdMs` but its image text is
        // not valid Base64.
        File file = legacy("carol", new JSONArray()
                .put(new JSONObject().put("clientRequestId", "old1").put("imageBase64", B64.encode(jpeg)))
                .put(new JSONObject().put("clientRequestId", "old2").put("createdMs", 3).put("imageBase64", "@@@"))
                .toString());
        OutboxStore store = open();
        // old1 migrates as "pending" and is stamped with the clock's current time. old2 becomes
        // "failed" with error "image_unreadable", and its raw Base64 is kept so nothing is lost.
        assertEquals(List.of("old1:pending", "old2:failed"), ids(store.list("carol")));
        assertEquals(clock.now, store.meta("carol", "old1").getLong("createdMs"));
        assertEquals("image_unreadable", store.meta("carol", "old2").getString("error"));
        assertEquals("@@@", store.readDraft("carol", "old2").rawBase64);
        assertFalse(file.exists());
        File backup = store.backupFile("carol");
        assertTrue(backup.exists());

        // The backup survives the open that migrated the data and is deleted by the next open.
        open().list("carol");
        assertFalse(backup.exists());
    }

    @Test
    public void aBrokenLegacyOutboxIsQuarantinedAndCounted() throws Exception {
        // Of the three elements, only old1 is a usable row. The bare number and the object without
        // a `clientRequestId` are counted as quarantined, and the count is flagged as approximate.
        legacy("alice", "[{\"clientRequestId\":\"old1\",\"imageBase64\":\"" + B64.encode(jpeg) + "\"}, 5, {\"fields\":{}}]");
        OutboxStore.Listing listing = open().list("alice");
        // Migrated rows are added after alice's existing drafts, which keep their own order and
        // statuses.
        assertEquals(List.of("d2:submitted", "d1:pending", "old1:pending"), ids(listing));
        assertEquals(1, listing.quarantined);
        assertTrue(listing.quarantinedApprox);
        assertFalse(open().backupFile("alice").exists());

        // a legacy file that no longer decrypts keeps the existing rows
        File unreadable = legacy("bob", "[]");
        // Replaces bob's sealed file with 40 zero bytes so that it no longer opens. Bob has no
        // drafts, the whole file counts as one quarantined item, and acknowledging clears it.
        Files.write(unreadable.toPath(), new byte[40]);
        OutboxStore store = open();
        assertEquals(List.of(), ids(store.list("bob")));
        assertEquals(1, store.list("bob").quarantined);
        store.acknowledgeQuarantine("bob");
        assertEquals(0, open().list("bob").quarantined);
        assertNull(store.readDraft("bob", "old1"));
    }
}
