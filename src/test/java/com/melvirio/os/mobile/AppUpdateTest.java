/*
 * Drives the app-update calls end to end through HostPage. A MockWebServer on HTTPS port 443
 * serves /manifest.json and the APK, and the activity's package manager is set to allow installs
 * and to report a chosen signer. Each test calls appUpdateInfo, checkAppUpdate or installAppUpdate
 * over the bridge. The manifest is built at request time from the sha256 field, so a test can
 * change the advertised hash before it checks.
 */
package com.melvirio.os.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.provider.Settings;

import com.melvirio.os.mobile.device.ArchiveSigners;
import com.melvirio.os.mobile.device.ConfirmingInstaller;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The update server https://downloads.example/ is this machine (the test JVM's hosts file), serving
 * the APK that the build made and signed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private static final String APK_NAME = "AscensionOS-Android-1.0.1.apk";
  private final MockWebServer downloads = new MockWebServer();
  /**
   * Given by the build through the update.dir property. It holds update.apk and update.cer.
   */
  private final File updateDir = new File(System.getProperty("update.dir"));
  private byte[] apk;
  private String sha256;
  private HostPage page;

  @Before public void start() throws Exception {
    apk = Files.readAllBytes(new File(updateDir, "update.apk").toPath());
    // Lower-case hex of the APK's real digest, which the manifest advertises unless a test changes
    // it.
    sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk));
    // Served with the certificate HostPage puts in the trust store. false means the server is not
    // a tunnelling proxy.
    downloads.useHttps(HostPage.serverCertificates().sslSocketFactory(), false);
    downloads.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        if ("/manifest.json".equals(request.getPath())) {
          // Reads the sha256 field when the request arrives, not when the dispatcher is made.
          return new MockResponse().setBody(manifest(sha256)).addHeader("Content-Type", "application/json");
        }
        if (("/" + APK_NAME).equals(request.getPath())) {
          return new MockResponse().setBody(new Buffer().write(apk))
            .addHeader("Content-Type", "application/vnd.android.package-archive");
        }
        // Any other path gets a 404.
        return new MockResponse().setResponseCode(404);
      }
    });
    downloads.start(443);
    page = HostPage.start();
    var packages = page.activity.getPackageManager();
    // Installs are allowed by default. The permission test turns this off.
    shadowOf(packages).setCanRequestPackageInstalls(true);
    // Unless a test replaces it, the installed app reports update.cer as its signer.
    installedSigner(Files.readAllBytes(new File(updateDir, "update.cer").toPath()));
  }

  @After public void stop() throws Exception {
    // Takes the activity through pause, stop and destroy before the server shuts down.
    page.controller.pause().stop().destroy();
    downloads.shutdown();
  }

  @Test public void appUpdateInfoGivesTheInstalledVersion() throws Exception {
    var data = page.call("appUpdateInfo").getJSONObject("data");
    assertEquals("1.0.0", data.getString("installedVersion"));
    assertEquals(1, data.getInt("installedVersionCode"));
  }

  @Test public void checkFindsTheNewerVersion() throws Exception {
    var data = page.call("checkAppUpdate").getJSONObject("data");
    assertTrue(data.getBoolean("available"));
    assertEquals("1.0.1", data.getString("version"));
    assertEquals(2, data.getInt("versionCode"));
    assertEquals(apk.length, data.getLong("bytes"));
  }

  @Test public void installAfterACheckOpensTheInstaller() throws Exception {
    page.call("checkAppUpdate");
    var data = page.call("installAppUpdate").getJSONObject("data");
    assertEquals("installer-opened", data.getString("status"));
    assertEquals("1.0.1", data.getString("version"));
    assertEquals(ConfirmingInstaller.CONFIRM_ACTION, shadowOf(page.activity).getNextStartedActivity().getAction());
  }

  @Test public void installWithoutPermissionOpensTheUnknownSourcesSetting() throws Exception {
    shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    page.call("checkAppUpdate");
    assertEquals("permission-required", page.call("installAppUpdate").getJSONObject("data").getString("status"));
    var settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // The settings screen is opened for this package only.
    assertEquals("package:com.melvirio.os.mobile", settings.getDataString());
  }

  @Test public void installNeedsARecentCheck() throws Exception {
    assertEquals("UPDATE_CHECK_REQUIRED", HostPage.code(page.call("installAppUpdate")));
    page.call("checkAppUpdate");
    // A check that is 16 minutes old no longer counts, so install asks for a new check.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
    assertEquals("UPDATE_CHECK_REQUIRED", HostPage.code(page.call("installAppUpdate")));
  }

  @Test public void refusesADownloadWhoseHashDiffers() throws Exception {
    // Drops the first hex digit and appends one chosen so that the result, still 64 characters
    // long, can't equal the real hash.
    sha256 = sha256.substring(1) + (sha256.charAt(0) == '0' ? "1" : "0");
    page.call("checkAppUpdate");
    assertEquals("INVALID_UPDATE", HostPage.code(page.call("installAppUpdate")));
  }

  @Test public void refusesAnArchiveSignedByAnotherKey() throws Exception {
    // A freshly made certificate becomes the installed signer, so the downloaded archive's signer
    // no longer matches.
    installedSigner(new HeldCertificate.Builder().build().certificate().getEncoded());
    page.call("checkAppUpdate");
    assertEquals("INVALID_UPDATE", HostPage.code(page.call("installAppUpdate")));
  }

  private void installedSigner(byte[] certificate) {
    shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo("com.melvirio.os.mobile").signingInfo =
      ArchiveSigners.signingInfo(new Signature(certificate));
  }

  /**
   * JSONObject.put throws a checked exception, which is turned into an AssertionError.
   */
  private String manifest(String sha256) {
    try {
      return new JSONObject()
        .put("version", "1.0.1").put("versionCode", 2).put("packageName", "com.melvirio.os.mobile")
        .put("minSdk", 24).put("file", APK_NAME).put("bytes", apk.length).put("sha256", sha256)
        .put("sourceCommit", "0123456789abcdef0123456789abcdef01234567").toString();
    } catch (Exception invalid) {
      throw new AssertionError(invalid);
    }
  }

  private static String hex(byte[] bytes) {
    var out = new StringBuilder();
    // "& 0xff" stops sign extension: byte -1 gives "ff", not "ffffffff".
    for (var value : bytes) out.append(String.format("%02x", value & 0xff));
    return out.toString();
  }
}
