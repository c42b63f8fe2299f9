/*
 * Reports page-load progress as 0 until pageLoaded is called, then 100.
 */
package norderio.bond.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page-load progress of the device's WebView, which Robolectric's WebView does
 * not report: 0 until the page is loaded, then 100 as a loaded page reports it.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    private int progress;

    @Implementation
    protected int getProgress() { return progress; }

    /** The page finished loading: progress 100, then the client callbacks a load makes. */
    public void pageLoaded() {
        progress = 100;
        performSuccessfulPageLoadClientCallbacks();
    }
}
