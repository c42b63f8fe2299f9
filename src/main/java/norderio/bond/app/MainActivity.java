package norderio.bond.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Enabled from the start, so every back press reaches onBack first.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native plugin before super.onCreate() boots the BridgeActivity.
        registerPlugin(JagaSyncPlugin.class);
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        NativeRecovery.start(getApplicationContext());
    }

    private void onBack() {
        Bridge bridge = getBridge();
        WebView webView = bridge == null ? null : bridge.getWebView();
        // Progress 100 is taken as the page having loaded.
        boolean ready = webView != null && webView.getProgress() >= 100;
        if (BackPolicy.onBackPressed(bridge != null, ready) == BackPolicy.Action.DISPATCH) {
            // Let the web app handle the back press through the main bridge.
            bridge.triggerDocumentJSEvent(BackPolicy.EVENT);
        } else {
            // Hand back to the system; disable-then-redispatch avoids re-entering this callback.
            backCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled so the next back press is handled here again.
            backCallback.setEnabled(true);
        }
    }
}
