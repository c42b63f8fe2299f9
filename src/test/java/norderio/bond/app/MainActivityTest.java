/*
 * Launches `MainActivity` and checks two things: that the "JagaSync" plugin is registered on its
 * bridge, and that a bridge call to "lock" with no options returns success with the data
 * {"ok":true}.
 */
package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import norderio.bond.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startRegistersThePluginAndAnswersTheBridge() throws Exception {
        device = Device.launch(MainActivity.class);
        assertNotNull(device.activity().getBridge().getPlugin("JagaSync"));

        JSONObject reply = device.call("lock", null);
        assertTrue(reply.getBoolean("success"));
        assertEquals("{\"ok\":true}", reply.getJSONObject("data").toString());
    }
}
