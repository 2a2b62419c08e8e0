// Stand-in for the WebView's page load and print rendering (a renderer, not rebuilt): inline HTML
// "finishes" on the main looper, so the view's client hears onPageFinished, and its print adapter
// lays out one page and writes nothing.
package com.velrotro.pitverasg.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPrintWebView extends ShadowWebView {
    @RealObject private WebView view;

    @Override @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        new Handler(Looper.getMainLooper()).post(() -> { if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, "about:blank"); });
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                // Reports success without writing any bytes, so the destination stays empty. A
                // WebView's own print adapter writes the page as PDF.
                callback.onWriteFinished(pages);
            }
        };
    }
}
