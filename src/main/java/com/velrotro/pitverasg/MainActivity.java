/*
 * Makes one JavaScript-enabled WebView the whole screen and serves the app's asset folder to it
 * through WebViewAssetLoader. It exposes DeviceActions to the page as PitveraDevice and attaches
 * an OnboardingBridge to the same view before loading the page. Activity and permission results go
 * to DeviceActions first and reach the framework only when it answers false. onDestroy closes both
 * bridges before destroying the view.
 */
package com.velrotro.pitverasg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/**
 * The app's start: one WebView, the panel, showing the bundled page from src/main/assets at
 * https://appassets.androidplatform.net, with both bridges joined to it.
 */
public final class MainActivity extends Activity {
    static final String PAGE = "https://appassets.androidplatform.net/index.html";
    private WebView panel;
    private DeviceActions device;
    private OnboardingBridge onboarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapping the root path to AssetsPathHandler makes PAGE's index.html resolve to the
        // index.html bundled in the assets folder.
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        panel = new WebView(this);
        panel.getSettings().setJavaScriptEnabled(true);
        panel.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request is offered to the asset loader. It answers only for its own host
                // and path and returns null otherwise, and null lets the WebView load the request
                // itself.
                return assets.shouldInterceptRequest(request.getUrl());
            }
        });
        device = new DeviceActions(this, panel);
        // Registered before loadUrl because a JavaScript interface becomes visible to the page
        // only from the next page load on.
        panel.addJavascriptInterface(device, "PitveraDevice");
        onboarding = new OnboardingBridge(this);
        onboarding.attach(panel);
        setContentView(panel);
        panel.loadUrl(PAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return means DeviceActions did not take this result, so the activity's default
        // handling runs.
        if (!device.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!device.onPermissionResult(requestCode, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The bridges are closed while the WebView still exists, and the view is destroyed last.
        device.close();
        onboarding.close();
        panel.destroy();
        super.onDestroy();
    }
}
