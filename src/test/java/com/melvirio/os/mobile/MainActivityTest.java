/*
 * Tests MainActivity and the plugin behind it as the page sees them. Each test starts a fresh
 * HostPage, posts envelopes through the installed listener and reads the JSON replies. Scans are
 * answered with scanned, which takes the scanner intent the activity started and feeds a result
 * back through onActivityResult. checkActivities(true) makes Robolectric refuse activities nothing
 * can handle, to reach the no-scanner and no-browser paths.
 */
package com.melvirio.os.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private HostPage page;

  @Before public void start() {
    page = HostPage.start();
  }

  @Test public void startsWithItsLaunchThemeAndTheBundledPage() throws Exception {
    assertEquals("Ascension OS", page.activity.getString(R.string.app_name));
    var info = page.activity.getPackageManager().getActivityInfo(new ComponentName(page.activity, MainActivity.class), 0);
    // The manifest's launch theme, which onCreate replaces before the window is built.
    assertEquals(R.style.AppTheme_NoActionBarLaunch, info.theme);
    assertEquals("https://localhost/", page.webView.getUrl());
  }

  @Test public void answersAnEnvelopeThroughTheInstalledListener() throws Exception {
    var reply = page.call("connection");
    assertTrue(reply.getBoolean("ok"));
    // No host has been configured yet, so the origin is empty.
    assertEquals("", reply.getJSONObject("data").getString("origin"));
  }

  @Test public void dropsMessagesFromOtherOriginsSubFramesAndBadEnvelopes() {
    var envelope = "{\"id\":\"x1\",\"method\":\"connection\",\"options\":{}}";
    // Each post is wrong in one way: another origin, a sub-frame, an id with a space, no options,
    // or not JSON.
    page.post("https://evil.example", true, envelope);
    page.post("https://localhost", false, envelope);
    page.post("https://localhost", true, "{\"id\":\"bad id\",\"method\":\"connection\",\"options\":{}}");
    page.post("https://localhost", true, "{\"id\":\"x2\",\"method\":\"connection\"}");
    page.post("https://localhost", true, "not json");
    page.settle();
    // Bad input gets no reply at all, unlike an unknown method, which gets an error reply.
    assertTrue(page.replies.isEmpty());
  }

  @Test public void rejectsAnUnknownMethod() throws Exception {
    var reply = page.call("launchMissiles");
    assertFalse(reply.getBoolean("ok"));
    assertEquals("UNSUPPORTED_METHOD", HostPage.code(reply));
  }

  @Test public void ignoresALiveDuplicateId() {
    // The scan stays pending because the test never answers it, so its id is still live when
    // reused.
    page.post("https://localhost", true, "{\"id\":\"scan\",\"method\":\"scanPairing\",\"options\":{}}");
    page.post("https://localhost", true, "{\"id\":\"scan\",\"method\":\"connection\",\"options\":{}}");
    page.settle();
    // Neither the duplicate nor the waiting scan is answered.
    assertTrue(page.replies.isEmpty());
  }

  @Test public void aCallFromAnOldPageGetsNoReply() {
    var id = page.send("scanPairing");
    // The scan result arrives after the page changed, so no reply is sent.
    page.newPage();
    scanned(Activity.RESULT_OK, "{}");
    page.settle();
    assertFalse(page.answered(id));
  }

  @Test public void destroyEndsTheBridge() {
    var id = page.send("scanPairing");
    // A scan was waiting when the activity was destroyed. Afterwards neither that scan nor a new
    // call is answered.
    page.controller.pause().stop().destroy();
    page.send("connection");
    page.settle();
    assertFalse(page.answered(id));
    assertTrue(page.replies.isEmpty());
  }

  @Test public void scanPairingReturnsAValidPairing() throws Exception {
    var id = page.send("scanPairing");
    // The expiry is far in the future, so the expiry check passes.
    var qr = "{\"v\":1,\"kind\":\"ascension-owner-pair\",\"origin\":\"https://host.example.ts.net\","
      + "\"code\":\"ABCD-1234\",\"expiresAt\":\"2999-01-01T00:00:00.000Z\"}";
    // scanned also shows which intent the activity started.
    assertEquals("com.google.zxing.client.android.SCAN", scanned(Activity.RESULT_OK, qr).getAction());
    var data = page.reply(id).getJSONObject("data");
    assertFalse(data.getBoolean("cancelled"));
    assertEquals("https://host.example.ts.net", data.getJSONObject("pairing").getString("origin"));
    assertEquals("ABCD-1234", data.getJSONObject("pairing").getString("code"));
  }

  @Test public void scanPairingAnswersACancelAndAnInvalidQr() throws Exception {
    var cancelled = page.send("scanPairing");
    scanned(Activity.RESULT_CANCELED, null);
    assertTrue(page.reply(cancelled).getJSONObject("data").getBoolean("cancelled"));
    var invalid = page.send("scanPairing");
    // v is a string and expiresAt is not an instant, so the QR is refused.
    scanned(Activity.RESULT_OK, "{\"v\":\"1\",\"kind\":\"ascension-owner-pair\",\"origin\":\"https://h\",\"code\":\"A\",\"expiresAt\":\"x\"}");
    assertEquals("INVALID_QR", HostPage.code(page.reply(invalid)));
    var expired = page.send("scanPairing");
    // Well-formed but expired.
    scanned(Activity.RESULT_OK, "{\"v\":1,\"kind\":\"ascension-owner-pair\",\"origin\":\"https://h\",\"code\":\"A\",\"expiresAt\":\"2001-01-01T00:00:00Z\"}");
    assertEquals("INVALID_QR", HostPage.code(page.reply(expired)));
    // From here no activity can take the scan intent, so the launch fails and the call is refused
    // at once.
    shadowOf(page.activity.getApplication()).checkActivities(true);
    assertEquals("SCAN_UNAVAILABLE", HostPage.code(page.call("scanPairing")));
  }

  @Test public void writeClipboardCopiesASensitiveClip() throws Exception {
    assertTrue(page.call("writeClipboard", "text", "secret").getBoolean("ok"));
    var clip = ((ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    assertEquals("secret", clip.getItemAt(0).getText().toString());
    // The clip is marked sensitive through its description extras.
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
  }

  @Test public void openExternalOpensOnlyHttpsLinksInTheBrowser() throws Exception {
    assertTrue(page.call("openExternal", "url", "https://example.org/help").getBoolean("ok"));
    var view = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Opened as a browsable VIEW intent for the exact URL.
    assertEquals("https://example.org/help", view.getDataString());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    var reply = page.call("openExternal", "url", "http://example.org/");
    assertEquals("INVALID_INPUT", HostPage.code(reply));
    // A refused URL starts nothing.
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    shadowOf(page.activity.getApplication()).checkActivities(true);
    // This https URL passes the check, but no browser can be started.
    reply = page.call("openExternal", "url", "https://example.org/");
    assertEquals("NO_BROWSER", HostPage.code(reply));
  }

  @Test public void backgroundMovesTheTaskBack() throws Exception {
    assertTrue(page.call("background").getBoolean("ok"));
    assertTrue(shadowOf(page.activity).isTaskMovedToBack());
  }

  @Test public void navigationKeepsBundledPagesAndSendsHttpsLinksOut() {
    var client = shadowOf(page.webView).getWebViewClient();
    // false lets the WebView load bundled pages itself.
    assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://localhost/settings"));
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.org/"));
    assertEquals("https://example.org/", shadowOf(page.activity).getNextStartedActivity().getDataString());
    // An intent: URL is claimed, but nothing is started.
    assertTrue(client.shouldOverrideUrlLoading(page.webView, "intent://scan#Intent;end"));
    // Plain http is also claimed without starting anything.
    assertTrue(client.shouldOverrideUrlLoading(page.webView, "http://localhost/"));
    assertNull(shadowOf(page.activity).getNextStartedActivity());
  }

  /** Answers the pending scan as the scanner would, and gives the scan's intent. */
  private Intent scanned(int resultCode, String text) {
    // Takes the scan intent the activity started for a result.
    var scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
    // receiveResult routes the result to onActivityResult with that launch's request code.
    shadowOf(page.activity).receiveResult(scan, resultCode, text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
    return scan;
  }
}
