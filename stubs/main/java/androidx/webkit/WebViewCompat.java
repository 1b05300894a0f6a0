// Stand-in for androidx.webkit's WebViewCompat (part of the System WebView, a renderer, not served
// here). It keeps each registered web message listener, so that the page's side (the example, a
// test) can post a message through postFromPage, as a page's script would.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class WebViewCompat {
    /**
     * Static and never cleared, so registrations outlive their WebView; androidx.webkit drops them
     * through removeWebMessageListener.
     */
    private static final List<Registration> REGISTERED = new ArrayList<>();

    private WebViewCompat() {}

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    public static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        REGISTERED.add(new Registration(webView, jsObjectName, allowedOriginRules, listener));
    }

    /**
     * Posts data from a frame of the page to each listener of that WebView under that name, as the
     * renderer does: only frames whose origin an allowed origin rule names get the object.
     */
    public static void postFromPage(WebView webView, String jsObjectName, String origin,
            boolean isMainFrame, String data, JavaScriptReplyProxy replyProxy) {
        for (Registration registration : new ArrayList<>(REGISTERED)) {
            // Rules match only as exact strings here, unlike androidx.webkit, which also accepts
            // rules with a wildcard subdomain.
            if (registration.webView == webView && registration.name.equals(jsObjectName)
                    && registration.origins.contains(origin)) {
                registration.listener.onPostMessage(webView, new WebMessageCompat(data),
                        Uri.parse(origin), isMainFrame, replyProxy);
            }
        }
    }

    private static final class Registration {
        final WebView webView;
        final String name;
        final Set<String> origins;
        final WebMessageListener listener;

        Registration(WebView webView, String name, Set<String> origins, WebMessageListener listener) {
            this.webView = webView;
            this.name = name;
            this.origins = origins;
            this.listener = listener;
        }
    }
}
