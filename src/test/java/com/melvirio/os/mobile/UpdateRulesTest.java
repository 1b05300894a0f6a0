/*
 * Pins the update manifest rules in NativeAppUpdater and NativeUpdatePolicy: exactly the right
 * fields in the right forms, strict JSON text, check age, archive and signer matching, and the
 * downloaded file checks. Passing cases come from VALID or from fields(), a map of the same
 * values. Each refused case changes one field, so a failure points to a single rule. The last
 * argument, 35, is the device SDK level checked against minSdk.
 */
package com.melvirio.os.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
  /**
   * 64 lowercase hex digits, the shape of a SHA-256 digest; its uppercase copy below is refused.
   */
  private static final String SHA = "ab".repeat(32);
  /**
   * sourceCommit is 40 hex digits; the three-character "abc" below is refused.
   */
  private static final String VALID = "{\"version\":\"1.2.3\",\"versionCode\":5,\"packageName\":\"com.melvirio.os.mobile\","
    + "\"minSdk\":24,\"file\":\"AscensionOS-Android-1.2.3.apk\",\"bytes\":1000,\"sha256\":\"" + SHA + "\","
    + "\"sourceCommit\":\"" + "cd".repeat(20) + "\"}";

  @Test public void manifestNeedsExactlyItsFieldsInTheirForms() throws Exception {
    var manifest = NativeAppUpdater.parseManifest(VALID, 35);
    assertEquals("1.2.3", manifest.version);
    assertEquals(5, manifest.versionCode);
    assertEquals(1000, manifest.bytes);
    // A prerelease suffix is accepted when the file name carries the same version.
    assertEquals("1.2.3-preview.2", NativeUpdatePolicy.manifest(fields("version", "1.2.3-preview.2", "file",
      "AscensionOS-Android-1.2.3-preview.2.apk"), 35).version);
    // Refused cases: a version without a patch number, a file not named for the version, another
    // package, a versionCode of 0 or past Integer.MAX_VALUE, bytes over MAX_APK_BYTES, minSdk 21,
    // uppercase hex, a short commit, and a double or number where a Long or string is expected.
    Object[][] invalid = {
      {"version", "1.2"}, {"file", "other.apk"}, {"packageName", "com.other"}, {"versionCode", 0L},
      {"versionCode", 1L + Integer.MAX_VALUE}, {"bytes", NativeUpdatePolicy.MAX_APK_BYTES + 1}, {"minSdk", 21L},
      {"sha256", SHA.toUpperCase()}, {"sourceCommit", "abc"}, {"bytes", 1.0}, {"version", 1L},
    };
    for (var change : invalid) {
      assertThrows(change[0] + "=" + change[1], IllegalArgumentException.class,
        () -> NativeUpdatePolicy.manifest(fields(change), 35));
    }
    var missing = fields();
    missing.remove("sourceCommit");
    // The field set must be exact: a missing field and an extra field both fail.
    assertThrows(IllegalArgumentException.class, () -> NativeUpdatePolicy.manifest(missing, 35));
    assertThrows(IllegalArgumentException.class, () -> NativeUpdatePolicy.manifest(fields("extra", "x"), 35));
    // Device SDK 23 is below the manifest's minSdk of 24.
    assertThrows(IllegalArgumentException.class, () -> NativeUpdatePolicy.manifest(fields(), 23));
  }

  @Test public void parseManifestRefusesLooseJson() {
    // Loose JSON is refused: a leading zero, an exponent, a boolean for a number, a duplicate key,
    // trailing text, an unquoted key, and a 4096-character pad field.
    for (var text : new String[] {
      VALID.replace("\"bytes\":1000", "\"bytes\":01000"),
      VALID.replace("\"bytes\":1000", "\"bytes\":1e3"),
      VALID.replace("\"bytes\":1000", "\"bytes\":true"),
      VALID.replace("{", "{\"version\":\"1.2.3\","),
      VALID + " {}",
      VALID.replace("\"version\"", "version"),
      VALID.replace("}", ",\"pad\":\"" + "x".repeat(4096) + "\"}"),
    }) {
      // Any exception counts, so this checks only that the text is refused, not which check
      // refuses it.
      assertThrows(text, Exception.class, () -> NativeAppUpdater.parseManifest(text, 35));
    }
  }

  @Test public void checksAgeArchivesSignersAndDownloads() throws Exception {
    var manifest = NativeAppUpdater.parseManifest(VALID, 35);
    // The check stays recent from last up to exactly last plus CHECK_LIFETIME_MS. A later time, a
    // time before last, or a last of 0 all count as stale.
    assertTrue(NativeUpdatePolicy.checkedRecently(1000, 1000 + NativeUpdatePolicy.CHECK_LIFETIME_MS));
    assertFalse(NativeUpdatePolicy.checkedRecently(1000, 1001 + NativeUpdatePolicy.CHECK_LIFETIME_MS));
    assertFalse(NativeUpdatePolicy.checkedRecently(1000, 999));
    assertFalse(NativeUpdatePolicy.checkedRecently(0, 10));
    // The installed code (second argument) must be below the manifest's versionCode 5, so 4 passes
    // and 5 fails. The archive's version and versionCode must equal the manifest's.
    assertTrue(NativeUpdatePolicy.archiveMatches(manifest, 4, "com.melvirio.os.mobile", "1.2.3", 5, 24, 35));
    assertFalse(NativeUpdatePolicy.archiveMatches(manifest, 5, "com.melvirio.os.mobile", "1.2.3", 5, 24, 35));
    assertFalse(NativeUpdatePolicy.archiveMatches(manifest, 4, "com.melvirio.os.mobile", "1.2.4", 5, 24, 35));
    assertFalse(NativeUpdatePolicy.archiveMatches(manifest, 4, "com.melvirio.os.mobile", "1.2.3", 6, 24, 35));
    // Signer sets must be equal and not empty, and every entry must be a full 64-digit digest, so
    // "ab" fails.
    assertTrue(NativeUpdatePolicy.signersMatch(Set.of(SHA), Set.of(SHA)));
    assertFalse(NativeUpdatePolicy.signersMatch(Set.of(), Set.of()));
    assertFalse(NativeUpdatePolicy.signersMatch(Set.of(SHA), Set.of(SHA, "cd".repeat(32))));
    assertFalse(NativeUpdatePolicy.signersMatch(Set.of("ab"), Set.of("ab")));
    // Both the byte count and the digest must equal the manifest's: 999 bytes or another digest
    // fails.
    assertTrue(NativeUpdatePolicy.downloadedMatches(manifest, 1000, SHA));
    assertFalse(NativeUpdatePolicy.downloadedMatches(manifest, 999, SHA));
    assertFalse(NativeUpdatePolicy.downloadedMatches(manifest, 1000, "cd".repeat(32)));
  }

  /**
   * Numbers are Longs; changes are name and value pairs put in order, so a new name adds a field
   * and a known name replaces it.
   */
  private static Map<String, Object> fields(Object... changes) {
    Map<String, Object> fields = new HashMap<>(Map.of("version", "1.2.3", "versionCode", 5L,
      "packageName", "com.melvirio.os.mobile", "minSdk", 24L, "file", "AscensionOS-Android-1.2.3.apk",
      "bytes", 1000L, "sha256", SHA, "sourceCommit", "cd".repeat(20)));
    for (int i = 0; i < changes.length; i += 2) fields.put((String) changes[i], changes[i + 1]);
    return fields;
  }
}
