package norderio.bond.app;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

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

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the app's classes across tests; a new process starts without these.
        for (String name : new String[]{"outbox", "photos", "revokes"}) {
            Field field = NativeStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field started = NativeRecovery.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        Device.install(app);
    }

    protected static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }
}
