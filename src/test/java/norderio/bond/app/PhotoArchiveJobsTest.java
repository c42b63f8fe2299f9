/*
 * Stores a photo with location metadata through the bridge and reads it back, then deletes it.
 * Reads are tied to the account that is currently signed in. A second test exports a stored photo
 * to the gallery and checks the bytes through the returned content URI.
 */
package norderio.bond.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.InputStream;
import java.util.List;

import norderio.bond.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;

public class PhotoArchiveJobsTest extends AppTest {
    @Test
    public void photoRoundTripsForItsAccountOnlyUntilDeleted() throws Exception {
        device = Device.launch(MainActivity.class);
        byte[] jpeg = jpeg(8, 6);
        signedIn("alice");
        // Numeric metadata values must come back unchanged in type and order, because the
        // comparison below is on the serialized string.
        JSONObject metadata = json("lat", 1.5, "lng", 103.25, "locationSource", "gps", "accuracy", 5);
        JSONObject put = device.call("photoPut", json("accountId", "alice", "photoId", "p1",
                "imageBase64", B64.encode(jpeg), "metadata", metadata));
        assertTrue(put.toString(), put.getBoolean("success"));

        JSONObject got = device.call("photoGet", json("accountId", "alice", "photoId", "p1")).getJSONObject("data");
        assertArrayEquals(jpeg, B64.decode(got.getString("imageBase64")));
        assertEquals(metadata.toString(), got.getJSONObject("metadata").toString());

        signedIn("bob");
        // Asking for alice's photo while bob is the active account fails outright, whereas bob
        // asking for his own missing p1 succeeds with `found` false.
        assertFalse(device.call("photoGet", json("accountId", "alice", "photoId", "p1")).getBoolean("success"));
        JSONObject bobs = device.call("photoGet", json("accountId", "bob", "photoId", "p1")).getJSONObject("data");
        assertFalse(bobs.getBoolean("found"));

        signedIn("alice");
        // The delete carries no accountId; alice has been made active again just before it.
        JSONObject deleted = device.call("photoDelete", json("photoId", "p1")).getJSONObject("data");
        assertTrue(deleted.getBoolean("deleted"));
        JSONObject after = device.call("photoGet", json("accountId", "alice", "photoId", "p1")).getJSONObject("data");
        assertFalse(after.getBoolean("found"));
    }

    @Test
    public void exportWritesTheJpegIntoTheGallery() throws Exception {
        device = Device.launch(MainActivity.class);
        byte[] jpeg = jpeg(8, 6);
        signedIn("alice");
        device.call("photoPut", json("accountId", "alice", "photoId", "p2",
                "imageBase64", B64.encode(jpeg), "metadata", json("locationSource", "unknown")));

        JSONObject reply = device.call("photoExport", json("accountId", "alice", "photoId", "p2"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        Uri uri = Uri.parse(reply.getJSONObject("data").getString("uri"));
        // Reads the exported image back through the content resolver to prove that the URI serves
        // exactly the stored JPEG bytes.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // The gallery entry's display name is built from the photo id.
        assertEquals(List.of("JagaKebond-p2.jpg " + jpeg.length + " bytes"), device.gallery());
    }
}
