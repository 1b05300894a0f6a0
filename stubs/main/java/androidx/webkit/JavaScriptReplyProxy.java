// Stand-in for androidx.webkit's JavaScriptReplyProxy (part of the System WebView, not served
// here): the page's side of a web message listener, which the page (the example, a test) supplies.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
