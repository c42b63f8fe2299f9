/*
 * Sets up a Robolectric device for the app and then drives it from tests. install must run before
 * launch, because the activity picks up the keystore, WebView package, gallery provider,
 * credential provider, test WorkManager and backend that install prepares. call posts a JagaSync
 * message through the WebView's androidBridge interface and queues a latch behind it on the
 * bridge's task thread. It then idles the main looper until the last evaluated script carries the
 * same callbackId, and unwraps that script's argument. The other methods play the OS the same way:
 * they idle the main looper after each event and read results back from shadows, WorkManager state
 * or the content resolver.
 */
package norderio.bond.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app under Robolectric, shared by the start and the tests: installs every
 * stand-in in stubs/, then plays the web page (plugin calls posted to the bridge as Capacitor's
 * JavaScript posts them) and the OS (page load, back button, WorkManager runs, the gallery).
 */
public final class Device {
    private static final long REPLY_TIMEOUT_MS = 60_000;
    private int nextCallbackId = 1;
    private final BridgeActivity activity;

    private Device(BridgeActivity activity) { this.activity = activity; }

    /** Installs the stand-ins for the device parts the app needs; call before the activity starts. */
    public static void install(Context app) throws Exception {
        KeystoreStandIn.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(GalleryStandIn.class, MediaStore.AUTHORITY);
        GoogleSignInStandIn.install(app);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        BackendStandIn.start();
    }

    /** Launches the activity (created, started, resumed and visible) on an installed device. */
    public static <T extends BridgeActivity> Device launch(Class<T> activityClass) {
        return new Device(Robolectric.buildActivity(activityClass).setup().get());
    }

    public BridgeActivity activity() { return activity; }

    private WebView webView() { return activity.getBridge().getWebView(); }

    /**
     * Posts a plugin call to the bridge's androidBridge interface as Capacitor's JavaScript does
     * and returns what the bridge sends back to the page (the argument of Capacitor.fromNative).
     */
    public JSONObject call(String method, JSONObject options) throws Exception {
        String callbackId = Integer.toString(nextCallbackId++);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "JagaSync").put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        // the plugin method runs on the bridge's task thread: let it finish before reading replies
        CountDownLatch ran = new CountDownLatch(1);
        activity.getBridge().execute(ran::countDown);
        if (!ran.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw new IllegalStateException(method + " did not finish");
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != null && script.contains(marker)) {
                String prefix = "window.Capacitor.fromNative(";
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            Thread.sleep(5);
        }
        throw new IllegalStateException("No reply to " + method + " within " + REPLY_TIMEOUT_MS + " ms");
    }

    /** The WebView reports the page loaded. */
    public void pageLoaded() {
        ((WebViewStandIn) Shadow.extract(webView())).pageLoaded();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user presses back; returns the script sent to the page, or "finished". */
    public String back() {
        String before = shadowOf(webView()).getLastEvaluatedJavascript();
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.isFinishing()) return "finished";
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        return script == before ? "nothing sent" : script;
    }

    /**
     * Runs the queued work that is due, as the OS would, until none is left to run; returns a line
     * for each run: the worker and its result.
     */
    public List<String> work() throws Exception {
        Context app = activity.getApplicationContext();
        WorkManager manager = WorkManager.getInstance(app);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        List<String> runs = new ArrayList<>();
        for (int round = 0; round < 100; round++) {
            WorkInfo due = null;
            for (WorkInfo info : manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                if (info.getNextScheduleTimeMillis() <= System.currentTimeMillis()) { due = info; break; }
            }
            if (due == null) return runs;
            UUID id = due.getId();
            driver.setAllConstraintsMet(id);
            driver.setInitialDelayMet(id);
            WorkInfo after = manager.getWorkInfoById(id).get();
            String result = after.getState() == WorkInfo.State.SUCCEEDED ? "success"
                    : after.getState() == WorkInfo.State.FAILED ? "failure"
                    : after.getState() == WorkInfo.State.ENQUEUED ? "retry" : after.getState().toString();
            runs.add(workerName(due) + " " + result);
        }
        throw new IllegalStateException("Work keeps coming due after 100 runs");
    }

    private static String workerName(WorkInfo info) {
        for (String tag : info.getTags()) {
            if (tag.endsWith("Worker")) return tag.substring(tag.lastIndexOf('.') + 1);
        }
        return info.getId().toString();
    }

    /** The gallery's items: name, bytes and pending flag of each. */
    public List<String> gallery() {
        List<String> items = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            while (c.moveToNext()) {
                items.add(c.getString(1) + " " + c.getLong(4) + " bytes" + (c.getInt(3) == 1 ? " pending" : ""));
            }
        }
        return items;
    }
}
