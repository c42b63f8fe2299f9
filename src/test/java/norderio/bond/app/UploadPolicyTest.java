/*
 * Checks the pure rules behind uploads, with every time fixed around NOW so that no test reads the
 * clock. forUpload and forHealth turn a reply into a Decision, or into null to go ahead, which
 * outcome() prints as kind:error or proceed. apply then rewrites a draft row's status, counters
 * and next attempt and sets scheduleDelayMs; backoffMs and RetryAfterPolicy give the waits, and
 * SyncStatusPolicy.healthDecision reduces a health reply to the state string that forHealth reads.
 */
package norderio.bond.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The upload outcome rules: status and health mapping, row mutations, backoff, Retry-After. */
public class UploadPolicyTest {
    private static final long NOW = 1_800_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private static String outcome(UploadPolicy.Decision d) {
        return d == null ? "proceed" : d.kind + ":" + d.error;
    }

    @Test
    public void uploadStatusesMapToOutcomes() {
        // 200 and 201 both count as submitted when job_id is a string; a numeric job_id or one
        // with a slash is a server-side invalid_receipt.
        assertEquals("SUBMITTED:null", outcome(UploadPolicy.forUpload(201, null, "{\"job_id\":\"j-1\"}", NOW)));
        assertEquals("j-1", UploadPolicy.forUpload(200, null, "{\"job_id\":\"j-1\"}", NOW).jobId);
        assertEquals("SERVER:invalid_receipt", outcome(UploadPolicy.forUpload(200, null, "{\"job_id\":7}", NOW)));
        assertEquals("SERVER:invalid_receipt", outcome(UploadPolicy.forUpload(200, null, "{\"job_id\":\"a/b\"}", NOW)));
        // 403 blocks for authentication; 409 blocks only when the body's code is account_mismatch
        // and otherwise fails for good as an idempotency conflict.
        assertEquals("BLOCKED:authentication_required", outcome(UploadPolicy.forUpload(403, null, "", NOW)));
        assertEquals("BLOCKED:account_mismatch",
                outcome(UploadPolicy.forUpload(409, null, "{\"code\":\"account_mismatch\"}", NOW)));
        assertEquals("FAILED:idempotency_conflict", outcome(UploadPolicy.forUpload(409, null, "{}", NOW)));
        // 503 defers when Retry-After parses, here 5 s; a blank header makes it a plain server
        // error named after the status.
        assertEquals("DEFER:server_busy", outcome(UploadPolicy.forUpload(503, "5", "", NOW)));
        assertEquals("SERVER:http_503", outcome(UploadPolicy.forUpload(503, " ", "", NOW)));
        assertEquals("FAILED:photo_too_large", outcome(UploadPolicy.forUpload(413, null, "", NOW)));
        // The 422 detail is trimmed, and its whitespace runs, newline included, become single
        // spaces after an invalid: prefix; a body that is not JSON gives invalid_request.
        assertEquals("FAILED:invalid:bad field", outcome(UploadPolicy.forUpload(422, null, "{\"detail\":\" bad\\n field \"}", NOW)));
        assertEquals("FAILED:invalid_request", outcome(UploadPolicy.forUpload(422, null, "not json", NOW)));
        // A redirect (302) and 425 count as network trouble, 502 is a server error and 404 a final
        // failure.
        assertEquals("NETWORK:network_retry", outcome(UploadPolicy.forUpload(302, null, "", NOW)));
        assertEquals("NETWORK:network_retry", outcome(UploadPolicy.forUpload(425, null, "", NOW)));
        assertEquals("SERVER:http_502", outcome(UploadPolicy.forUpload(502, null, "", NOW)));
        assertEquals("FAILED:http_404", outcome(UploadPolicy.forUpload(404, null, "", NOW)));

        // Retry-After 120 defers 120000 ms; queue_full is kept as serverCode, while an unknown
        // code such as other becomes null.
        UploadPolicy.Decision limited = UploadPolicy.forUpload(429, "120", "{\"code\":\"queue_full\"}", NOW);
        assertEquals(120_000L, limited.deferMs);
        assertEquals("queue_full", limited.serverCode);
        assertNull(UploadPolicy.forUpload(429, null, "{\"code\":\"other\"}", NOW).serverCode);
    }

    @Test
    public void healthStatesMapToOutcomes() {
        // compatible goes ahead and incompatible blocks; retry or an unreadable http_x is a server
        // error; 429 defers, 503 defers only with Retry-After, 408 is network trouble and 404
        // blocks.
        assertEquals("proceed", outcome(UploadPolicy.forHealth("compatible", null, NOW)));
        assertEquals("BLOCKED:server_update_required", outcome(UploadPolicy.forHealth("incompatible", null, NOW)));
        assertEquals("SERVER:health_invalid_response", outcome(UploadPolicy.forHealth("retry", null, NOW)));
        assertEquals("SERVER:health_invalid_response", outcome(UploadPolicy.forHealth("http_x", null, NOW)));
        assertEquals("DEFER:rate_limited", outcome(UploadPolicy.forHealth("http_429", null, NOW)));
        assertEquals("DEFER:server_busy", outcome(UploadPolicy.forHealth("http_503", "30", NOW)));
        assertEquals("SERVER:health_http_503", outcome(UploadPolicy.forHealth("http_503", null, NOW)));
        assertEquals("NETWORK:network_retry", outcome(UploadPolicy.forHealth("http_408", null, NOW)));
        assertEquals("BLOCKED:health_http_404", outcome(UploadPolicy.forHealth("http_404", null, NOW)));
    }

    @Test
    public void healthBodyDecidesCompatibility() {
        String ok = "{\"version\":\"2.4.0\",\"capabilities\":{\"treeContinuity\":true}}";
        // With the third argument true, the body needs capabilities.treeContinuity as the JSON
        // boolean true, so the string "true" fails; with false, the version alone decides.
        assertEquals("compatible", SyncStatusPolicy.healthDecision(200, ok, true));
        // Any status other than 200 becomes http_ plus the status, whatever the body holds.
        assertEquals("http_502", SyncStatusPolicy.healthDecision(502, ok, true));
        assertEquals("incompatible", SyncStatusPolicy.healthDecision(200, "{\"version\":\"2.4.0\"}", true));
        assertEquals("compatible", SyncStatusPolicy.healthDecision(200, "{\"version\":\"2.4.0\"}", false));
        assertEquals("incompatible", SyncStatusPolicy.healthDecision(200,
                "{\"version\":\"2.4.0\",\"capabilities\":{\"treeContinuity\":\"true\"}}", true));
        // Both major version 3 and 2.0.9 fall outside the accepted range.
        assertEquals("incompatible", SyncStatusPolicy.healthDecision(200, "{\"version\":\"3.0.0\"}", false));
        assertEquals("incompatible", SyncStatusPolicy.healthDecision(200, "{\"version\":\"2.0.9\"}", false));
        // An unusable body gives retry, not incompatible: a numeric version, text after the
        // object, or a version ending in a dot; pre-release and build suffixes are allowed.
        assertEquals("retry", SyncStatusPolicy.healthDecision(200, "{\"version\":2.4}", false));
        assertEquals("retry", SyncStatusPolicy.healthDecision(200, ok + " {}", false));
        assertEquals("retry", SyncStatusPolicy.healthDecision(200, "{\"version\":\"2.4.\"}", false));
        assertEquals("compatible", SyncStatusPolicy.healthDecision(200, "{\"version\":\"2.4.0-rc.1+build.5\"}", false));

        // 2.10.3 with a pre-release passes; a two-part version fails, and so does one whose middle
        // part has eleven digits.
        assertTrue(UploadPolicy.compatibleVersion("2.10.3-rc.1"));
        assertFalse(UploadPolicy.compatibleVersion("2.1"));
        assertFalse(UploadPolicy.compatibleVersion("2.99999999999.0"));
    }

    @Test
    public void serverFailuresGiveUpOnlyAfterTenSpanningADay() throws Exception {
        JSONObject row = new JSONObject().put("status", "uploading");
        UploadPolicy.Decision first = UploadPolicy.Decision.server("http_500");
        // The first failure waits 30 s, the first backoff step.
        first.apply(row, NOW);
        assertEquals(30_000L, first.scheduleDelayMs);
        // Failures two to nine come within milliseconds. The tenth, five hours in, still leaves
        // the row pending with a one-hour wait, because the failures must also span a day.
        for (int i = 2; i <= 9; i++) UploadPolicy.Decision.server("http_500").apply(row, NOW + i);
        UploadPolicy.Decision tenthEarly = UploadPolicy.Decision.server("http_500");
        tenthEarly.apply(row, NOW + 5 * HOUR);
        assertEquals("pending", row.getString("status"));
        assertEquals(HOUR, tenthEarly.scheduleDelayMs);

        // The eleventh failure, 30 hours after the first, meets both the count and the day, so the
        // row fails with server_failures and gets no next attempt.
        UploadPolicy.Decision.server("http_500").apply(row, NOW + 30 * HOUR);
        assertEquals("failed", row.getString("status"));
        assertEquals("server_failures", row.getString("error"));
        assertFalse(row.has("nextAttemptAtMs"));

        // a streak older than a week starts over
        JSONObject stale = new JSONObject().put("srvFails", 9).put("srvFirstMs", NOW);
        // srvFirstMs lies eight days back, so the count restarts at 1 instead of reaching ten, and
        // the row stays pending.
        UploadPolicy.Decision.server("http_500").apply(stale, NOW + 8 * 24 * HOUR);
        assertEquals(1, stale.getInt("srvFails"));
        assertEquals("pending", stale.getString("status"));
    }

    @Test
    public void outcomesRewriteTheRow() throws Exception {
        JSONObject row = new JSONObject().put("netFails", 2).put("serverCode", "queue_full");
        UploadPolicy.Decision network = UploadPolicy.Decision.network();
        // netFails goes from 2 to 3, and the next attempt is 120 s on, which is 30 s doubled
        // twice; the serverCode from an earlier defer is cleared.
        network.apply(row, NOW);
        assertEquals(3, row.getInt("netFails"));
        assertEquals(NOW + 120_000L, row.getLong("nextAttemptAtMs"));
        assertFalse(row.has("serverCode"));

        UploadPolicy.Decision defer = UploadPolicy.Decision.defer("rate_limited", 5_000, "queue_busy");
        // A defer clears netFails, records the server's code and waits the given 5000 ms instead
        // of a backoff.
        defer.apply(row, NOW);
        assertFalse(row.has("netFails"));
        assertEquals("queue_busy", row.getString("serverCode"));
        assertEquals(5_000L, defer.scheduleDelayMs);

        row.put("srvFails", 4);
        // A receipt with an empty job id keeps the stored jobId and clears srvFails, error and
        // nextAttemptAtMs.
        UploadPolicy.Decision.submitted("").apply(row.put("jobId", "old"), NOW);
        assertEquals("submitted", row.getString("status"));
        assertEquals("old", row.getString("jobId"));
        assertFalse(row.has("srvFails") || row.has("error") || row.has("nextAttemptAtMs"));

        UploadPolicy.Decision blocked = UploadPolicy.Decision.blocked("authentication_required");
        blocked.apply(row, NOW);
        // A block schedules nothing, which shows as -1.
        assertEquals(-1L, blocked.scheduleDelayMs);

        // The backoff starts at 30 s and doubles, so 7 gives 30 s × 64 = 32 min. From 8 on, which
        // would be 64 min, it stays at one hour, and Integer.MAX_VALUE does not overflow.
        assertEquals(30_000L, UploadPolicy.backoffMs(0));
        assertEquals(32 * 60_000L, UploadPolicy.backoffMs(7));
        assertEquals(HOUR, UploadPolicy.backoffMs(8));
        assertEquals(HOUR, UploadPolicy.backoffMs(Integer.MAX_VALUE));
    }

    @Test
    public void detailIsCleanedAndBounded() {
        // Whitespace is trimmed and collapsed. At the length bound neither a trailing space nor
        // half of a surrogate pair is kept, so 159 x's followed by " yz" or by an emoji both give
        // just the 159 x's.
        assertEquals("a b", UploadPolicy.cleanDetail("  a\n\tb  "));
        String long159 = "x".repeat(159);
        assertEquals(long159, UploadPolicy.cleanDetail(long159 + " yz"));
        String surrogateCut = "x".repeat(159) + "\uD83D\uDE00";
        assertEquals("x".repeat(159), UploadPolicy.cleanDetail(surrogateCut));
    }

    @Test
    public void retryAfterIsBounded() {
        // A missing Retry-After or 0 gives FALLBACK_MS. Seconds are trimmed and turned into ms,
        // and a number too big to parse is held at MAX_DELAY_MS.
        assertEquals(RetryAfterPolicy.FALLBACK_MS, RetryAfterPolicy.delayMs(null, NOW));
        assertEquals(RetryAfterPolicy.FALLBACK_MS, RetryAfterPolicy.delayMs("0", NOW));
        assertEquals(120_000L, RetryAfterPolicy.delayMs(" 120 ", NOW));
        assertEquals(RetryAfterPolicy.MAX_DELAY_MS, RetryAfterPolicy.delayMs("99999999999999999999999", NOW));
        // 1_800_000_000_000 ms is Fri, 15 Jan 2027 08:00:00 GMT
        assertEquals(90_000L, RetryAfterPolicy.delayMs("Fri, 15 Jan 2027 08:01:30 GMT", NOW));
        // Besides a date 90 s after NOW giving 90000 ms, a date already past falls back, one a
        // week later is capped, and trailing text makes the date unreadable, so it falls back too.
        assertEquals(RetryAfterPolicy.FALLBACK_MS, RetryAfterPolicy.delayMs("Fri, 15 Jan 2027 07:59:00 GMT", NOW));
        assertEquals(RetryAfterPolicy.MAX_DELAY_MS, RetryAfterPolicy.delayMs("Fri, 22 Jan 2027 08:00:00 GMT", NOW));
        assertEquals(RetryAfterPolicy.FALLBACK_MS, RetryAfterPolicy.delayMs("Fri, 15 Jan 2027 08:01:30 GMT x", NOW));
        // nextAttemptMs saturates at Long.MAX_VALUE rather than wrapping negative when the sum
        // overflows.
        assertEquals(Long.MAX_VALUE, RetryAfterPolicy.nextAttemptMs(Long.MAX_VALUE - 5, 10));
    }
}
