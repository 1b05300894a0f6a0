/*
 * Unit tests for the rules themselves: NativeBridgePolicy.accepts, NativeHostPolicy's URL and
 * route checks, NativeSessionCookie.parse, PhonePairingPolicy.fields, and how NativeSessionStore
 * handles origins, expiry and encryption. All times are measured against the fixed NOW, so no
 * result depends on the clock.
 */
package com.melvirio.os.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvirio.os.mobile.device.AndroidKeyStoreProvider;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {
  /**
   * A fixed instant in milliseconds. The pairing tests treat a 2028 expiry as after it and a 2020
   * one as before it.
   */
  private static final long NOW = 1_800_000_000_000L;

  @Test public void bridgeAcceptsOnlyTheLocalMainFrameWhileListening() {
    assertTrue(NativeBridgePolicy.accepts(true, true, "https://localhost"));
    // A trailing slash on the origin is still accepted, but another port is not.
    assertTrue(NativeBridgePolicy.accepts(true, true, "https://localhost/"));
    // Nothing passes while the listener is not installed.
    assertFalse(NativeBridgePolicy.accepts(false, true, "https://localhost"));
    assertFalse(NativeBridgePolicy.accepts(true, true, "https://localhost:8443"));
  }

  @Test public void localPageIsOnlyTheBundledPage() {
    assertTrue(NativeHostPolicy.localPage("https://localhost"));
    assertTrue(NativeHostPolicy.localPage("https://localhost/index.html?x=1"));
    assertFalse(NativeHostPolicy.localPage(null));
    // Each case breaks one rule: a written port, plain http, a look-alike host, or user info.
    assertFalse(NativeHostPolicy.localPage("https://localhost:444/"));
    assertFalse(NativeHostPolicy.localPage("http://localhost/"));
    assertFalse(NativeHostPolicy.localPage("https://localhost.example/"));
    assertFalse(NativeHostPolicy.localPage("https://user@localhost/"));
  }

  @Test public void originIsNormalizedOrRefused() {
    // Scheme and host are lower-cased, and the default port and the slash are dropped.
    assertEquals("https://host.example", NativeHostPolicy.origin("HTTPS://Host.Example:443/"));
    assertEquals("https://100.64.0.1:8443", NativeHostPolicy.origin("https://100.64.0.1:8443"));
    // Each value breaks one rule: null or unparseable, not https, no host, user info, a path, a
    // query, a fragment, or a space.
    for (var invalid : Arrays.asList(null, "", "http://host", "https://", "https://u:p@host", "https://host/app",
        "https://host/?q=1", "https://host/#f", "host.example", "https://ho st")) {
      assertThrows(invalid, IllegalArgumentException.class, () -> NativeHostPolicy.origin(invalid));
    }
  }

  @Test public void requestIdsAndRoutesStayInTheApi() {
    assertTrue(NativeHostPolicy.requestId("req_1-A"));
    assertFalse(NativeHostPolicy.requestId("req 1"));
    // 65 characters, one over the limit.
    assertFalse(NativeHostPolicy.requestId("x".repeat(65)));
    assertTrue(NativeHostPolicy.route("DELETE", "/v1/sessions/abc?all=true"));
    assertFalse(NativeHostPolicy.route("get", "/v1/me"));
    // Each path leaves /v1/ or could escape it: a wrong prefix, dot segments, a double slash,
    // encoded dots, or characters the route pattern excludes.
    for (var path : Arrays.asList(null, "/v2/me", "/v1", "/v1/../x", "/v1//x", "/v1/%2E%2E/x", "/v1/a\\b",
        "/v1/https://x", "/v1/a b", "/v1/a#b")) {
      assertFalse(path, NativeHostPolicy.route("GET", path));
    }
    assertTrue(NativeHostPolicy.externalHttps("https://example.org/a"));
    // No host between the slashes.
    assertFalse(NativeHostPolicy.externalHttps("https:///a"));
    // Opaque, so parse gives null.
    assertFalse(NativeHostPolicy.externalHttps("mailto:a@example.org"));
  }

  @Test public void sessionCookieIsTheFirstUsableOne() {
    var session = NativeSessionCookie.parse(List.of("sid=abc; Max-Age=60; Secure; HttpOnly"), NOW);
    assertEquals("sid=abc", session.header());
    // Max-Age=60 at NOW gives NOW + 60000 ms.
    assertEquals(NOW + 60_000, session.expiresAt);
    // With no Max-Age or Expires the expiry is 0, kept until replaced.
    assertEquals(0, NativeSessionCookie.parse(List.of("sid=abc; Path=/"), NOW).expiresAt);
    // The malformed and the empty-valued cookie are skipped, so the third header wins.
    assertEquals("b=2", NativeSessionCookie.parse(List.of("=broken", "a=; Max-Age=60", "b=2"), NOW).header());
    assertNull(NativeSessionCookie.parse(null, NOW));
    // Max-Age=0 and a past Expires both mark a deletion.
    assertNull(NativeSessionCookie.parse(List.of("sid=abc; Max-Age=0"), NOW));
    assertNull(NativeSessionCookie.parse(List.of("sid=abc; Expires=Thu, 01 Jan 1970 00:00:00 GMT"), NOW));
  }

  @Test public void pairingFieldsMustBeNormalizedShortAndUnexpired() {
    assertTrue(PhonePairingPolicy.fields("https://host.example", "AB-12", "2028-01-15T08:00:00Z", NOW));
    // Milliseconds and an offset are accepted as well as the plain Z form.
    assertTrue(PhonePairingPolicy.fields("https://host.example", "AB-12", "2028-01-15T08:00:00.000+01:00", NOW));
    // Refused because it is not in normalized form, even though it normalizes to an accepted
    // origin.
    assertFalse(PhonePairingPolicy.fields("https://Host.example/", "AB-12", "2028-01-15T08:00:00Z", NOW));
    assertFalse(PhonePairingPolicy.fields("ftp://host", "AB-12", "2028-01-15T08:00:00Z", NOW));
    assertFalse(PhonePairingPolicy.fields("https://host.example", "AB_12", "2028-01-15T08:00:00Z", NOW));
    assertFalse(PhonePairingPolicy.fields("https://host.example", "AB-12", "2020-01-15T08:00:00Z", NOW));
    // No "T", seconds or zone, so neither pattern consumes it.
    assertFalse(PhonePairingPolicy.fields("https://host.example", "AB-12", "2027-01-15 08:00", NOW));
  }

  @Test public void storeKeepsOneHostsSessionEncrypted() throws Exception {
    AndroidKeyStoreProvider.install();
    var context = RuntimeEnvironment.getApplication();
    var store = new NativeSessionStore(context);
    assertTrue(store.configure("https://a.example"));
    assertFalse(store.configure("https://a.example"));
    store.save(NativeSessionCookie.parse(List.of("sid=secret; Max-Age=60"), NOW));
    assertEquals("sid=secret", store.cookie(NOW));
    // At exactly the expiry the session is gone.
    assertEquals("", store.cookie(NOW + 60_000));
    var preferences = context.getSharedPreferences("ascension-native-session", Context.MODE_PRIVATE);
    // Neither the cookie value nor its name=value form is stored as plain text.
    assertFalse(preferences.getAll().toString().contains("secret"));
    // The replaced ciphertext fails the GCM check, so cookie throws instead of returning bad text.
    preferences.edit().putString("session", "AAAA").commit();
    assertThrows(GeneralSecurityException.class, () -> store.cookie(NOW));
    // A new origin drops the broken session, so reading no longer throws.
    assertTrue(store.configure("https://b.example"));
    assertEquals("", store.cookie(NOW));
  }
}
