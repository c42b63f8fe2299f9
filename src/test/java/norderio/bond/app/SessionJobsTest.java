package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import norderio.bond.stubs.BackendStandIn;
import norderio.bond.stubs.Device;
import norderio.bond.stubs.GoogleSignInStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** request, googleSignIn, activate, lock, exitApp and the back button, as the page calls them. */
public class SessionJobsTest extends AppTest {

    @Before
    public void launch() {
        device = Device.launch(MainActivity.class);
    }

    private JSONObject register(String email) throws Exception {
        return request("POST", "/api/auth/register", json("email", email, "password", "padi-2026")).getJSONObject("data");
    }

    private String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void requestSignsInAndSendsTheStoredSession() throws Exception {
        assertEquals(201, register("siti@example.com").getInt("status"));
        assertEquals("siti", NativeStore.activeAccount(app));
        String cookie = NativeStore.session(app, "siti").getString("cookie");
        assertTrue(BackendStandIn.sessionActive(cookie.substring("jk_session=".length())));

        // No cookie is passed here: the stored session of the active account is all that
        // authenticates the call.
        JSONObject me = request("GET", "/api/auth/me", null).getJSONObject("data");
        assertEquals("siti", me.getJSONObject("body").getJSONObject("account").getString("id"));
        // logout carries the stored CSRF token too, and ends the session at the backend
        assertEquals(200, request("POST", "/api/auth/logout", json()).getJSONObject("data").getInt("status"));
        assertFalse(BackendStandIn.sessionActive(cookie.substring("jk_session=".length())));
        assertNull(NativeStore.activeAccount(app));
    }

    @Test
    public void aWrongPasswordSavesNoSession() throws Exception {
        register("siti@example.com");
        // lock leaves no account active, so the null after the 401 shows that the failed login
        // saved nothing.
        device.call("lock", null);
        JSONObject login = request("POST", "/api/auth/login", json("email", "siti@example.com", "password", "wrong-pass"))
                .getJSONObject("data");
        assertEquals(401, login.getInt("status"));
        assertNull(NativeStore.activeAccount(app));
    }

    @Test
    public void aDisallowedRouteIsRejected() throws Exception {
        // A route outside the allowed set fails on the native side with this message, unlike a
        // backend error such as the 401 above, which comes back under data with its status.
        assertEquals("Request route is not allowed", error(request("GET", "/api/admin/users", null)));
    }

    @Test
    public void googleSignInGivesAnIdTokenTheBackendSignsInWith() throws Exception {
        GoogleSignInStandIn.deviceAccount = "farmer@example.com";
        String clientId = request("GET", "/api/auth/google/config", null).getJSONObject("data")
                .getJSONObject("body").getString("clientId");
        String nonce = request("POST", "/api/auth/google/nonce", json()).getJSONObject("data")
                .getJSONObject("body").getString("nonce");
        JSONObject token = device.call("googleSignIn", json("serverClientId", clientId, "nonce", nonce));
        assertTrue(token.toString(), token.getBoolean("success"));

        JSONObject signIn = request("POST", "/api/auth/google",
                json("idToken", token.getJSONObject("data").getString("idToken"))).getJSONObject("data");
        assertEquals(200, signIn.getInt("status"));
        assertEquals("farmer", NativeStore.activeAccount(app));

        JSONObject invalid = device.call("googleSignIn", json("serverClientId", clientId, "nonce", "short"));
        assertEquals("google_invalid_request", invalid.getJSONObject("error").getString("code"));
        GoogleSignInStandIn.deviceAccount = null;
        // With no device account the same well-formed nonce gives google_no_credential, so this
        // failure carries a different code from a bad request.
        JSONObject none = device.call("googleSignIn", json("serverClientId", clientId, "nonce", nonce));
        assertEquals("google_no_credential", none.getJSONObject("error").getString("code"));
    }

    @Test
    public void activateSwitchesOnlyToAnAccountWithASavedSession() throws Exception {
        register("alice@example.com");
        register("bob@example.com");
        assertEquals("bob", NativeStore.activeAccount(app));
        // alice can be activated although bob's later register made bob active, because her
        // session was saved when she registered.
        JSONObject activated = device.call("activate", json("accountId", "alice"));
        assertTrue(activated.toString(), activated.getBoolean("success"));
        assertEquals("alice", NativeStore.activeAccount(app));
        // carol never registered, so there is no saved session to switch to.
        assertEquals("Authentication required", error(device.call("activate", json("accountId", "carol"))));
    }

    @Test
    public void lockDropsTheActiveSession() throws Exception {
        signedIn("alice");
        long generation = NativeStore.generation(app);
        device.call("lock", null);
        assertNull(NativeStore.activeAccount(app));
        assertEquals(generation + 1, NativeStore.generation(app));
    }

    @Test
    public void exitAppFinishesOrMovesToTheBackground() throws Exception {
        // With background true the task moves to the back and the activity keeps running; with no
        // arguments exitApp finishes it.
        assertTrue(device.call("exitApp", json("background", true)).getBoolean("success"));
        assertTrue(shadowOf(device.activity()).isTaskMovedToBack());
        assertFalse(device.activity().isFinishing());
        device.call("exitApp", null);
        assertTrue(device.activity().isFinishing());
    }

    @Test
    public void backGoesToTheLoadedPageElseFinishes() throws Exception {
        assertEquals("finished", device.back());
        // The first back finished the activity because no page had loaded; resetting the shadow's
        // flag lets the second press be checked on the same activity.
        shadowOf(device.activity()).resetIsFinishing();
        device.pageLoaded();
        // Once a page has loaded, back is handed to it as a jagaBack event on document, and the
        // activity stays open.
        assertEquals("window.Capacitor.triggerEvent(\"jagaBack\", \"document\")", device.back());
        assertFalse(device.activity().isFinishing());
    }
}
