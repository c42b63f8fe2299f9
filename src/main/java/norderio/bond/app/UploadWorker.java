/*
 * Runs one background upload: doWork reads the account and request ids, fails on bad input, builds
 * an UploadEngine over the native outbox, a device environment, an HTTP transport and the shared
 * NativeStore lock, then maps the engine's outcome to a WorkManager result. AndroidEnv gives the
 * engine clock, active account, generation, session and rescheduling.
 */
package norderio.bond.app;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/**
 * WorkManager entry point. Delegates the upload to {@link UploadEngine} and maps its outcome to a
 * WorkManager result.
 */
public final class UploadWorker extends Worker {
    public UploadWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override
    public Result doWork() {
        String accountId = getInputData().getString("accountId");
        String clientRequestId = getInputData().getString("clientRequestId");
        // Missing or invalid ids end the work as failure, not retry.
        if (!JagaSyncPlugin.validAccount(accountId) || clientRequestId == null) return Result.failure();
        Context context = getApplicationContext();
        UploadEngine engine = new UploadEngine(
                NativeStore.outbox(context), new AndroidEnv(context), new HttpTransport(), NativeStore.LOCK);
        // The engine also receives WorkManager's attempt count for this work.
        return switch (engine.run(accountId, clientRequestId, getRunAttemptCount())) {
            case RETRY -> Result.retry();
            case FAIL -> Result.failure();
            // Any outcome other than RETRY or FAIL counts as success.
            default -> Result.success();
        };
    }

    private static final class AndroidEnv implements UploadEngine.Env {
        private final Context context;
        AndroidEnv(Context context) { this.context = context; }
        public long now() { return System.currentTimeMillis(); }
        public String activeAccount() { return NativeStore.activeAccount(context); }
        public long generation() { return NativeStore.generation(context); }
        public JSONObject session(String accountId) throws Exception { return NativeStore.session(context, accountId); }
        public void schedule(String accountId, String clientRequestId, long delayMs) {
            // APPEND_OR_REPLACE queues after existing unfinished work of the same unique name, or
            // replaces it if that work failed or was cancelled.
            UploadScheduler.enqueue(context, accountId, clientRequestId, delayMs, ExistingWorkPolicy.APPEND_OR_REPLACE);
        }
    }
}
