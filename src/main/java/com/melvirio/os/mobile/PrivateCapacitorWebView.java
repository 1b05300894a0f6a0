package com.melvirio.os.mobile;

import android.content.Context;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView subclass for Capacitor whose JavaScript bridge registration is disabled, so page scripts
 * get no Java objects.
 */
final class PrivateCapacitorWebView extends CapacitorWebView {

    /**
     * Only a Context is taken, so this view is built in code rather than inflated from layout XML.
     */
    PrivateCapacitorWebView(Context context) {
        // No XML attribute set.
        super(context, null);
    }

    // Any interface registered here is dropped, so it is never exposed to page scripts.
    @Override
    public void addJavascriptInterface(Object object, String name) {
        // intentionally empty: no JavaScript bridge into this WebView.
    }
}
