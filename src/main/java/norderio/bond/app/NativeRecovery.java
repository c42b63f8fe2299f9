/*
 * Runs recovery at most once per process: the first call starts a daemon thread that, when an
 * active account is stored, recovers and schedules that account's uploads and then schedules its
 * revokes.
 */
package norderio.bond.app;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Starts a one-time background recovery of uploads and revokes for the active account. */
final class NativeRecovery {
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    private NativeRecovery() {}

    static void start(Context application) {
        // The flag is never reset, so every later call returns at once, even when the first run
        // failed.
        if (!STARTED.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                String active = NativeStore.activeAccount(application);
                if (active != null) {
                    UploadScheduler.recoverAndSchedule(application, active);
                    UploadScheduler.scheduleRevokes(application, active);
                }
            } catch (Throwable e) {
                // Failures are ignored here.
            }
        }, "jaga-recovery");
        t.setDaemon(true);
        t.start();
    }
}
