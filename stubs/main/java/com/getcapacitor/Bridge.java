// Stand-in for Capacitor's Bridge (the host framework is not served here): it holds the activity,
// the WebView and the plugins, loads each plugin, asks them about each navigation, tells its
// listeners of each page start and its plugins of the activity's destruction.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    /**
     * Always the modern bridge, unlike Capacitor, which reads this from the app's configuration.
     */
    private final CapConfig config = new CapConfig(false);
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<WebViewListener> listeners = new ArrayList<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                for (Plugin plugin : plugins) {
                    Boolean override = plugin.shouldOverrideLoad(Uri.parse(url));
                    if (override != null) return override;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : listeners) listener.onPageStarted(view);
            }
        });
    }

    /**
     * Takes a built plugin, unlike Capacitor's registerPlugin, which takes the plugin class and
     * constructs it.
     */
    public void registerPlugin(Plugin plugin) {
        plugins.add(plugin);
        plugin.attach(this);
        plugin.load();
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public CapConfig getConfig() {
        return config;
    }

    /** The app is served from its bundle: no server URL is configured. */
    public String getServerUrl() {
        return null;
    }

    public void onDestroy() {
        for (Plugin plugin : plugins) plugin.handleOnDestroy();
    }
}
