// Stand-in for Capacitor's Plugin (the host framework is not served here): a native part that the
// Bridge loads, asks about navigation and tells of its destruction.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Plugin {
    private Bridge bridge;

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Runs once the plugin is registered with the bridge. */
    public void load() {}

    /** True blocks the navigation, false lets the WebView load it, null leaves it to others. */
    public Boolean shouldOverrideLoad(Uri url) {
        return null;
    }

    protected void handleOnDestroy() {}
}
