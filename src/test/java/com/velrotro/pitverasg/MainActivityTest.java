/*
 * Holds two helpers that the other tests share, and checks how the activity starts. panel finds
 * the WebView that MainActivity set as its content, and idleUntil waits for work that finishes on
 * background threads. The test checks that the activity loads the bundled page, registers
 * PitveraDevice, and serves index.html through its WebViewClient.
 */
package com.velrotro.pitverasg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView panel(MainActivity activity) {
        // setContentView places the view inside android.R.id.content, so the WebView is that
        // container's first child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until done holds; the bridges' work on their own threads posts back to it. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds of wall-clock time. Each round drains the main
        // looper before checking done, so callbacks posted from worker threads have run.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        // Failing with an error here ends the test instead of letting it hang.
        throw new AssertionError("Timed out");
    }

    @Test
    public void startsWithTheBundledPageAndBothBridges() throws Exception {
        WebView panel = panel(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(MainActivity.PAGE, shadowOf(panel).getLastLoadedUrl());
        assertTrue(shadowOf(panel).getJavascriptInterface("PitveraDevice") instanceof DeviceActions);
        // An anonymous request stands in for the browser's request. MainActivity's client reads
        // only getUrl from it.
        WebResourceResponse page = shadowOf(panel).getWebViewClient().shouldInterceptRequest(panel, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.PAGE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertNotNull(page);
        // The page must contain PitveraOnboarding, the object name that the onboarding tests post
        // their messages to.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("PitveraOnboarding"));
    }
}
