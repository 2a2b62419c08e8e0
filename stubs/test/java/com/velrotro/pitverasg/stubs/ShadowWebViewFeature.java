// Stand-in for the WebView's page channel (host): Robolectric's WebView reports no features, so
// this one reports each feature as there, and ShadowWebViewCompat carries the page messages.
package com.velrotro.pitverasg.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class ShadowWebViewFeature {
    /**
     * Always true here; androidx asks the installed WebView.
     */
    @Implementation
    protected static boolean isFeatureSupported(String feature) { return true; }
}
