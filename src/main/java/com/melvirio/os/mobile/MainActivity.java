/*
 * Hosts the bundled web page in a Capacitor bridge and links it to AscensionHostPlugin. onCreate
 * builds the WebView, bridge and plugin, installs a web-message listener for the local origin when
 * the WebView supports one, and loads the page last. Page starts are reported to the plugin.
 * scanPairing and onActivityResult pass one QR scan result back through a stored callback.
 */
package com.melvirio.os.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.util.Collections;
import java.util.function.Consumer;

/**
 * The app's start: runs the Capacitor bridge over a PrivateCapacitorWebView and lets the bundled
 * page reach AscensionHostPlugin only through the web-message listener.
 */
public class MainActivity extends Activity {
  private static final String LOCAL_ORIGIN = "https://localhost";
  /**
   * Request code that onActivityResult matches, so results from any other started activity are
   * ignored.
   */
  private static final int SCAN_REQUEST = 0x5ca;
  private Bridge bridge;
  private AscensionHostPlugin plugin;
  /**
   * Read by the listener each time a message arrives. It stays false on WebViews without
   * web-message listeners.
   */
  private boolean listenerInstalled;
  private Consumer<String> pendingScan;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The launch theme shows only while the app starts.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    var webView = new PrivateCapacitorWebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView);
    plugin = new AscensionHostPlugin();
    bridge.registerPlugin(plugin);
    bridge.addWebViewListener(new WebViewListener() {
      @Override public void onPageStarted(WebView view) { plugin.documentChanged(); }
    });
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(webView, NativeBridgePolicy.NAME, Collections.singleton(LOCAL_ORIGIN),
        (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
          if (NativeBridgePolicy.accepts(listenerInstalled, isMainFrame, String.valueOf(sourceOrigin))) {
            plugin.receiveTrusted(message.getData(), replyProxy);
          }
        });
      listenerInstalled = true;
      plugin.bindingInstalled();
    }
    // Loaded last, so the plugin and listener are in place before the page runs.
    webView.loadUrl(LOCAL_ORIGIN + "/");
  }

  /**
   * Starts a QR scan; the callback later gets the scanned text, or null when the scan is
   * cancelled. Throws when no scanner can start.
   */
  void scanPairing(Consumer<String> callback) {
    startActivityForResult(
      new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_FORMATS", "QR_CODE"),
      SCAN_REQUEST
    );
    // Set only after the launch returns, so a launch that throws leaves no callback waiting. A
    // second scan replaces the first callback, and the first is then never called.
    pendingScan = callback;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != SCAN_REQUEST || pendingScan == null) return;
    var callback = pendingScan;
    // Cleared before the callback runs, so a callback that starts another scan keeps its new one.
    pendingScan = null;
    callback.accept(resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null);
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
