/*
 * Picks the session cookie out of Set-Cookie header values and turns it into a name=value pair
 * with an absolute expiry. NativeSessionStore encrypts header() and keeps expiresAt beside it.
 */
package com.melvirio.os.mobile;

import java.net.HttpCookie;
import java.util.List;

final class NativeSessionCookie {
  final String name;
  final String value;
  /**
   * Milliseconds since the epoch, or 0 for a cookie that lasts until it is replaced.
   */
  final long expiresAt;

  private NativeSessionCookie(String name, String value, long expiresAt) {
    this.name = name;
    this.value = value;
    this.expiresAt = expiresAt;
  }

  /**
   * The first cookie that the headers set and that is still usable at now: a malformed header, an
   * empty value or an expiry from Max-Age or Expires that has passed (a deletion) is skipped.
   */
  static NativeSessionCookie parse(List<String> setCookieHeaders, long now) {
    if (setCookieHeaders == null) return null;
    for (var header : setCookieHeaders) {
      List<HttpCookie> cookies;
      try {
        // A value such as "=broken" throws here and is skipped. One header may hold several
        // cookies.
        cookies = HttpCookie.parse(header);
      } catch (IllegalArgumentException malformed) {
        continue;
      }
      for (var cookie : cookies) {
        var maxAge = cookie.getMaxAge();
        if (cookie.getValue() == null || cookie.getValue().isEmpty() || maxAge == 0 || maxAge < -1) continue;
        // Only the first usable cookie counts. A Max-Age of -1 means none was given. Example:
        // Max-Age=60 at now N gives N + 60000.
        return new NativeSessionCookie(cookie.getName(), cookie.getValue(), maxAge == -1 ? 0 : now + maxAge * 1000);
      }
    }
    return null;
  }

  String header() {
    return name + "=" + value;
  }
}
