/*
 * Validates the fields read from a pairing QR code. It reuses NativeHostPolicy.origin for the host
 * and a strict two-pattern parse for the expiry. Any failure gives false rather than an exception.
 */
package com.melvirio.os.mobile;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class PhonePairingPolicy {
  /**
   * Letters, digits and "-" only, so "AB-12" passes and "AB_12" fails.
   */
  private static final Pattern CODE = Pattern.compile("[A-Za-z0-9-]{1,64}");
  /**
   * ISO-8601 instants with or without milliseconds, as JavaScript's toISOString writes them.
   */
  private static final String[] INSTANTS = {
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
  };

  private PhonePairingPolicy() {}

  /**
   * The QR's origin must already be in normalized form, its code a short pairing code, and its
   * expiry an instant after now.
   */
  static boolean fields(String origin, String code, String expiresAt, long now) {
    try {
      if (!NativeHostPolicy.origin(origin).equals(origin)) return false;
    } catch (IllegalArgumentException invalidOrigin) {
      return false;
    }
    var expiry = instant(expiresAt);
    return code != null && CODE.matcher(code).matches() && expiry != null && expiry.getTime() > now;
  }

  private static Date instant(String value) {
    if (value == null) return null;
    for (var pattern : INSTANTS) {
      // A new format each call, since SimpleDateFormat keeps state while it parses.
      var format = new SimpleDateFormat(pattern, Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      format.setLenient(false);
      var position = new ParsePosition(0);
      var date = format.parse(value, position);
      // The whole string must be consumed, so trailing text fails. "2028-01-15T08:00:00Z" fails
      // the first pattern for lack of milliseconds and matches the second.
      if (date != null && position.getIndex() == value.length()) return date;
    }
    return null;
  }
}
