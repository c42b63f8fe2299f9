/*
 * Reconciles an account's outbox rows with the state of their scheduled work and returns the
 * scheduling each row needs. `run` takes one snapshot from the probe, then walks every row inside
 * a single `store.edit` callback. For each row it may rewrite fields (status, error, attempt time,
 * counters) and may add a `Plan` of id, delay and replace flag. The callback returns whether any
 * row changed. If the snapshot throws, work state is treated as unknown: uploading rows are then
 * left alone, and other eligible rows are all planned. `releaseAfterLogin` only flips
 * account-mismatch blocks back to pending and plans nothing.
 */
package norderio.bond.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Reconciles durable outbox rows with the scheduled work state. */
final class RecoveryPlanner {
    /**
     * Per-row work state from the probe; `NONE` is also used for ids missing from a snapshot that
     * did succeed.
     */
    enum State { NONE, WAITING, RUNNING }

    /**
     * Maps each `clientRequestId` to its work state; `run` catches any exception thrown here.
     */
    interface WorkProbe { Map<String, State> snapshot(String accountId) throws Exception; }
    /**
     * One scheduling instruction: run after `delayMs`, and if `replace` is true, replace work that
     * is already waiting.
     */
    static final class Plan {
        final String id;
        final long delayMs;
        final boolean replace;
        Plan(String id, long delayMs, boolean replace) {
            this.id = id;
            this.delayMs = delayMs;
            this.replace = replace;
        }
    }

    private RecoveryPlanner() {}

    /** Errors for which the server dictated the wait. */
    static boolean isServerWait(String error) {
        // Only these two errors keep a future `nextAttemptAtMs` as a real delay; any other future
        // time is dropped by `run`.
        return "rate_limited".equals(error) || "server_busy".equals(error);
    }

    static List<Plan> run(OutboxStore store, String accountId, WorkProbe probe, long now)
            throws Exception {
        Map<String, State> states;
        // A failing probe must not abort recovery, so `states` becomes null, meaning "state
        // unknown".
        try { states = probe.snapshot(accountId); } catch (Exception e) { states = null; }
        // The anonymous callback can only capture an effectively final local, hence the copy.
        Map<String, State> finalStates = states;
        List<Plan> plans = new ArrayList<>();
        store.edit(accountId, new OutboxStore.RowsEdit() {
            @Override public boolean apply(List<JSONObject> rows) throws Exception {
                boolean dirty = false;
                for (JSONObject row : rows) {
                    String id = row.optString("clientRequestId");
                    String status = row.optString("status", "pending");
                    String error = UploadEngine.errorOf(row);
                    // Null when the snapshot failed, `NONE` when the snapshot has no entry for
                    // this id.
                    State state = finalStates == null ? null
                            : finalStates.containsKey(id) ? finalStates.get(id) : State.NONE;
                    if ("uploading".equals(status)) {
                        // An uploading row goes back to pending only when it is known to have no
                        // work; with unknown state or any live work it is left untouched.
                        if (state != State.NONE) continue;
                        row.put("status", "pending");
                        plans.add(new Plan(id, 0, false));
                        dirty = true;
                        continue;
                    }
                    if ("pending".equals(status)) {
                        long next = row.optLong("nextAttemptAtMs", 0);
                        long delay = 0;
                        boolean replace = false;
                        // Example: now=1000, next=31000, error `rate_limited` gives delay 30000
                        // with replace false, and the stored time is kept.
                        if (next > now && isServerWait(error)) {
                            delay = next - now;
                        } else if (next > now) {
                            // Without a server-imposed wait the stored attempt time is dropped;
                            // waiting work is replaced so the row runs now.
                            row.remove("nextAttemptAtMs");
                            dirty = true;
                            replace = state == State.WAITING;
                        }
                        // Running work, or waiting work that is not being replaced, already covers
                        // the row. With unknown state the plan is always added.
                        if (state == State.RUNNING || (state == State.WAITING && !replace)) continue;
                        plans.add(new Plan(id, delay, replace));
                        continue;
                    }
                    if ("blocked".equals(status)) {
                        // Blocked rows are never rewritten here; a plan is only added, and their
                        // status and error stay as they are.
                        if (SyncStatusPolicy.retryOnExplicitSync(status, error)
                                && state != State.RUNNING && state != State.WAITING) {
                            plans.add(new Plan(id, 0, false));
                        }
                        continue;
                    }
                    // Revivable failed rows go back to pending with cleared counters.
                    if (!"failed".equals(status)
                            || !SyncStatusPolicy.revivesOnExplicitSync(status, error)) continue;
                    row.put("status", "pending");
                    row.remove("error");
                    row.remove("nextAttemptAtMs");
                    UploadPolicy.clearCounters(row);
                    dirty = true;
                    // The row is revived even when work already exists; only the plan is skipped
                    // then.
                    if (state != State.RUNNING && state != State.WAITING)
                        plans.add(new Plan(id, 0, false));
                }
                // Tells the store whether any row was modified.
                return dirty;
            }
        });
        // Holds whatever plans the callback added while the edit ran.
        return plans;
    }

    /** Moves rows blocked by an account mismatch back to pending. */
    static boolean releaseAfterLogin(OutboxStore store, String accountId) throws Exception {
        // Clears only `status` and `error`; `nextAttemptAtMs` and counters are kept, and the
        // method schedules nothing.
        return store.edit(accountId, new OutboxStore.RowsEdit() {
            @Override public boolean apply(List<JSONObject> rows) throws Exception {
                boolean dirty = false;
                for (JSONObject row : rows) {
                    if (!"blocked".equals(row.optString("status"))
                            || !"account_mismatch".equals(UploadEngine.errorOf(row))) continue;
                    row.put("status", "pending");
                    row.remove("error");
                    dirty = true;
                }
                return dirty;
            }
        });
    }
}
