package com.melvirio.os.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import com.melvirio.os.mobile.device.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The bundled page's side of the bridge: MainActivity started as Android starts it, with window
 * focus, and messages posted through the installed web message listener.
 */
final class HostPage {
  /**
   * Made once per JVM and shared by every HostPage and server.
   */
  private static HandshakeCertificates serverCertificates;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  /**
   * Copy-on-write, so scanning the replies while the app appends one does not throw
   * ConcurrentModificationException.
   */
  final List<JSONObject> replies = new CopyOnWriteArrayList<>();
  private final JavaScriptReplyProxy proxy = new JavaScriptReplyProxy() {
    @Override public void postMessage(String message) {
      // A reply that is not JSON fails the test.
      try { replies.add(new JSONObject(message)); } catch (Exception invalid) { throw new AssertionError(invalid); }
    }
  };
  private int nextId;

  private HostPage() {
    // Called for its effect on the trust-store properties. The result is not needed here.
    serverCertificates();
    // NativeSessionStore asks for the "AndroidKeyStore" provider by name, so it is installed
    // before the activity starts.
    AndroidKeyStoreProvider.install();
    // setup runs create, start, postCreate, resume and visible, as Android would.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.windowFocusChanged(true);
    activity = controller.get();
    // The content view's first child is the WebView that onCreate set.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static HostPage start() {
    return new HostPage();
  }

  /**
   * The TLS identity of the test servers (localhost, 127.0.0.1 and the update server), trusted by
   * the app through javax.net.ssl.trustStore; made before the first MainActivity starts.
   */
  static synchronized HandshakeCertificates serverCertificates() {
    if (serverCertificates != null) return serverCertificates;
    try {
      var held = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("downloads.example")
        .build();
      var trust = KeyStore.getInstance("PKCS12");
      trust.load(null, null);
      trust.setCertificateEntry("test-host", held.certificate());
      var file = File.createTempFile("trust", ".p12");
      file.deleteOnExit();
      // The PKCS12 store needs a password, and the same one goes into trustStorePassword below.
      try (var output = new FileOutputStream(file)) { trust.store(output, "changeit".toCharArray()); }
      System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      serverCertificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
      return serverCertificates;
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  void post(String origin, boolean mainFrame, String envelope) {
    WebViewCompat.postFromPage(webView, NativeBridgePolicy.NAME, origin, mainFrame, envelope, proxy);
  }

  /** Posts {id, method, options} from the bundled page and gives the id. */
  String send(String method, Object... options) {
    try {
      var values = new JSONObject();
      for (int i = 0; i < options.length; i += 2) values.put((String) options[i], options[i + 1]);
      // Ids run rpc-1, rpc-2 and so on for each HostPage, so they never repeat within a test.
      var id = "rpc-" + ++nextId;
      post("https://localhost", true, new JSONObject().put("id", id).put("method", method).put("options", values).toString());
      return id;
    } catch (Exception invalid) {
      throw new AssertionError(invalid);
    }
  }

  JSONObject call(String method, Object... options) {
    return reply(send(method, options));
  }

  /** The reply to id, waiting while the main looper runs the app's posted work (60 s at most). */
  JSONObject reply(String id) {
    var deadline = System.currentTimeMillis() + 60_000;
    // Each round runs the queued main-looper work, scans the replies, then waits 10 ms for work on
    // other threads.
    while (System.currentTimeMillis() < deadline) {
      idle();
      for (var reply : replies) if (id.equals(reply.optString("id"))) return reply;
      sleep();
    }
    fail("No reply to " + id);
    // Unreachable, since fail throws.
    return null;
  }

  /** Lets posted work run for a while, for checks that nothing is answered. */
  void settle() {
    // About 20 rounds of 10 ms, with looper work in between.
    for (int i = 0; i < 20; i++) { idle(); sleep(); }
  }

  /** The error code of a refused call's reply. */
  static String code(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("code");
  }

  boolean answered(String id) {
    for (var reply : replies) if (id.equals(reply.optString("id"))) return true;
    return false;
  }

  /** A new page starts in the WebView. */
  void newPage() {
    // Calls the WebViewClient's onPageStarted directly, as the WebView does on a navigation.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void sleep() {
    try { Thread.sleep(10); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
  }
}
