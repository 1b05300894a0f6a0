/*
 * Validates an app-update manifest and then the downloaded archive against it. manifest turns a
 * parsed field map into an immutable Manifest, throwing IllegalArgumentException on any deviation.
 * The other checks take that Manifest: newer compares version codes, archiveMatches compares an
 * archive's declared package, version and SDK, downloadedMatches compares size and SHA-256, and
 * signersMatch compares signer digest sets. checkedRecently bounds how long an earlier check stays
 * usable.
 */
package com.melvirio.os.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class NativeUpdatePolicy {
  static final String PACKAGE = "com.melvirio.os.mobile";
  static final String BASE = "https://updates.example/";
  static final String FEED = BASE + "manifest.json";
  static final int MAX_MANIFEST_BYTES = 4096;
  /**
   * One byte under 25 MiB (26214399), and the comparisons use <=, so this value itself is allowed.
   */
  static final long MAX_APK_BYTES = 25 * 1024 * 1024 - 1;
  /**
   * Fifteen minutes, 900000 ms.
   */
  static final long CHECK_LIFETIME_MS = 15 * 60 * 1000;
  private static final Pattern VERSION = Pattern.compile(
    "[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}(?:-preview\\.[1-9][0-9]{0,4})?"
  );
  private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
  private static final Pattern COMMIT = Pattern.compile("[0-9a-f]{40}");
  private static final Set<String> KEYS = new HashSet<>(
    Arrays.asList(
      "version",
      "versionCode",
      "packageName",
      "minSdk",
      "file",
      "bytes",
      "sha256",
      "sourceCommit"
    )
  );

  private NativeUpdatePolicy() {}

  static Manifest manifest(Map<String, Object> fields, int apiLevel) {
    // Set equality rejects both missing and extra keys, so the map must hold exactly these eight
    // keys.
    if (fields == null || !fields.keySet().equals(KEYS)) {
      throw invalid();
    }
    String version = string(fields, "version");
    String file = string(fields, "file");
    String packageName = string(fields, "packageName");
    String sha256 = string(fields, "sha256");
    String sourceCommit = string(fields, "sourceCommit");
    // Values are read as long so that out-of-range codes can be rejected below before the (int)
    // casts in the constructor call.
    long versionCode = integer(fields.get("versionCode"));
    long bytes = integer(fields.get("bytes"));
    long minSdk = integer(fields.get("minSdk"));
    // The manifest must declare exactly API 24 as its minimum SDK.
    if (
      !VERSION.matcher(version).matches() ||
      version.length() > 48 ||
      !file.equals("AscensionOS-Android-" + version + ".apk") ||
      !PACKAGE.equals(packageName) ||
      versionCode <= 0 ||
      versionCode > Integer.MAX_VALUE ||
      bytes <= 0 ||
      bytes > MAX_APK_BYTES ||
      minSdk != 24 ||
      minSdk > apiLevel ||
      !SHA.matcher(sha256).matches() ||
      !COMMIT.matcher(sourceCommit).matches()
    ) {
      throw invalid();
    }
    return new Manifest(
      version,
      (int) versionCode,
      file,
      bytes,
      sha256,
      (int) minSdk
    );
  }

  static boolean newer(Manifest manifest, long currentVersionCode) {
    return manifest.versionCode > currentVersionCode;
  }

  /**
   * A startedAt of zero or less counts as never checked, and a clock that moved backwards fails;
   * with startedAt 1000, now 901000 passes and 901001 does not.
   */
  static boolean checkedRecently(long startedAt, long now) {
    return (
      startedAt > 0 && now >= startedAt && now - startedAt <= CHECK_LIFETIME_MS
    );
  }

  static boolean archiveMatches(
    Manifest manifest,
    long currentVersionCode,
    String packageName,
    String versionName,
    long versionCode,
    int minSdk,
    int apiLevel
  ) {
    return (
      newer(manifest, currentVersionCode) &&
      PACKAGE.equals(packageName) &&
      manifest.version.equals(versionName) &&
      manifest.versionCode == versionCode &&
      manifest.minSdk == minSdk &&
      minSdk <= apiLevel
    );
  }

  /**
   * Passes only for equal, non-empty sets whose every entry is 64 lowercase hex characters; a null
   * set on either side fails.
   */
  static boolean signersMatch(Set<String> current, Set<String> archive) {
    return (
      current != null &&
      archive != null &&
      !current.isEmpty() &&
      current.equals(archive) &&
      current.stream().allMatch(sha -> SHA.matcher(sha).matches())
    );
  }

  static boolean downloadedMatches(
    Manifest manifest,
    long bytes,
    String sha256
  ) {
    // The range check repeats the manifest's bounds on the measured size, and the hash comparison
    // is exact, so an uppercase digest fails.
    return (
      manifest.bytes == bytes
      && bytes > 0 && bytes <= MAX_APK_BYTES
      && manifest.sha256.equals(sha256)
    );
  }

  private static String string(Map<String, Object> fields, String key) {
    Object value = fields.get(key);
    if (!(value instanceof String)) {
      throw invalid();
    }
    return (String) value;
  }

  private static long integer(Object value) {
    // Only Integer or Long pass, so a numeric value parsed as a Double, such as 1.0, is rejected.
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw invalid();
    }
    return ((Number) value).longValue();
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid Android update metadata.");
  }

  static final class Manifest {
    final String version;
    final int versionCode;
    final String file;
    final long bytes;
    final String sha256;
    final int minSdk;

    Manifest(
      String version,
      int versionCode,
      String file,
      long bytes,
      String sha256,
      int minSdk
    ) {
      this.version = version;
      this.versionCode = versionCode;
      this.file = file;
      this.bytes = bytes;
      this.sha256 = sha256;
      this.minSdk = minSdk;
    }
  }
}
