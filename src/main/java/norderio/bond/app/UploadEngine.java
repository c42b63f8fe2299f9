package norderio.bond.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Drives one draft's upload: the start claim, the health gate, the pre-POST re-validation, the
 * payload read, the POST, and the durable outcome.
 */
final class UploadEngine {
    /**
     * Five runs in all: run attempt counts 0 to 3 return RETRY, and count 4 marks the item failed
     * (4 + 1 is not below 5).
     */
    static final int MAX_STORE_ATTEMPTS = 5;

    /**
     * The relevant slice of global state, each read under the lock at the moment of use.
     */
    interface Env {
        String activeAccount();

        long generation();

        long now();

        JSONObject session(String account) throws Exception;

        void schedule(String account, String requestId, long delayMs);
    }

    /** The HTTP seam. */
    interface Transport {
        Response health() throws IOException;

        Response upload(JSONObject session, JSONObject fields, String requestId, byte[] image) throws IOException;
    }

    /** What {@link #run} tells the worker to do. */
    enum Result {
        DONE, RETRY, FAIL
    }

    static final class Response {
        final int status;
        final String retryAfter;
        final byte[] body;

        Response(int status, String retryAfter, byte[] body) {
            this.status = status;
            this.retryAfter = retryAfter;
            this.body = body == null ? new byte[0] : body;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final OutboxStore store;
    private final Env env;
    private final Transport transport;
    private final Object lock;

    UploadEngine(OutboxStore store, Env env, Transport transport, Object lock) {
        this.store = store;
        this.env = env;
        this.transport = transport;
        this.lock = lock;
    }

    /**
     * Entry for the worker: wraps the attempt, and on a local store fault retries a bounded
     * number of times before marking the item failed.
     */
    Result run(String accountId, String requestId, int runAttemptCount) {
        try {
            return attempt(accountId, requestId);
        } catch (Exception fault) {
            // Any exception that escapes attempt lands here, not only a store fault. Transport
            // IOExceptions are caught inside attempt and never arrive here.
            return storeFailure(accountId, requestId, runAttemptCount);
        }
    }

    /** One upload attempt. */
    private Result attempt(String accountId, String requestId) throws Exception {
        JSONObject fields;
        final long genAtStart;

        // Every check and the claim happen under one hold of the lock, so no other holder can
        // change the row between the status check and the write to uploading.
        synchronized (lock) {
            if (!accountId.equals(env.activeAccount())) {
                return Result.DONE;                                  // account switched — do not claim
            }
            if (env.session(accountId) == null) {
                return Result.DONE;                                  // signed out — do not touch
            }
            JSONObject meta = store.meta(accountId, requestId);
            if (meta == null) {
                return Result.DONE;
            }
            String st = meta.optString("status");
            // Only pending, uploading or blocked drafts may start.
            if (!UploadPolicy.uploadStartAllowed(st)) {
                return Result.DONE;
            }
            if ("blocked".equals(st) && !SyncStatusPolicy
                    .retryOnExplicitSync(st, errorOf(meta))) {
                return Result.DONE;                                  // blocked by an error a sync does not retry
            }
            long now = env.now();
            long nextAt = meta.optLong("nextAttemptAtMs", 0);
            // A row without nextAttemptAtMs reads as 0 and is always due.
            if (nextAt > now) {                                      // not due yet — reschedule, never claim
                env.schedule(accountId, requestId, nextAt - now);
                return Result.DONE;
            }
            fields = meta.optJSONObject("fields");
            if (fields == null) {
                fields = new JSONObject();
            }
            // Read in the same lock hold as the claim. readyForPost compares it with the current
            // generation to detect a change while the health call ran unlocked.
            genAtStart = env.generation();
            // The sole `-> uploading` claim.
            store.update(accountId, requestId, new OutboxStore.RowEdit() {
                @Override
                public boolean apply(JSONObject row) throws Exception {
                    row.put("status", "uploading");
                    row.remove("error");      // a retry starts error-free
                    row.remove("nextAttemptAtMs");
                    return true;
                }
            });
        }

        // A cropId that is JSON null or empty counts as no crop.
        final boolean hasCrop = !fields.isNull("cropId") && !fields.optString("cropId", "").isEmpty();
        UploadPolicy.Decision gate;
        try {
            Response health = transport.health();
            gate = UploadPolicy.forHealth(
                    SyncStatusPolicy.healthDecision(health.status, health.bodyText(), hasCrop),
                    health.retryAfter, env.now());
        } catch (IOException networkError) {
            gate = UploadPolicy.Decision.network();
        }
        // A null gate means the backend is compatible. Any other gate is committed against the row
        // that is still uploading, and no POST is made.
        if (gate != null) {
            return finish(accountId, requestId, gate);
        }

        JSONObject currentSession;
        // The health call ran outside the lock. The account, the session, the generation or the
        // row status may have changed since the claim.
        synchronized (lock) {                                        // re-validate before the network
            JSONObject meta = store.meta(accountId, requestId);
            currentSession = env.session(accountId);
            if (!UploadPolicy.readyForPost(
                    env.activeAccount(), accountId,
                    env.generation(), genAtStart,
                    meta == null ? null : meta.optString("status"), currentSession != null)) {
                abandon(accountId, requestId);
                return Result.DONE;
            }
        }

        UploadPolicy.Decision decision;
        final OutboxStore.Draft draft;
        try {
            draft = store.readDraft(accountId, requestId);
        } catch (OutboxStore.PayloadException missing) {
            return finish(accountId, requestId,
                    UploadPolicy.Decision.failed(missing.missing ? "image_missing" : "image_unreadable"));
        }
        // Nothing is written to the row on this path.
        if (draft == null) {                                         // discarded while claiming — nothing to do
            return Result.DONE;
        }
        if (draft.image == null) {
            return finish(accountId, requestId, UploadPolicy.Decision.failed("image_unreadable"));
        }
        try {
            Response upload = transport.upload(currentSession, fields, requestId, draft.image);
            decision = UploadPolicy.forUpload(upload.status, upload.retryAfter, upload.bodyText(), env.now());
        } catch (IOException networkError) {
            decision = UploadPolicy.Decision.network();
        }
        return finish(accountId, requestId, decision);
    }

    /** Commit the outcome under the lock and — only for a scheduling outcome on the ACTIVE account —
     *  schedule the next attempt after the outcome's delay. */
    private Result finish(String accountId, String requestId, final UploadPolicy.Decision decision) throws Exception {
        synchronized (lock) {
            final long now = env.now();
            // A one-element array, because the anonymous RowEdit cannot assign a captured local.
            final boolean[] applied = {false};
            store.update(accountId, requestId, new OutboxStore.RowEdit() {
                @Override
                public boolean apply(JSONObject row) throws Exception {
                    if (!acceptsOutcome(row.optString("status"), decision)) {
                        return false;
                    }
                    decision.apply(row, now);
                    applied[0] = true;
                    return true;
                }
            });
            if (applied[0]) {
                // scheduleDelayMs is set by decision.apply, so it must be read after the update. A
                // row of an inactive account keeps its nextAttemptAtMs, but nothing is scheduled
                // here.
                boolean scheduling = decision.scheduleDelayMs >= 0;
                if (scheduling && accountId.equals(env.activeAccount())) {
                    env.schedule(accountId, requestId, decision.scheduleDelayMs);
                }
            }
        }
        // Returns DONE even when the row rejected the outcome. Later attempts come only from
        // env.schedule.
        return Result.DONE;
    }

    static boolean acceptsOutcome(String status, UploadPolicy.Decision decision) {
        if ("uploading".equals(status)) {
            return true;
        }                                                            // this worker owns the claim
        // A valid receipt is still recorded on a row that has moved to pending or blocked since
        // the claim. Any other outcome on a row that is not uploading is dropped.
        return decision.kind == UploadPolicy.Decision.Kind.SUBMITTED
                && ("pending".equals(status) || "blocked".equals(status));
    }

    /** A pre-POST re-validation failed: release the claim to pending and schedule a delay-free
     *  wake IFF this is the active account. */
    private void abandon(String accountId, String requestId) throws Exception {
        store.update(accountId, requestId, new OutboxStore.RowEdit() {
            @Override
            public boolean apply(JSONObject row) throws Exception {
                // Only this worker's claim is released. A row that has already moved on keeps its
                // status.
                if (!"uploading".equals(row.optString("status"))) {
                    return false;
                }
                row.put("status", "pending");
                return true;
            }
        });
        if (accountId.equals(env.activeAccount())) {
            env.schedule(accountId, requestId, 0);
        }
    }

    /**
     * A local store fault: retry while below the attempt bound; after that, mark a pending or
     * uploading item failed with {@code store_error}. If that write also faults, the item is left as is.
     */
    private Result storeFailure(String accountId, String requestId, int runAttemptCount) {
        // For example, runAttemptCount 3 retries (3 + 1 < 5), while 4 falls through to the failed
        // write.
        if (runAttemptCount + 1 < MAX_STORE_ATTEMPTS) {
            return Result.RETRY;
        }
        try {
            store.update(accountId, requestId, new OutboxStore.RowEdit() {
                @Override
                public boolean apply(JSONObject row) throws Exception {
                    String cur = row.optString("status");
                    if (!"uploading".equals(cur) && !"pending".equals(cur)) {
                        return false;
                    }
                    row.put("status", "failed");
                    row.put("error", "store_error");
                    row.remove("nextAttemptAtMs");
                    return true;
                }
            });
        } catch (Exception stillFaulting) {
            // retries spent and the status cannot be written
        }
        return Result.FAIL;
    }

    /** The item's current last error, or "" when none is recorded. */
    static String errorOf(JSONObject meta) {
        // A stored JSON null counts as no error, the same as an absent key.
        if (meta.has("error") && !meta.isNull("error")) {
            return meta.optString("error", "");
        }
        return "";
    }
}
