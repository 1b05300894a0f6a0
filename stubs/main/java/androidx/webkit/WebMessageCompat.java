// Stand-in for androidx.webkit's WebMessageCompat (part of the System WebView, not served here).
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
