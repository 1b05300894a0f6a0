// Stand-in for Capacitor's CapConfig (the host framework is not served here): the app's
// configuration, which uses the modern bridge.
package com.getcapacitor;

public class CapConfig {
    private final boolean usingLegacyBridge;

    CapConfig(boolean usingLegacyBridge) {
        this.usingLegacyBridge = usingLegacyBridge;
    }

    public boolean isUsingLegacyBridge() {
        return usingLegacyBridge;
    }
}
