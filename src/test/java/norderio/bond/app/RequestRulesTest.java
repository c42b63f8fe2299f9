/*
 * Calls the static checks of `JagaSyncPlugin` directly, with no bridge. The tests cover the path
 * and method allowlist for proxied requests, the narrow pagination query accepted on records, how
 * Set-Cookie text becomes a stored session or is refused, and which photo metadata combinations
 * are accepted.
 */
package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The plugin's rules: the route allowlist, the records query, session cookies, metadata. */
public class RequestRulesTest {
    @Test
    public void pathsThatCouldLeaveTheRouteAreRejected() {
        // Each path is refused for a different way of escaping the route: empty, relative,
        // scheme-relative, fragment, "@", raw and percent-encoded dot segments, backslash, encoded
        // slash, CRLF and an absolute URL.
        for (String path : new String[]{"", "api/health", "//service.example/api/health", "/api/health#x",
                "/api/health@evil", "/api/../api/health", "/api/%2e%2e/health", "/api\\health",
                "/api/farms/a%2Fb", "/api/health\r\nX: y", "https://evil/api/health"}) {
            assertFalse(path, JagaSyncPlugin.allowed(path, "GET"));
        }
        // A route that is allowed is still refused with a method outside its list.
        assertFalse(JagaSyncPlugin.allowed("/api/health", "TRACE"));
    }

    @Test
    public void eachRouteAllowsItsOwnMethods() {
        assertTrue(JagaSyncPlugin.allowed("/api/auth/login", "POST"));
        assertFalse(JagaSyncPlugin.allowed("/api/auth/login", "GET"));
        assertTrue(JagaSyncPlugin.allowed("/api/farms/f-1", "PUT"));
        assertFalse(JagaSyncPlugin.allowed("/api/farms/f-1", "GET"));
        assertTrue(JagaSyncPlugin.allowed("/api/photos/p_1", "GET"));
        assertTrue(JagaSyncPlugin.allowed("/api/photos/p_1/thumbnail", "GET"));
        // Query strings are refused everywhere except on the records listing.
        assertFalse(JagaSyncPlugin.allowed("/api/photos/p_1/thumbnail?size=9", "GET"));
        assertTrue(JagaSyncPlugin.allowed("/api/records/r1/reanalyze", "POST"));
        assertFalse(JagaSyncPlugin.allowed("/api/records/r1/reanalyze?x=1", "POST"));
        assertTrue(JagaSyncPlugin.allowed("/api/records?limit=50&cursor=ab%3D", "GET"));
        // On records, only `limit` and `cursor` keys are accepted.
        assertFalse(JagaSyncPlugin.allowed("/api/records?limit=50&admin=1", "GET"));
        assertFalse(JagaSyncPlugin.allowed("/api/unknown", "GET"));
    }

    @Test
    public void recordsQueryTakesBoundedPagination() {
        // `limit` must be between 1 and 500. `cursor` may contain percent escapes, which must be
        // complete.
        assertTrue(JagaSyncPlugin.recordsQueryAllowed("limit=500"));
        assertTrue(JagaSyncPlugin.recordsQueryAllowed("cursor=a%3D"));
        // Also refused: an empty query, a repeated key, a trailing "&", an empty cursor, a
        // malformed escape, ".." and a space.
        for (String query : new String[]{"", "limit=0", "limit=501", "limit=1000", "limit=5&limit=6", "limit=5&",
                "cursor=", "cursor=%4", "cursor=%zz", "cursor=a..b", "cursor=a&b", "cursor=a b"}) {
            assertFalse(query, JagaSyncPlugin.recordsQueryAllowed(query));
        }
    }

    @Test
    public void aSessionNeedsALiveSessionCookie() throws Exception {
        // Each line is one Set-Cookie header. Only the name=value pairs are kept, joined with ";
        // ". The CSRF value comes from `jk_csrf` when present and from the body value otherwise.
        // Max-Age 3600 gives an expiry of about now + 3,600,000 ms, and the check allows up to 10
        // s of drift.
        JSONObject session = JagaSyncPlugin.cookieSession("jk_session=abc; Max-Age=3600; Path=/\njk_csrf=t1", "body-csrf");
        assertEquals("jk_session=abc; jk_csrf=t1", session.getString("cookie"));
        assertEquals("t1", session.getString("csrf"));
        long expires = session.getLong("expiresAtMs") - System.currentTimeMillis();
        assertTrue(expires > 3_590_000L && expires <= 3_600_000L);
        // Max-Age is matched case-insensitively, and with no `jk_csrf` cookie the body's CSRF
        // value is used.
        assertEquals("body-csrf", JagaSyncPlugin.cookieSession("jk_session=abc; max-age=60", "body-csrf").getString("csrf"));

        // Refused: a zero Max-Age, no expiry at all, an empty session value, no `jk_session`
        // cookie, null input and an Expires date in the past.
        assertNull(JagaSyncPlugin.cookieSession("jk_session=abc; Max-Age=0", ""));
        assertNull(JagaSyncPlugin.cookieSession("jk_session=abc; Path=/", ""));
        assertNull(JagaSyncPlugin.cookieSession("jk_session=; Max-Age=60", ""));
        assertNull(JagaSyncPlugin.cookieSession("other=abc; Max-Age=60", ""));
        assertNull(JagaSyncPlugin.cookieSession(null, ""));
        assertNull(JagaSyncPlugin.cookieSession("jk_session=abc; Expires=Thu, 01 Jan 2015 00:00:00 GMT", ""));
        assertTrue(JagaSyncPlugin.validSessionCookie("jk_session=abc; Expires=Fri, 01 Jan 2100 00:00:00 GMT"));
        // only the first jk_session line with an expiry decides
        assertFalse(JagaSyncPlugin.validSessionCookie("jk_session=a; Max-Age=0\njk_session=b; Max-Age=60"));
    }

    @Test
    public void metadataMustBePairedWgs84WithKnownProvenance() throws Exception {
        // Both coordinates are present and within range, with a known source and an accuracy given
        // alongside "gps"; the all-null form is accepted too.
        JagaSyncPlugin.validateMetadata(new JSONObject("{\"lat\":1.5,\"lng\":103.2,\"locationSource\":\"gps\",\"accuracy\":4}"));
        JagaSyncPlugin.validateMetadata(new JSONObject("{\"lat\":null,\"lng\":null,\"locationSource\":null}"));
        // Refused: one coordinate without the other, latitude beyond ±90, longitude beyond ±180,
        // an unknown source, and accuracy given with "manual" or with no source.
        for (String bad : new String[]{"{\"lat\":1.5}", "{\"lat\":1.5,\"lng\":null}", "{\"lat\":91,\"lng\":0}",
                "{\"lat\":0,\"lng\":-180.5}", "{\"locationSource\":\"satellite\"}",
                "{\"locationSource\":\"manual\",\"accuracy\":3}", "{\"accuracy\":3}"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> JagaSyncPlugin.validateMetadata(new JSONObject(bad)));
        }
    }
}
