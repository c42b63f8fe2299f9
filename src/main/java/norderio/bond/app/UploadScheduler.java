package norderio.bond.app;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager wiring for the upload queue: one unique one-time job per request id running
 * {@link UploadWorker}, the per-account work names and tags, the manager probe, and the recovery pass.
 */
final class UploadScheduler {
    static final String TAG = "jaga-upload";
    private static final String DRAFT_TAG = "jaga-draft:";

    private UploadScheduler() {}

    static String workName(String accountId, String requestId) {
        // The unique-work key: one job per account and request, and the policy passed to enqueue
        // decides what happens to an existing one.
        return "jaga-upload-" + NativeStore.safeWorkId(accountId) + "-" + requestId;
    }

    static String draftTag(String accountId, String requestId) {
        // ManagerProbe strips this same prefix to recover the request id, so change both together.
        return DRAFT_TAG + NativeStore.safeWorkId(accountId) + ":" + requestId;
    }

    /**
     * Enqueue one upload attempt with the given policy. The worker sees only the account and
     * request ids as input data.
     */
    static void enqueue(Context context, String accountId, String requestId, long delayMs,
                        ExistingWorkPolicy policy) {
        // The job waits until any network is connected.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data input = new Data.Builder()
                .putString("accountId", accountId)
                .putString("clientRequestId", requestId)
                .build();
        // The WorkManager backoff, 30 s doubling, applies only when the worker reports a retry.
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .addTag(draftTag(accountId, requestId));
        // A delay of zero or less runs as soon as the constraints allow.
        if (delayMs > 0) {
            request.setInitialDelay(delayMs, TimeUnit.MILLISECONDS);
        }
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                workName(accountId, requestId), policy, request.build());
    }

    static void cancel(Context context, String accountId, String requestId) {
        WorkManager.getInstance(context.getApplicationContext())
                .cancelUniqueWork(workName(accountId, requestId));
    }

    /**
     * The recovery pass: plan each draft of the account against the current work state, then
     * enqueue it with KEEP or REPLACE as planned.
     */
    static void recoverAndSchedule(Context context, String accountId) throws Exception {
        for (RecoveryPlanner.Plan plan : RecoveryPlanner.run(
                NativeStore.outbox(context), accountId, new ManagerProbe(context),
                System.currentTimeMillis())) {
            // REPLACE cancels an existing job of the same name; KEEP leaves it in place and drops
            // this request.
            enqueue(context, accountId, plan.id, plan.delayMs,
                    plan.replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP);
        }
    }

    /** Post-login wiring: release held drafts, run recovery, and enqueue revoke workers. Each step
     *  is best-effort and does not stop the next. */
    static void afterLogin(Context context, String accountId) {
        try {
            // Runs before recovery, so the plan reads the rows after the release.
            RecoveryPlanner.releaseAfterLogin(NativeStore.outbox(context), accountId);
        } catch (Exception ignored) { /* best-effort */ }
        try {
            recoverAndSchedule(context, accountId);
        } catch (Exception ignored) { /* best-effort */ }
        scheduleRevokes(context, accountId);
    }

    /** Enqueue a revoke worker for each stored revoke of the account. */
    static void scheduleRevokes(Context context, String accountId) {
        try {
            for (String revokeId : NativeStore.revokes(context).ids(accountId)) {
                RevokeWorker.enqueue(context, accountId, revokeId, ExistingWorkPolicy.KEEP);
            }
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** The recovery {@link RecoveryPlanner.WorkProbe}, read from WorkManager's tag index. */
    private static final class ManagerProbe implements RecoveryPlanner.WorkProbe {
        private final Context context;

        ManagerProbe(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public Map<String, RecoveryPlanner.State> snapshot(String accountId) throws Exception {
            // A timeout throws out of recoverAndSchedule, and afterLogin swallows it.
            List<WorkInfo> jobs = WorkManager.getInstance(context).getWorkInfosByTag(TAG)
                    .get(5, TimeUnit.SECONDS);
            String prefix = DRAFT_TAG + NativeStore.safeWorkId(accountId) + ":";
            Map<String, RecoveryPlanner.State> out = new HashMap<>();
            for (WorkInfo info : jobs) {
                RecoveryPlanner.State state = stateOf(info.getState());
                for (String tag : info.getTags()) {
                    if (!tag.startsWith(prefix)) {
                        continue;
                    }
                    String id = tag.substring(prefix.length());
                    RecoveryPlanner.State prior = out.get(id);
                    // Several WorkInfos can carry the same tag. The one whose state is declared
                    // later in RecoveryPlanner.State wins, so reordering that enum changes the
                    // result.
                    if (prior == null || state.ordinal() > prior.ordinal()) {
                        out.put(id, state);
                    }
                }
            }
            return out;
        }

        private static RecoveryPlanner.State stateOf(WorkInfo.State state) {
            if (state == WorkInfo.State.RUNNING) {
                return RecoveryPlanner.State.RUNNING;
            }
            if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.BLOCKED) {
                return RecoveryPlanner.State.WAITING;
            }
            // SUCCEEDED, FAILED and CANCELLED all map to NONE.
            return RecoveryPlanner.State.NONE;
        }
    }
}
