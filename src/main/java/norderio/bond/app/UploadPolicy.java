package norderio.bond.app;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure upload decisions: HTTP status -> outcome, receipt validation, backend version check,
 * capped backoff, the pre-POST ownership re-check, and the durable row mutation of each outcome.
 */
final class UploadPolicy {
    private UploadPolicy() {}

    /** Exponential backoff base and cap, and the give-up rule (>= {@value #SERVER_FAILURE_MIN_COUNT}
     *  server failures spanning at least {@value #SERVER_FAILURE_MIN_SPAN_MS} ms -> failed). */
    static final long BACKOFF_BASE_MS = 30_000L;
    /**
     * backoffMs caps at 1 hour, and the give-up rule needs at least 10 server failures spanning 24
     * hours. Hourly retries reach 10 failures well before the span is met, so the span decides.
     */
    static final long BACKOFF_CAP_MS = 60L * 60_000L;
    static final long SERVER_FAILURE_MIN_SPAN_MS = 24L * 60L * 60_000L;
    static final int SERVER_FAILURE_MIN_COUNT = 10;
    /** A server failure streak whose first failure is older than this starts over. */
    static final long SERVER_STREAK_WINDOW_MS = 7L * 24L * 60L * 60_000L;

    static final int MAX_DETAIL_CHARS = 160;
    /** Only these server failure codes are kept on the row. */
    static final String[] SERVER_CODES = {
            "queue_full", "queue_busy", "photo_quota", "decode_busy"
    };

    /**
     * Bounded body detail: runs of control or whitespace characters collapse to one space, the
     * result holds at most {@link #MAX_DETAIL_CHARS} chars and never ends on a lone high surrogate.
     */
    static String cleanDetail(String raw) {
        StringBuilder out = new StringBuilder();
        boolean pendingSpace = false;
        // The loop stops once 160 chars are kept, but one more space and char can still push the
        // length to 161.
        for (int i = 0; i < raw.length() && out.length() < MAX_DETAIL_CHARS; i++) {
            char ch = raw.charAt(i);
            if (Character.isISOControl(ch) || Character.isWhitespace(ch)) {
                // Leading whitespace is dropped, and trailing whitespace is never written because
                // a space is emitted only before the next kept char. For example, "  a\n\tb  "
                // gives "a b".
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.append(ch);
        }
        // For example, 159 chars, then a space and a char, give 161. Truncation leaves the space
        // at the end, and trim removes it.
        if (out.length() > MAX_DETAIL_CHARS) {
            out.setLength(MAX_DETAIL_CHARS);
        }
        // Drops a high surrogate whose low half was cut off by the limit.
        if (out.length() > 0 && Character.isHighSurrogate(out.charAt(out.length() - 1))) {
            out.setLength(out.length() - 1);
        }
        return out.toString().trim();
    }

    /**
     * A parsed {@code job_id} must:
     * match {@code ^[A-Za-z0-9_-]{1,128}$}; any miss is the invalid-receipt branch (-> invalid_receipt).
     */
    private static final Pattern JOB_ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    /**
     * "2.1.0", "2.3.1-beta.1" and "2.3.1-beta.1+b.5" match the grammar; compatibleVersion then
     * rejects "2.0.5" and "3.0.0".
     */
    private static final Pattern VERSION = Pattern.compile(
            "^[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?(?:\\+[A-Za-z0-9.-]+)?$");

    /** Whether the body is a JSON receipt with a valid string {@code job_id}. */
    static boolean validReceipt(String body) {
        if (body == null) {
            return false;
        }
        try {
            // An empty or non-JSON body throws JSONException and is rejected.
            Object jobId = new JSONObject(body).opt("job_id");
            // matches() requires the whole string, so JOB_ID needs no anchors. A numeric job_id is
            // not a String and is rejected.
            if (jobId instanceof String id && JOB_ID.matcher(id).matches()) {
                return true;
            }
        } catch (JSONException notJson) {
            // not a receipt
        }
        return false;
    }

    /** Whether a JSON body carries a compatible {@code version}; a non-JSON body is not compatible. */
    static boolean compatibleBackend(String body) {
        try {
            return compatibleVersion(new JSONObject(body).optString("version", ""));
        } catch (Exception nonJson) {
            return false;
        }
    }

    /** Canonical semantic-version grammar with major pinned to 2 and minor at least 1. */
    static boolean compatibleVersion(String value) {
        if (value == null || !VERSION.matcher(value).matches()) return false;
        // The limit of 4 keeps any suffix in the last piece. For example, "2.10.3-rc.1" gives
        // ["2", "10", "3", "rc.1"].
        String[] numbers = value.split("[.+-]", 4);
        try {
            // A component too large for an int throws here and reads as incompatible.
            return Integer.parseInt(numbers[0]) == 2 && Integer.parseInt(numbers[1]) >= 1;
        } catch (NumberFormatException impossibleAfterGrammar) {
            return false;
        }
    }

    /** The branch word for a response status and body. */
    static String responseDecision(int status, String body) {
        if (status == 401 || status == 403) return "blocked";
        if (status == 409) return "conflict";
        if (status == 429 || status >= 500 || status == 408) return "retry";
        if (status >= 200 && status < 300) return validReceipt(body) ? "submitted" : "invalid_receipt";
        return "failed";
    }

    /** UTF-8 bytes of a string. */
    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A session exists, the account is still the active one, and the generation is unchanged. */
    static boolean stillOwnsDraft(String activeAccount, String account, long flagGeneration,
                                  long generationAtStart, boolean hasSession) {
        return hasSession && account.equals(activeAccount) && generationAtStart == flagGeneration;
    }

    /**
     * Whether a claimed draft may be POSTed: a session exists, the row is still {@code uploading},
     * and the account and generation are unchanged since the claim.
     */
    static boolean readyForPost(String activeAccount, String account, long flagGeneration,
                                long generationAtStart, String status, boolean hasSession) {
        // hasSession is already checked, so true is passed on.
        return hasSession
                && "uploading".equals(status)
                && stillOwnsDraft(activeAccount, account, flagGeneration, generationAtStart, true);
    }

    /** Statuses from which an upload attempt may start: pending, uploading or blocked. */
    static boolean uploadStartAllowed(String status) {
        return "pending".equals(status)
                || "uploading".equals(status)
                || "blocked".equals(status);
    }

    /** Capped exponential backoff for a failure count. */
    static long backoffMs(int failCount) {
        // For example, 1 failure gives 30 s, 3 give 120 s, and 7 give 32 min. From 8 on, the
        // result is the 1 h cap. Clamping the shift at 12 keeps it from overflowing, and a count
        // of 0 or less gives 30 s.
        int steps = Math.max(0, Math.min(failCount - 1, 12));
        long delay = BACKOFF_BASE_MS << steps;
        return Math.min(BACKOFF_CAP_MS, delay);
    }

    /** Reset every retry counter in one place. */
    static void clearCounters(JSONObject row) {
        row.remove("netFails");
        row.remove("srvFails");
        row.remove("srvFirstMs");
    }

    /** One upload outcome, expressed as the durable row mutation it must perform. */
    static final class Decision {
        enum Kind { SUBMITTED, FAILED, BLOCKED, DEFER, NETWORK, SERVER }

        final Kind kind;
        /** Stable machine error for the item; null on {@link Kind#SUBMITTED}. */
        final String error;
        /** A server-assigned upload-job id, or null. */
        final String jobId;
        /** A Retry-After-derived defer, or 0. */
        final long deferMs;
        /** The known server failure code of a deferred attempt, or null. */
        final String serverCode;

        private Decision(Kind kind, String error, String jobId, long deferMs, String serverCode) {
            this.kind = kind;
            this.error = error;
            this.jobId = jobId;
            this.deferMs = deferMs;
            this.serverCode = serverCode;
        }

        private Decision(Kind kind, String error, String jobId, long deferMs) {
            this(kind, error, jobId, deferMs, null);
        }

        /** The status word the outcome yields. */
        String resultStatus;
        /** Milliseconds before the next scheduled attempt, or -1 when none is scheduled. */
        long scheduleDelayMs = -1;

        static Decision submitted(String jobId) {
            return new Decision(Kind.SUBMITTED, null, jobId, 0);
        }

        static Decision failed(String error) {
            return new Decision(Kind.FAILED, error, null, 0);
        }

        static Decision blocked(String error) {
            return new Decision(Kind.BLOCKED, error, null, 0);
        }

        static Decision defer(String reason, long ms) {
            return new Decision(Kind.DEFER, reason, null, ms);
        }

        /** A deferred outcome that also records a known server failure code. */
        static Decision defer(String reason, long ms, String serverCode) {
            return new Decision(Kind.DEFER, reason, null, ms, serverCode);
        }

        static Decision network() {
            return new Decision(Kind.NETWORK, "network_retry", null, 0);
        }

        static Decision server(String error) {
            return new Decision(Kind.SERVER, error, null, 0);
        }

        /**
         * Apply this outcome to a row. The caller supplies {@code now}, making resets and backoff
         * deterministic.
         */
        void apply(JSONObject row, long now) throws Exception {
            // Every outcome clears the server code; only a defer that carries one sets it again.
            row.remove("serverCode");
            // resultStatus and scheduleDelayMs are set only by this method. scheduleDelayMs stays
            // -1 unless a pending branch is taken. Only SUBMITTED clears every counter.
            switch (kind) {
                case SUBMITTED:
                    row.put("status", "submitted");
                    row.remove("error");
                    row.remove("nextAttemptAtMs");
                    // An empty or null job id keeps any jobId already on the row.
                    if (jobId != null && !jobId.isEmpty()) row.put("jobId", jobId);
                    clearCounters(row);
                    this.resultStatus = "submitted";
                    return;
                case BLOCKED:
                    row.put("status", "blocked");
                    row.put("error", error);
                    row.remove("nextAttemptAtMs");
                    this.resultStatus = "blocked";
                    return;
                case DEFER:
                    row.put("status", "pending");
                    row.put("error", error);
                    // The row stores the absolute time from RetryAfterPolicy, while the scheduler
                    // gets deferMs as is. srvFails is kept.
                    row.put("nextAttemptAtMs", RetryAfterPolicy.nextAttemptMs(now, deferMs));
                    if (serverCode != null) {
                        row.put("serverCode", serverCode);
                    }
                    row.remove("netFails");
                    this.scheduleDelayMs = deferMs;
                    this.resultStatus = "pending";
                    return;
                case FAILED:
                    row.put("status", "failed");
                    row.put("error", error);
                    row.remove("nextAttemptAtMs");
                    this.resultStatus = "failed";
                    return;
                case NETWORK: {
                    // For example, a third consecutive network failure stores 3 and waits 120 s.
                    int fails = row.optInt("netFails", 0) + 1;
                    long delay = backoffMs(fails);
                    row.put("netFails", fails);
                    row.put("status", "pending");
                    row.put("error", error);
                    row.put("nextAttemptAtMs", now + delay);
                    this.scheduleDelayMs = delay;
                    this.resultStatus = "pending";
                    return;
                }
                case SERVER: {
                    long first = row.optLong("srvFirstMs", 0);
                    int fails = row.optInt("srvFails", 0);
                    // A missing srvFirstMs starts a streak, and so does a failure more than 7 days
                    // after the streak's first one. Either way the count restarts at 1.
                    if (first == 0 || now - first > SERVER_STREAK_WINDOW_MS) {
                        first = now;
                        fails = 0;
                    }
                    fails += 1;
                    row.put("srvFails", fails);
                    row.put("srvFirstMs", first);
                    // A server failure ends the network streak.
                    row.remove("netFails");
                    // For example, a 10th failure 30 h after the first fails the item, while a
                    // 10th failure 5 h in stays pending with a 1 h backoff.
                    if (fails >= SERVER_FAILURE_MIN_COUNT
                            && (now - first) >= SERVER_FAILURE_MIN_SPAN_MS) {
                        row.put("status", "failed");
                        row.put("error", "server_failures");
                        row.remove("nextAttemptAtMs");
                        this.resultStatus = "failed";
                        return;
                    }
                    long delay = backoffMs(fails);
                    row.put("status", "pending");
                    row.put("error", error);
                    row.put("nextAttemptAtMs", now + delay);
                    this.scheduleDelayMs = delay;
                    this.resultStatus = "pending";
                    return;
                }
                default:
                    throw new IllegalStateException(String.valueOf(kind));
            }
        }
    }

    private static boolean hasValue(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Decide the outcome for an upload response. 2xx with a valid receipt is success, without one
     * it is {@code invalid_receipt}. 401/403 block; 409 splits on {@code code}: {@code account_mismatch}
     * blocks, any other conflict is a durable {@code idempotency_conflict}.
     */
    static Decision forUpload(int status, String header, String body, long now) {
        if (status >= 200 && status < 300) {
            // An unusable receipt counts toward the server failure streak; it does not fail the
            // item at once.
            return validReceipt(body) ? Decision.submitted(jobIdOf(body))
                    : Decision.server("invalid_receipt");
        }
        if (status == 401 || status == 403) {
            return Decision.blocked("authentication_required");
        }
        if (status == 409) {
            return "account_mismatch".equals(codeOf(body))
                    ? Decision.blocked("account_mismatch")
                    : Decision.failed("idempotency_conflict");
        }
        if (status == 429) {
            return Decision.defer("rate_limited", RetryAfterPolicy.delayMs(header, now), serverCode(body));
        }
        // A 503 defers only when it carries a Retry-After header; otherwise it counts as a server
        // failure.
        if (status == 503) {
            return hasValue(header)
                    ? Decision.defer("server_busy",
                            RetryAfterPolicy.delayMs(header, now), serverCode(body))
                    : Decision.server("http_503");
        }
        if (status == 413) return Decision.failed("photo_too_large");
        if (status == 422) return Decision.failed(invalidReason(body));
        if (status == 425 || status == 408) return Decision.network();  // not ready / request timeout
        if (status >= 300 && status < 400) return Decision.network();   // redirects are retried as network trouble
        if (status >= 500) return Decision.server("http_" + status);
        // Any other status fails the item, for example 404 becomes http_404.
        return Decision.failed("http_" + status);
    }

    /**
     * Map the health-check state to an outcome: {@code null} when the backend is compatible and the
     * upload may proceed, otherwise the outcome to record. 429 and a 503 with Retry-After defer.
     */
    static Decision forHealth(String state, String retryAfterHeader, long now) {
        if ("compatible".equals(state)) return null;             // proceed to the upload
        if ("incompatible".equals(state)) return Decision.blocked("server_update_required");
        // Text after "http_" is parsed as the status, so "http_503" gives 503 and "http_x" is an
        // invalid response.
        if (state == null || !state.startsWith("http_")) {
            return Decision.server("health_invalid_response");
        }
        final int status;
        try {
            status = Integer.parseInt(state.substring(5));
        } catch (NumberFormatException malformed) {
            return Decision.server("health_invalid_response");
        }
        String code = SyncStatusPolicy.healthError(status);
        if (status == 429) {
            return Decision.defer("rate_limited", RetryAfterPolicy.delayMs(retryAfterHeader, now));
        }
        if (status == 503 && hasValue(retryAfterHeader)) {
            return Decision.defer("server_busy",
                    RetryAfterPolicy.delayMs(retryAfterHeader, now));
        }
        if (status == 408 || status == 425 || (status >= 300 && status < 400)) {
            return Decision.network();                           // timeout or temporary route/state issue
        }
        if (status >= 500) return Decision.server(code);
        // Any status not matched above, including 4xx and 2xx, blocks with the healthError code,
        // where forUpload would fail the item.
        return Decision.blocked(code);
    }

    private static String jobIdOf(String body) {
        try {
            // Called only after validReceipt, so the body parses and job_id is present.
            return new JSONObject(body).optString("job_id", "");
        } catch (JSONException not) {
            return "";
        }
    }

    /** The body's {@code code} if it is one of {@link #SERVER_CODES}, or null. */
    static String serverCode(String body) {
        String code = codeOf(body);
        // codeOf returns "" rather than null, so the comparison is defined. Unknown codes yield
        // null and are not stored.
        for (String known : SERVER_CODES) {
            if (known.equals(code)) return known;
        }
        return null;
    }

    /** The server's short machine {@code code}, or "". */
    private static String codeOf(String body) {
        try {
            Object code = new JSONObject(body).opt("code");
            return code instanceof String text ? text : "";
        } catch (Exception not) {
            return "";
        }
    }

    /**
     * A 422's reason, carrying the server's cleaned {@code detail} when it has one.
     */
    static String invalidReason(String body) {
        try {
            Object detail = new JSONObject(body).opt("detail");
            if (detail instanceof String text) {
                String clean = cleanDetail(text);
                // For example, a detail of " bad\nfield " gives "invalid:bad field". The result is
                // at most 168 chars.
                if (!clean.isEmpty()) return "invalid:" + clean;
            }
        } catch (Exception notJson) {
            // a non-JSON 422 carries no detail — the bare reason stands
        }
        return "invalid_request";
    }
}
