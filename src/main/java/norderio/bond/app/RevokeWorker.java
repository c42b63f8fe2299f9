/*
 * A WorkManager worker that delivers one queued logout request. `enqueue` creates unique one-time
 * work per account and revoke id, requiring network and backing off exponentially from 30 s.
 * `doWork` reads the entry from the queue. It ends quietly if the entry is missing, expired or
 * over the attempt cap. Otherwise it posts to the logout endpoint with the stored cookie and CSRF
 * token and drops the entry unless the status asks for a retry.
 */
package norderio.bond.app;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Sends one queued cookie-only logout request. */
public final class RevokeWorker extends Worker {
    static final String TAG = "jaga-revoke";
    /**
     * Compared against WorkManager's run attempt count, which is 0 on the first run.
     */
    private static final int MAX_RUN_ATTEMPTS = 40;

    public RevokeWorker(Context context, WorkerParameters params) { super(context, params); }

    static String workName(String accountId, String revokeId) {
        // Including the revoke id gives each queued request its own unique work; `policy` decides
        // what happens when work with this name already exists.
        return "jaga-revoke-" + NativeStore.safeWorkId(accountId) + "-" + revokeId;
    }

    static void enqueue(Context context, String accountId, String revokeId, ExistingWorkPolicy policy) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data input = new Data.Builder().putString("accountId", accountId).putString("revokeId", revokeId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RevokeWorker.class)
                .setInputData(input).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG).build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(workName(accountId, revokeId), policy, request);
    }

    @Override public Result doWork() {
        String accountId = getInputData().getString("accountId");
        String revokeId = getInputData().getString("revokeId");
        // Bad input data cannot improve on retry, so the work fails permanently.
        if (!JagaSyncPlugin.validAccount(accountId) || revokeId == null) return Result.failure();
        RevokeQueue queue = NativeStore.revokes(getApplicationContext());
        try {
            RevokeQueue.Entry entry = queue.read(accountId, revokeId);
            // Already deleted, or purged by `read` as unreadable: either way there is nothing left
            // to send.
            if (entry == null) return Result.success();
            // With counts 0 to 39 the request is sent, so at most 40 sends happen; on count 40 the
            // entry is dropped.
            if (queue.expired(entry) || getRunAttemptCount() >= MAX_RUN_ATTEMPTS) {
                queue.delete(accountId, revokeId);
                return Result.success();
            }
            int status = logout(entry);
            // Retrying leaves the file in place for the next run.
            if (RevokeQueue.shouldRetry(status)) return Result.retry();
            // Every other status, including 4xx other than 408, 425 and 429, ends the request.
            queue.delete(accountId, revokeId);
            return Result.success();
        } catch (IOException e) {
            // Network failures always retry here; the cap check at the top ends them later.
            return Result.retry();
        } catch (Exception e) {
            // Returns failure on the run with count 39, and retry before that.
            return getRunAttemptCount() + 1 >= MAX_RUN_ATTEMPTS ? Result.failure() : Result.retry();
        }
    }

    private static int logout(RevokeQueue.Entry entry) throws IOException {
        HttpURLConnection conn = NativeHttp.open("/api/auth/logout", "POST",
                NativeHttp.JSON_TIMEOUT_MS, NativeHttp.JSON_TIMEOUT_MS);
        conn.setRequestProperty("Cookie", entry.cookie);
        // An empty token means no header is sent.
        if (!entry.csrf.isEmpty()) conn.setRequestProperty("X-CSRF-Token", entry.csrf);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        // The body length is known, so the request is sent with a fixed Content-Length.
        conn.setFixedLengthStreamingMode(body.length);
        try {
            // The deadline covers the whole exchange, on top of the connect and read timeouts
            // passed to open.
            try (NativeHttp.Deadline ignored = new NativeHttp.Deadline(conn, NativeHttp.JSON_DEADLINE_MS)) {
                try (OutputStream output = conn.getOutputStream()) {
                    output.write(body);
                }
                int status = conn.getResponseCode();
                // The response is drained up to 2 MiB, from the error stream when the status is 400
                // or above.
                try (InputStream input = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                    // The body is read but discarded; only the status code matters to the caller.
                    NativeHttp.readBounded(input, NativeHttp.MAX_JSON_BYTES);
                }
                return status;
            }
        } finally {
            // Runs on every path, including exceptions from the exchange.
            conn.disconnect();
        }
    }
}
