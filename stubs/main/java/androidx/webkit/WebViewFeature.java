// Stand-in for androidx.webkit's WebViewFeature (part of the System WebView, not served here): the
// stand-in WebView supports web message listeners.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // Fixed answer; androidx.webkit asks the installed WebView.
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
