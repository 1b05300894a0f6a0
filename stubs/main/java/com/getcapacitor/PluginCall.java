// Stand-in for Capacitor's PluginCall (the host framework is not served here): one call's options.
// This stand-in has no Capacitor message channel, so a call answers through its subclass.
package com.getcapacitor;

public abstract class PluginCall {
    private final JSObject data;

    protected PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        // Only data is kept; Capacitor also keeps the bridge, ids and method name.
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.has(name) ? data.getString(name) : defaultValue;
    }

    public abstract void resolve(JSObject data);

    public abstract void resolve();

    public abstract void reject(String message, String code);
}
