/*
 * Gives each Robolectric job test a fresh application context and a device that behaves like a
 * newly started process. Before every test, `freshDevice` clears the static caches in
 * `NativeStore` and the `NativeRecovery` start flag, then installs the `Device` hooks. That order
 * matters because the statics outlive a single test in the shared class loader. Subclasses then
 * launch an activity into `device` and drive the plugin with the `request`, `signedIn`, `jpeg` and
 * `json` helpers.
 */
package norderio.bond.app;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import norderio.bond.stubs.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh app process on a device with every stand-in installed, for the job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context app;
    /**
     * Stays null until a subclass calls `Device.launch`, so `request` fails with a
     * NullPointerException if it is used before a launch.
     */
    protected Device device;

    @Before
    public void freshDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before `Device.install` so that nothing the install triggers can see cached store
        // objects or a recovery flag left by an earlier test.
        newProcess();
        Device.install(app);
    }

    /** Robolectric keeps the app's classes across tests; a new process starts without these. */
    protected static void newProcess() throws Exception {
        // Sets each static cache back to null, so the next access in the test starts from an empty
        // cache as a new process would.
        for (String name : new String[]{"outbox", "photos", "revokes"}) {
            Field field = NativeStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clears the once-per-process guard; without this, recovery would count as already started
        // for every test after the first.
        Field started = NativeRecovery.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
    }

    /** A request through the plugin's backend proxy, as the page makes it; the bridge's whole reply. */
    protected JSONObject request(String method, String path, JSONObject body) throws Exception {
        JSONObject options = json("method", method, "path", path);
        // A null body leaves the key out entirely rather than sending a JSON null.
        if (body != null) options.put("body", body);
        return device.call("request", options);
    }

    /** Makes the account active with a saved session, as a sign-in does. */
    protected void signedIn(String account) throws Exception {
        // The cookie and CSRF values are built from the account name so that sessions stay
        // distinct, and the expiry lies one hour (3,600,000 ms) after the current wall-clock time.
        NativeStore.saveSession(app, account, json("cookie", "jk_session=" + account,
                "csrf", "csrf-" + account, "expiresAtMs", System.currentTimeMillis() + 3_600_000L));
        NativeStore.setActive(app, account);
    }

    /** A real JPEG of the given size. */
    protected static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Sets one pixel so the image is not uniformly black, then encodes it with ImageIO's JPEG
        // writer to produce real JPEG bytes.
        image.setRGB(0, 0, 0x2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Reads keys at even indexes and values at odd ones, so json("a", 1, "b", 2) gives
     * {"a":1,"b":2}. An odd-length list throws ArrayIndexOutOfBoundsException, and a non-String
     * key throws ClassCastException.
     */
    protected static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }
}
