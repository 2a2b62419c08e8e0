// Stand-in for the WebView's page channel (host): keeps each WebMessageListener that the app adds,
// lets a test post a message as the page's main frame, and collects the replies the page would get.
package com.velrotro.pitverasg.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class ShadowWebViewCompat {
    private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    /** What the page received, in order. */
    public static final List<String> replies = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> allowedOrigins, WebViewCompat.WebMessageListener listener) {
        // allowedOrigins is ignored here, so a message from any origin reaches the listener.
        // WebViewCompat delivers messages only from frames whose origin matches one of those
        // rules.
        listeners.put(name, listener);
    }

    /** Posts message as the page's main frame at origin to the object name. */
    public static void post(WebView view, String name, String origin, String message) {
        listeners.get(name).onPostMessage(view, new WebMessageCompat(message), Uri.parse(origin), true, new JavaScriptReplyProxy() {
            @Override public void postMessage(String reply) { replies.add(reply); }
            @Override public void postMessage(byte[] reply) { throw new UnsupportedOperationException(); }
        });
    }

    public static void reset() { listeners.clear(); replies.clear(); }
}
