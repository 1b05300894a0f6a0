package com.melvirio.os.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class NativeBridgePolicy {
  static final String NAME = "AscensionNativeBridge";
  private static final Set<String> METHODS =
    new HashSet<>(
      Arrays.asList(
        "configure",
        "connection",
        "forget",
        "request",
        "cancel",
        "writeClipboard",
        "openExternal",
        "background",
        "scanPairing",
        "appUpdateInfo",
        "checkAppUpdate",
        "installAppUpdate"
      )
    );

  private NativeBridgePolicy() {}

  static boolean accepts(boolean hasListener, boolean isMainFrame, String sourceOrigin) {
    return (
      hasListener &&
      isMainFrame &&
      ("https://localhost".equals(sourceOrigin) ||
        "https://localhost/".equals(sourceOrigin))
    );
  }

  static boolean method(String method) {
    return METHODS.contains(method);
  }

  /**
   * A negative expected id means no specific transport is required, so -1 against active 7 passes,
   * while 3 against 7 fails.
   */
  static boolean transportMatches(long expected, long active) {
    return expected < 0 || expected == active;
  }
}
