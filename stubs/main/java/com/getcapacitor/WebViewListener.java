// Stand-in for Capacitor's WebViewListener (the host framework is not served here).
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {}
}
